/*
 * Collects repack-scan reports per app in a static in-memory list and mirrors them into the
 * "unsent_repack_scan_logs" preferences file, keyed by the PackageName field of each report's
 * JSON. On the first report action the saved entries are loaded into the list. After that, each
 * new report replaces any pending one for the same package. The deliver action asks the job
 * manager to upload, and persistLogs rewrites the whole file from the list.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RepackReportReceiver extends BroadcastReceiver
{
    private static boolean enabled = true;
    /**
     * Static, so saved logs are read at most once while the class stays loaded, however many
     * receiver instances are created.
     */
    private static boolean logsLoaded = false;
    private static List<RepackLog> pendingLogs = new ArrayList();
    private static final String LOG_TAG = "PrivacyReportReceiver";
    private Context context = null;
    
    /**
     * Returns the shared list itself, so callers' changes affect what persistLogs writes.
     */
    public static List<RepackLog> getPendingLogs() {
        return pendingLogs;
    }
    
    //persist logs that cannot be uploaded to device.
    public static void persistLogs(Context context) throws JSONException {
		SharedPreferences.Editor editor =
			context.getSharedPreferences("unsent_repack_scan_logs", Context.MODE_PRIVATE).edit();
					
		// Clearing first drops saved entries whose logs are no longer in the list. If any appInfo
		// lacks PackageName, the JSONException escapes before commit and the file is unchanged.
		editor.clear();
		for (RepackLog log : pendingLogs) {
			JSONObject json = null;
			json = new JSONObject(log.appInfo);
			editor.putString(json.getString("PackageName"), log.appInfo);
		}
					
		editor.commit();
    }
    
    private void loadSavedLogs(Context context) {
		SharedPreferences sp =
			context.getSharedPreferences("unsent_repack_scan_logs", Context.MODE_PRIVATE);
		
		Map<String,?>map = sp.getAll();
		for(Map.Entry<String, ?> entry: map.entrySet())
		{
			String pkgName = entry.getKey();
			RepackLog log= new RepackLog();
			log.status = 0;
			log.appInfo = (String)entry.getValue();
			log.packageName =  pkgName;
			pendingLogs.add(log);
		}
		

    }
    
    private void storeLog(Context context, int offset, String appReportInfo) throws JSONException{
		JSONObject json = null;
    	
    	RepackLog log = new RepackLog();
    	log.status = 0;
    	log.appInfo = appReportInfo;
    	
		json = new JSONObject(appReportInfo);
		String packageName = log.packageName = json.getString("PackageName");
		
		// Walking backwards keeps indices valid while removing, which leaves at most one pending
		// log per package, with the newest report winning.
		for (int i = pendingLogs.size() - 1; i >= 0; i--) {
			if (packageName.equals(pendingLogs.get(i).packageName)) {
				pendingLogs.remove(i);
			}
		}
        pendingLogs.add(log);
		
    	SharedPreferences.Editor editor = context.getSharedPreferences("unsent_repack_scan_logs", Context.MODE_PRIVATE).edit();
		// The file gets the re-serialized JSON, while the in-memory log keeps the original string.
		editor.putString(packageName, json.toString());		
		editor.commit();
    }
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
      Log.d(LOG_TAG, "Received a repack log broadcast.");
      this.context = context;
      String action = intent.getAction();
      if ((action == null) || (action.trim().length() == 0)) {
        Log.d(LOG_TAG, "onReceive, invalid action");
      } else if (action.compareTo("com.pelsavio.tmmssuite.REPACK_SCAN_REPORT") == 0) {
        // Loading before the first store lets a new report replace a saved one for the same
        // package instead of adding a duplicate.
        if (!logsLoaded) {
          loadSavedLogs(context);
          logsLoaded = true;
        }
        Log.d(LOG_TAG, "Got a repack log report.");
          
        Bundle bundle = intent.getBundleExtra("com.pelsavio.tmmssuite.antimalware.REPACK_SCAN_DATA");
        if (bundle == null) {
          Log.e(LOG_TAG, "intent.getBundleExtra(REPACK_SCAN_DATA) returns null.");
        } else if (bundle.getString("AppInfo") == null) {
          Log.e(LOG_TAG, "bundle.getString(\"AppInfo\") returns null.");
        } else {
            String appReportInfo = bundle.getString("AppInfo");
            int offset = TimeZone.getDefault().getRawOffset();

            // A report that is not valid JSON or lacks PackageName is only printed and then
            // dropped.
            try {
                storeLog(this.context, offset, appReportInfo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
      }
    } else if (action.compareTo("com.pelsavio.tmmssuite.REPACK_SCAN_LOG_DELIVER") == 0) {
      NetworkJobManager.getInstance(this.context)
      	.uploadRepackScanLog(false, String.valueOf(System.currentTimeMillis()));
    }
  }
    
    public static class RepackLog {
    	public String packageName = null;
    	public String appInfo = null;
    	public int status = 0; 
    }
}
