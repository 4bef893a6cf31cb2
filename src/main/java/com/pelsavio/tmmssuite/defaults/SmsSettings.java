package com.pelsavio.tmmssuite.defaults;

/**
 * Default message filter settings: filtering off, blocked-list mode (list 3), no keyword.
 */
public class SmsSettings {
    private static SmsSettings instance = null;
    private final ConfigStore ini;

    private SmsSettings(ConfigStore ini) {
        this.ini = ini;
    }

    public static synchronized SmsSettings getInstance(ConfigStore ini) {
        if (instance == null || instance.ini != ini) {
            instance = new SmsSettings(ini);
        }
        return instance;
    }

    public int getBlockSmsType() {
        return ini.getInt("BlockSmsType", 0);
    }

    public int getBlockSmsAction() {
        return ini.getInt("BlockSmsAction", 0);
    }

    public int getBlockSmsList() {
        return ini.getInt("BlockSmsList", 3);
    }

    public boolean isAntiAnnoySms() {
        return ini.getBoolean("AntiAnnoySms", false);
    }

    public String getKeyword() {
        return ini.getString("Keyword", "");
    }

    public int getSmsIndex() {
        return ini.getInt("smsindex", 0);
    }
}
