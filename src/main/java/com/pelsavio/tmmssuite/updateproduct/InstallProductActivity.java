/*
 * Launches the system package installer for the archive path passed in the "apk_path" extra,
 * unless a manual scan or an update task is running, in which case it opens the conflict dialog
 * instead. Either way the activity finishes inside onCreate and shows no screen of its own.
 */
package com.pelsavio.tmmssuite.updateproduct;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.update.UpdateTaskRunnable;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class InstallProductActivity extends Activity {

	private final static String LOG_TAG = LogTagUtil.getLogTag(InstallProductActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// A missing status key yields "N/A", which falls through to the install path.
		SharedPreferences settings = this.getApplicationContext().getSharedPreferences("SCAN_AU_SHARED", MODE_PRIVATE);
		String scanStatus = settings.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
		Log.d(LOG_TAG, "Scan status is " + scanStatus);
		if (scanStatus.equals("Running")) {
			// Finishing and returning right after starting the dialog keeps the installer from
			// launching while a scan runs.
			showConflictDialog(1);
			this.finish();
			return;
		}
		else if (UpdateTaskRunnable.isRunning()) {
			showConflictDialog(2);
			this.finish();
			return;
		}
		Intent intent = new Intent();
		String apkPath = getIntent().getStringExtra("apk_path");
		Intent intent2 = new Intent(Intent.ACTION_VIEW);
		Uri uri = Uri.parse("file://" + apkPath);
		intent2.setDataAndType(uri, "application/vnd.android.package-archive");
		Log.d(LOG_TAG, "File path: " + apkPath);
		startActivity(intent2);
		this.finish();
	}
	private void showConflictDialog(int updateStatus) {
		Intent intent = new Intent();
		// Status 1 (scan running) maps to conflict type 5 and status 2 (update running) to type 6;
		// any other value starts nothing.
		switch (updateStatus) {
		
			case 1:
				intent.setClassName(
						getApplicationContext().getPackageName(),
						"com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
				intent.putExtra("Au_Scan_Conflict_Type", 5);
				startActivity(intent);
				break;
			
			case 2:
				intent.setClassName(
						this.getApplicationContext().getPackageName(),
						"com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
				intent.putExtra("Au_Scan_Conflict_Type", 6);
				startActivity(intent);
				break;
			default:
				break;
			}
	}
}
