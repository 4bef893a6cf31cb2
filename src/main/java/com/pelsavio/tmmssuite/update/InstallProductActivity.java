/*
 * Acts as a pass-through screen that hands a downloaded APK to the system installer unless a
 * manual scan or an update is running, in which case it opens the conflict dialog instead. Status
 * comes from the SCAN_AU_SHARED preferences, and onCreate finishes the activity on every path, so
 * it shows no layout of its own.
 */
package com.pelsavio.tmmssuite.update;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class InstallProductActivity extends Activity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(InstallProductActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                "SCAN_AU_SHARED", 0);
        String isScanning = prefs.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        String isUpdating = prefs.getString("KEY_AU_STATUS", "N/A");
        Log.d(LOG_TAG, "Scan status is " + isScanning);
        Log.d(LOG_TAG, "Update status is " + isUpdating);
		
        // Scan status is checked first, so if both are "Running" the dialog gets the scan conflict
        // type. Missing keys read as "N/A" and count as not running.
        if (isScanning.equals("Running")){
        	showConflictDialog(1);
        	finish();
        }else if (isUpdating.equals("Running")){
        	showConflictDialog(2);
        	finish();
        }else{
        	String path = getIntent().getStringExtra("apk_path");

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.parse("file://" + path),
					"application/vnd.android.package-archive");
			Log.d(LOG_TAG, "File path: " + path);
			startActivity(intent);
			finish();
         }
	}
	
	private void showConflictDialog(int reason){
		Intent intent = new Intent();
        // Reason 1 maps to conflict type 5 and reason 2 to type 6; any other reason starts
        // nothing.
        switch (reason){
			case 1://scan running, show conflict dialog
				intent.setClassName(getApplicationContext().getPackageName(),
						"com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
				intent.putExtra("Au_Scan_Conflict_Type", 5);
				startActivity(intent);
				break;
			case 2://update running, show conflict dialog
				intent.setClassName(getApplicationContext().getPackageName(),
						"com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
				intent.putExtra("Au_Scan_Conflict_Type", 6);
				startActivity(intent);
				break;
				default :
					break;
        }
	}
	
}
