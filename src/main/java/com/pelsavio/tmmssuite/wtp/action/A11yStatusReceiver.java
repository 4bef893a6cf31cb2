/*
 * Copies an accessibility on/off broadcast into the MISC_CONFIGURE preferences. It then either
 * removes or posts the notification that asks the user to turn accessibility on.
 */
package com.pelsavio.tmmssuite.wtp.action;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class A11yStatusReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "A11yStatusReceiver";


    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra reads as false, so it counts as disabled and leads to the notification
        // being posted.
        boolean enabled = intent.getBooleanExtra("EXTRA_STATUS", false);
        Log.d(LOG_TAG, "Update Accessibility Status: " + enabled);
        SharedPreferences.Editor editor = context.getSharedPreferences("MISC_CONFIGURE", Context.MODE_PRIVATE).edit();
        editor.putBoolean("is_accessibility_on", enabled);
        editor.commit();

        if (enabled)  {
            WtpDominator.cancelNotification(context);
        } else {
            WtpDominator.showAccessibilityNotification(context);
        }

    }
}
