package com.pelsavio.android.base.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class LockConditionUtil {
    /**
     * Whether a lock screen may be started while the app is in the background: before Android 10
     * always, later only with the permission to draw over other apps.
     */
    public static boolean isSatisfied() {
        Context context = AppContextHolder.getContext();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || (context != null && Settings.canDrawOverlays(context));
    }
}
