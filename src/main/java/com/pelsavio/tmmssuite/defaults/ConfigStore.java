package com.pelsavio.tmmssuite.defaults;

import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A "key=value" configuration file in the app's config folder. A file that is missing or cannot
 * be read gives an empty store, so every value falls back to the caller's default.
 */
public class ConfigStore {
    private static final String TAG = "ConfigStore";

    protected final Properties values = new Properties();

    protected ConfigStore(String fileName) {
        File file = new File(configDir(), fileName);
        if (!file.exists()) {
            return;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            values.load(in);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + file, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    static File configDir() {
        return new File("/data/data/" + AppConfig.getPackageName() + "/config");
    }

    /** @return the stored text, or null when the key is not set */
    public String getString2(String key) {
        return values.getProperty(key);
    }

    public String getString(String key, String defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : value;
    }

    public int getInt(String key, int defaultValue) {
        String value = values.getProperty(key);
        try {
            return value == null ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = values.getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim()) || "1".equals(value.trim());
    }
}
