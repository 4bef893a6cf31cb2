/*
 * Wraps the private SharedPreferences file "fpsa.pref" in one shared instance, with synchronized
 * string and boolean getters and setters. A missing string reads as "" unless a default is given,
 * and a missing boolean reads as false.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesHelper {
    private static PreferencesHelper instance = null;
    private static Context context = null;
    private SharedPreferences prefs = null;

    private PreferencesHelper(Context context) {
        prefs = context.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static synchronized PreferencesHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PreferencesHelper(context);
            PreferencesHelper.context = context;
        }

        return instance;
    }

    public synchronized void putString(String key, String value) {
        // commit writes synchronously on the calling thread before returning.
        prefs.edit().putString(key, value).commit();
    }

    public synchronized String getString(String key) {
        return prefs.getString(key, "");
    }

    public synchronized String getStringWithDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public synchronized void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).commit();
    }

    public synchronized boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }


}
