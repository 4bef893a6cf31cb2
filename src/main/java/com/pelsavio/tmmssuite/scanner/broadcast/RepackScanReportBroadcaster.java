package com.pelsavio.tmmssuite.scanner.broadcast;

import android.content.Context;

import com.pelsavio.tmmssuite.scan.core.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Repacked apps for the repack report receiver. */
public class RepackScanReportBroadcaster {
    public static final String ACTION_REPORT = "com.pelsavio.tmmssuite.REPACK_SCAN_REPORT";
    public static final String ACTION_DELIVER = "com.pelsavio.tmmssuite.REPACK_SCAN_LOG_DELIVER";
    public static final String EXTRA_DATA = "com.pelsavio.tmmssuite.antimalware.REPACK_SCAN_DATA";

    public static void broadcastRepackScanReport(Context context, long date, AppInfo info, int scanType) {
        JSONObject json = ReportIntents.appJson(info, date, scanType);
        if (info.repackResult != null) {
            try {
                json.put("MarsOriginalAppLabel", info.repackResult.getOriginalAppName());
                json.put("MarsOriginalAppPkgname", info.repackResult.getOriginalPackageName());
                json.put("MarsOriginalAppSha1", info.repackResult.getOriginalCertificate());
                json.put("MarsRepackType", info.repackResult.getRepackType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        ReportIntents.report(context, ACTION_REPORT, EXTRA_DATA, json);
    }

    public static void deliverRepackScanReport(Context context) {
        ReportIntents.deliver(context, ACTION_DELIVER);
    }
}
