package com.pelsavio.tmmssuite.defaults;

/**
 * Default call filter settings: filtering off, blocked-list mode (list 3), no annoying-call check.
 */
public class BlockPhoneSettings {
    private static BlockPhoneSettings instance = null;
    private final ConfigStore ini;

    private BlockPhoneSettings(ConfigStore ini) {
        this.ini = ini;
    }

    public static synchronized BlockPhoneSettings getInstance(ConfigStore ini) {
        if (instance == null || instance.ini != ini) {
            instance = new BlockPhoneSettings(ini);
        }
        return instance;
    }

    public int getBlockPhoneType() {
        return ini.getInt("BlockPhoneType", 0);
    }

    public int getBlockPhoneAction() {
        return ini.getInt("BlockPhoneAction", 0);
    }

    public int getBlockPhoneList() {
        return ini.getInt("BlockPhoneList", 3);
    }

    public boolean isAntiAnnoyPhone() {
        return ini.getBoolean("AntiAnnoyPhone", false);
    }

    public boolean isWhiteListException() {
        return ini.getBoolean("WhiteListException", false);
    }

    public int getPhoneIndex() {
        return ini.getInt("phoneindex", 0);
    }

    /** @return the configured text of the key, or null */
    public String getConfigValue(String key) {
        return ini.getString2(key);
    }
}
