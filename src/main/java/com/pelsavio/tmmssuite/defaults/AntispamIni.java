package com.pelsavio.tmmssuite.defaults;

/**
 * Default call and message filter settings (config/antispam.ini).
 */
public class AntispamIni extends ConfigStore {
    private static AntispamIni instance = null;

    private AntispamIni() {
        super("antispam.ini");
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new AntispamIni();
        }
        return instance;
    }
}
