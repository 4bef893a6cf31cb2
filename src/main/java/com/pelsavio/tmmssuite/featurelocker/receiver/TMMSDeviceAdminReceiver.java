/*
 * Relays device-admin lifecycle events to the rest of the app as broadcasts that only holders of
 * the enterprise receiver permission can receive. Two static flags, set outside this receiver,
 * decide whether deactivation is announced: fromUpgrade suppresses it once, and uninstalling
 * forces it even in security-only mode.
 */
package com.pelsavio.tmmssuite.featurelocker.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

public class TMMSDeviceAdminReceiver extends DeviceAdminReceiver {

    private static final String LOG_TAG = LogTagUtil
            .getLogTag(TMMSDeviceAdminReceiver.class);

    /**
     * If it is from upgrade, this flag will be set true to
     * ignore disable admin broadcast.
     */
    public static boolean fromUpgrade = false;

    /**
     * Set while uninstalling; forces the admin deactivation broadcast to be sent.
     */
    public static boolean uninstalling = false;

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Log.d(LOG_TAG, "try to disable admin");
        Log.d(LOG_TAG, "try to disable admin, uninstall protection will be check!");
        // Scoped to this package by category, so the uninstall-lock listener can check uninstall
        // protection before the user confirms.
        Intent ui = new Intent("com.pelsavio.tmmssuite.UNINSTALL_LOCK");
        ui.addCategory(context.getPackageName());
        ui.putExtra("uninstall", true);
        context.sendBroadcast(ui, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        // The returned text is shown to the user as the confirmation warning.
        return context.getString(R.string.deactivate_admin_warning_ent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        Log.d(LOG_TAG, "Device admin disabled. Is from upgrade: " + fromUpgrade);
        // An upgrade-driven disable sends nothing, and the flag is cleared so only that one
        // disable is skipped.
        if (!fromUpgrade) {
            Log.d(LOG_TAG, "send admin deactive broadcast");
            // In security-only mode the broadcast goes out only when uninstalling is set.
            if (uninstalling == true || !Utils.isSecurityOnly(context)) {
                Log.d(LOG_TAG, "send admin deactive broadcast when uninstall and security mode and enable admin.");
                Intent i = new Intent();
                i.setAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
                context.sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                // Reset so a later disable outside an uninstall is judged by mode again.
                uninstalling = false;
            }
        } else {
            fromUpgrade = false;
        }
        super.onDisabled(context, intent);
    }

    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        Log.d(LOG_TAG, "device Password Expired");
        // Password renewal is handed to the feature locker's retry.
        AppConfig.getFeatureLocker().startSetPasswordRetry();
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        Log.d(LOG_TAG, "device admin enabled");

        Intent i = new Intent();
        i.setAction("com.pelsavio.tmmssuite.ADMIN_ACTIVE");
        context.sendBroadcast(i, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

}
