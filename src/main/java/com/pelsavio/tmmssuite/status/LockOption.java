package com.pelsavio.tmmssuite.status;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;

/**
 * Holds whether the lock option tab is shown; defaults to true until loadLockOption runs.
 */
public class LockOption {
    private static boolean lockOptionUi = true;

    public static void initialize(Context context) {
        loadLockOption(context);
    }

    public static void loadLockOption(Context context) {
        SharedPreferences pref = context.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
        lockOptionUi = pref.getBoolean("Lock_Option_UI", true);
    }

    public static boolean isLockOptionEnabled() {
		/* if !proxyenable, we show lock option tab
		   else if proxyenalbe, and the settings is false, we not show lock option tab
		*/
        return !ProxyInformation.isProxyEnabled() ? true : lockOptionUi;
    }
}
