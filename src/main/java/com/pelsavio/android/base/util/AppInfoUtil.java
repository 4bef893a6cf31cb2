package com.pelsavio.android.base.util;

import android.content.pm.ApplicationInfo;

/** The name some callers use for PkgUtil's app checks. */
public class AppInfoUtil {
    public static boolean isSystemApp(ApplicationInfo info) {
        return info != null && PkgUtil.isSystemApp(info);
    }
}
