package com.pelsavio.tmmssuite.scanner.broadcast;

import android.content.Context;

/** Asks the scan result receiver to upload the result of the scan that just ended. */
public class ScanResultReportBroadcaster {
    public static final String ACTION_DELIVER = "com.pelsavio.tmmssuite.SCAN_RESULT_DELIVER";

    public static void deliverScanResultReport(Context context) {
        ReportIntents.deliver(context, ACTION_DELIVER);
    }
}
