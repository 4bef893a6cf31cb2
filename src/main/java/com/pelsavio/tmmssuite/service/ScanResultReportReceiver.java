/*
 * Starts a scan-result log upload through the job manager whenever the SCAN_RESULT_DELIVER
 * broadcast arrives.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScanResultReportReceiver
  extends BroadcastReceiver
{
  public static final String LOG_TAG = "ScanResultReportReceiver";
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
      Log.d(LOG_TAG, "scanresultreport's receive");
    String action = intent.getAction();
    // Other actions only produce the log line above.
    if (action.compareTo("com.pelsavio.tmmssuite.SCAN_RESULT_DELIVER") == 0) {
    	NetworkJobManager.getInstance(context)
    	.uploadScanResultLog(false, String.valueOf(System.currentTimeMillis()));
    }
  }
}
