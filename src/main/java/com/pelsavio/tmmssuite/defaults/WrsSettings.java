package com.pelsavio.tmmssuite.defaults;

/**
 * Default web protection settings: web reputation on at the normal level (1), parental controls
 * off.
 */
public class WrsSettings {
    private static WrsSettings instance = null;
    private final ConfigStore ini;

    private WrsSettings(ConfigStore ini) {
        this.ini = ini;
    }

    public static synchronized WrsSettings getInstance(ConfigStore ini) {
        if (instance == null || instance.ini != ini) {
            instance = new WrsSettings(ini);
        }
        return instance;
    }

    public boolean isWrsStatus() {
        return ini.getBoolean("wrsstatus", true);
    }

    public int getWrsLevel() {
        return ini.getInt("wrslevel", 1);
    }

    public boolean isPcStatus() {
        return ini.getBoolean("pcstatus", false);
    }

    public int getPcLevel() {
        return ini.getInt("pclevel", 0);
    }
}
