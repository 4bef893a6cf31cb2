package com.pelsavio.tmmssuite.appcontrol;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;

/**
 * Lets only this app drive its prompt activities: an activity started by another app is refused.
 */
public class ActivityGuard {

    private ActivityGuard() {
    }

    public static boolean isAllowed(Activity activity) {
        String caller = activity.getCallingPackage();
        if (caller == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Uri referrer = activity.getReferrer();
            // An app that launched the activity is named by an android-app: referrer.
            if (referrer != null && "android-app".equals(referrer.getScheme())) {
                caller = referrer.getHost();
            }
        }
        return caller == null || caller.equals(activity.getPackageName());
    }
}
