package com.pelsavio.tmmssuite.appcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.util.AppUtils;

/*
 * This broadcast receiver handles android.intent.action.PACKAGE_ADDED, which is
 * sent upon installation of a new package.
 */
public class PackageAddReceiver extends BroadcastReceiver {
    public static final String TAG = "PackageAddReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Installs are only handled in admin mode.
        if (!AppUtils.isPrimaryUser()) {
            Log.d(TAG, "RealtimeAppChecker unavailable in user mode.");
            return;
        }

        // ask the push service to release its mutex for the added package
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            // The data string has the form "package:com.example.app", and the scheme prefix is
            // removed here.
            String pkg = intent.getDataString().replace("package:", "");
            Log.d(TAG, "add " + pkg);
            Intent serIntent = new Intent(context, AppPushService.class);
            serIntent.putExtra("command", AppPushService.Command.RELEASE_MUTEX.ordinal());
            serIntent.putExtra("package", pkg);
            context.startService(serIntent);
        }
    }
}
