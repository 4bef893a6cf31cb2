package com.pelsavio.tmmssuite.defaults;

import com.pelsavio.tmmssuite.util.Encryption;

/**
 * The web protection settings file (config/wtpsettings); its secret values (the password) are
 * stored encrypted with Encryption.
 */
public class EncryptedIni extends ConfigStore {
    private static final String KEY = "ExampleCo1";
    private static EncryptedIni instance = null;

    private EncryptedIni() {
        super("wtpsettings");
    }

    public static synchronized ConfigStore getInstance() {
        if (instance == null) {
            instance = new EncryptedIni();
        }
        return instance;
    }

    /** @return the decrypted value, or null when the key is not set or cannot be decrypted */
    public String getDecryptedValue(String key) {
        String encrypted = getString2(key);
        if (encrypted == null || encrypted.length() == 0) {
            return null;
        }
        String clear = Encryption.decryptString(KEY, encrypted);
        return (clear == null || clear.length() == 0) ? null : clear;
    }
}
