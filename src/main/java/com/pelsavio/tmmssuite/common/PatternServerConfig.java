package com.pelsavio.tmmssuite.common;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.android.base.util.AppContextHolder;

/**
 * Where and how patterns are updated, kept in the "pattern_server" preferences. The update mode
 * picks the servers: 1 AU only, 2 mars then AU, 3 AU then mars, anything else (the default) mars
 * only.
 */
public class PatternServerConfig {
    private static final String PREFS = "pattern_server";
    private static final String KEY_UPDATE_MODE = "update_mode";
    private static final String KEY_MARS_SERVER = "mars_pattern_server";
    private static final String KEY_AU_SERVER = "au_pattern_server";
    private static final String KEY_RETRY = "retry_enabled";
    private static final String KEY_RETRY_ON_NETWORK_ERROR = "retry_on_network_error";

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getUpdateMode() {
        return prefs().getInt(KEY_UPDATE_MODE, 0);
    }

    public static String getMarsPatternServer() {
        return prefs().getString(KEY_MARS_SERVER, "");
    }

    public static String getAuPatternServer() {
        return prefs().getString(KEY_AU_SERVER, "");
    }

    public static void setAuPatternServer(String server) {
        prefs().edit().putString(KEY_AU_SERVER, server).apply();
    }

    /** Whether a failed scheduled update may be retried. */
    public static boolean isRetryEnabled() {
        return prefs().getBoolean(KEY_RETRY, true);
    }

    /** Whether a network error is left to the retry instead of being reported to the user. */
    public static boolean isRetryOnNetworkError() {
        return prefs().getBoolean(KEY_RETRY_ON_NETWORK_ERROR, false);
    }
}
