package com.pelsavio.tmmssuite.scanner.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.scan.core.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the scan report broadcasts to the app's own report receivers: a report carries one finding
 * as JSON under "AppInfo" in a bundle extra, a deliver broadcast asks the receiver to upload what
 * it has collected.
 */
final class ReportIntents {
    private static final String LOG_TAG = "ReportIntents";

    private ReportIntents() {
    }

    static void deliver(Context context, String action) {
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
    }

    static void report(Context context, String action, String dataKey, JSONObject appInfo) {
        Bundle bundle = new Bundle();
        bundle.putString("AppInfo", appInfo.toString());
        context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()).putExtra(dataKey, bundle));
    }

    /** The fields every app report has; [date] is in seconds. */
    static JSONObject appJson(AppInfo info, long date, int scanType) {
        JSONObject json = new JSONObject();
        try {
            json.put("PackageName", info.packageName == null ? "" : info.packageName);
            json.put("AppName", info.appName);
            json.put("FilePath", info.filePath);
            json.put("VersionCode", info.versionCode);
            json.put("VersionName", info.versionName);
            json.put("Type", info.isApkFile ? "PACKAGE" : "APP");
            json.put("ScanType", scanType);
            json.put("Date", date);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "report json: " + e);
        }
        return json;
    }
}
