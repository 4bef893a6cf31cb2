package com.pelsavio.tmmssuite.scanner.broadcast;

import android.content.Context;

import com.pelsavio.tmmssuite.scan.core.AppInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** Privacy findings for the privacy report receiver, which uploads the high ones. */
public class PrivacyScanReportBroadcaster {
    public static final String ACTION_REPORT = "com.pelsavio.tmmssuite.PRIVACY_SCAN_REPORT";
    public static final String ACTION_DELIVER = "com.pelsavio.tmmssuite.PRIVACY_SCAN_LOG_DELIVER";
    public static final String EXTRA_DATA = "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA";

    /** The risk level goes out as 100 (low), 200 (medium) or 300 (high). */
    public static void broadcastPrivacyScanReport(Context context, long date, AppInfo info, int scanType) {
        JSONObject json = ReportIntents.appJson(info, date, scanType);
        try {
            json.put("MarsPrivacyRiskLevel", info.marsResult.marsPrivacyRiskLevel * 100);
            json.put("MarsLeak", info.marsResult.privacyInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ReportIntents.report(context, ACTION_REPORT, EXTRA_DATA, json);
    }

    public static void deliverPrivacyScanReport(Context context) {
        ReportIntents.deliver(context, ACTION_DELIVER);
    }
}
