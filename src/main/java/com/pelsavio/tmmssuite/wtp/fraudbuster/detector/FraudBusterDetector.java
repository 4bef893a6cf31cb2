package com.pelsavio.tmmssuite.wtp.fraudbuster.detector;

import android.content.Context;

import com.pelsavio.android.base.util.AppContextHolder;

/**
 * Whether the SMS fraud detector is on ("fraud_buster" preferences); while it is, it watches the
 * default SMS app and the link checks leave that app alone. Off until turned on.
 */
public class FraudBusterDetector {
    private static final String PREFS_NAME = "fraud_buster";
    private static final String KEY_ENABLED = "enabled";

    public static boolean isEnabled() {
        Context context = AppContextHolder.getContext();
        return context != null
                && context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_ENABLED, false);
    }
}
