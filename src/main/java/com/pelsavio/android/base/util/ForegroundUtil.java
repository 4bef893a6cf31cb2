package com.pelsavio.android.base.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.List;

public class ForegroundUtil {
    /** True when this app's process is the one in the foreground. */
    public static boolean isInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am == null ? null : am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        String processName = context.getApplicationInfo().processName;
        for (ActivityManager.RunningAppProcessInfo p : processes) {
            if (p.processName.equals(processName)) {
                return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }
}
