/*
 * Reacts to a package-added broadcast by checking the new app against policy; if it is blocked,
 * the app is recorded, the user is alerted and non-compliance is reported. onReceive ignores
 * non-primary users and expired licences, then runs checkPackage on a new thread. A blocked app
 * goes into AppControlDatabase, the same store MonitorStartUpApp queries to block the app when it
 * comes to the foreground.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RealtimeAppChecker extends BroadcastReceiver {
    private static final String LOG_TAG = "RealtimeAppChecker";
    /**
     * Copies of the onReceive arguments, which the background thread reads through
     * RealtimeAppChecker.this.
     */
    private Context context;
    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
        if (!AppUtils.isPrimaryUser()) {
            Log.d(LOG_TAG, "RealtimeAppChecker unavailable in user mode.");
            return;
        }

        if (LicenseStatus.isLicenseExpired(context)) {
            Log.d(LOG_TAG, "RealtimeAppChecker License expired!");
            return;
        }

        // Other actions are ignored.
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
            /*
             * check the new added app on a background thread.
             */
            new Thread(new Runnable() {

                @Override
                public void run() {
                    checkPackage(RealtimeAppChecker.this.context, RealtimeAppChecker.this.intent);
                }
            }).start();

        }
    }

    private void checkPackage(Context context, Intent intent) {
        // check if the installed application shall be blocked
        Uri uri = intent.getData();
        // The data URI has the form package:com.example.app, and getSchemeSpecificPart gives
        // com.example.app.
        String pkgName = uri.getSchemeSpecificPart();
        PackageInfo pkgInfo = queryPackageInfo(context, pkgName);
        if (pkgInfo == null) {
            Log.d(LOG_TAG, "PackageInfo is null");
            return;
        }
        // Preinstalled system apps are never blocked here.
        if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
            Log.d(LOG_TAG, "This is a preinstalled application, don't block.");
            return;
        }
        AppAnalyser analyser = new AppAnalyser(pkgInfo, context);
        boolean isShouldBlock = analyser.isAppBlocked();
        Log.d(LOG_TAG, pkgName + " blocked check result is " + isShouldBlock);
        if (isShouldBlock) {
            // AppRecord's appName and packageName are stored in the database and shown in the
            // alert as they are.
            AppRecord record = analyser.getAppInfo();
            AppControlDatabase mDb = AppControlDatabase.getInstance(this.context.getApplicationContext());
            mDb.addBlockedApp(record.appName, record.packageName);
            showBlockAlert(record.appName, pkgName, context);
            // Report non-compliance
            reportNonCompliance();
        }
    }

    private PackageInfo queryPackageInfo(Context context, String pkgName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Uploads a one-field JSON object, {"appControlUnCompliance":true}, stamped with the current
     * time in milliseconds as text.
     */
    private void reportNonCompliance() {
        NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
        JSONObject json = new JSONObject();
        try {
            json.put("appControlUnCompliance", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        networkJobManager.uploadViolationLog(false, String.valueOf(System.currentTimeMillis()), json.toString());
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-activity
     * context.
     */
    private void showBlockAlert(String appName, String pkgName, Context context) {
        Intent it = new Intent(context, AlertActivity.class);
        it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        it.putExtra("APP_NAME", appName);
        it.putExtra("PACKAGE_NAME", pkgName);
        context.startActivity(it);
    }

}
