package com.pelsavio.tmmssuite.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Finds out which of the browsers with their own history provider are installed.
 */
public class BrowserHelper {
    private static final String SAMSUNG_BROWSER = "com.sec.android.app.sbrowser";
    /** A build of the stock browser under its own package, with its own bookmark provider. */
    private static final String CLOUD9_BROWSER = "com.cloud9.browser";
    private static final String CLOUD9_ACTIVITY = "com.android.browser.BrowserActivity";
    private static final Uri CLOUD9_BOOKMARKS = Uri.parse("content://com.cloud9.browser/bookmarks");

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasSamsungBrowser(Context context) {
        return isInstalled(context, SAMSUNG_BROWSER);
    }

    public static boolean hasCloud9Browser(Context context) {
        return isInstalled(context, CLOUD9_BROWSER);
    }

    /** @return the Cloud9 browser's main activity, or null when it is not installed */
    public static ComponentName getCloud9ActivityComponent(Context context) {
        return hasCloud9Browser(context) ? new ComponentName(CLOUD9_BROWSER, CLOUD9_ACTIVITY) : null;
    }

    /** @return the bookmark provider of an installed browser that has its own, or null */
    public static Uri getBrowserUri(Context context) {
        return hasCloud9Browser(context) ? CLOUD9_BOOKMARKS : null;
    }
}
