package com.pelsavio.tmmssuite.service;

import android.content.Context;

/**
 * Tells whether the licence server reported end of service (codes 95000518/95000519).
 */
public class EosChecker {
    private static EosChecker instance = null;
    private final PreferenceHelper preferences;

    private EosChecker(Context context) {
        preferences = PreferenceHelper.getInstance(context.getApplicationContext());
    }

    public static synchronized EosChecker getInstance(Context context) {
        if (instance == null) {
            instance = new EosChecker(context);
        }
        return instance;
    }

    public boolean isEos() {
        return preferences.isEosKey();
    }
}
