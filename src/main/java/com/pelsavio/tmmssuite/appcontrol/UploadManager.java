/*
 * Decides whether an app inventory upload is due and starts it through NetworkJobManager. It uses
 * the roaming or normal period, in minutes, from EnterpriseSettings, and compares it with the
 * stored last sync time.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.ServiceConstants;
import com.pelsavio.tmmssuite.util.Utils;

public class UploadManager {
	private static final String TAG = ServiceConstants.logTag(UploadManager.class);
	public static void uploadIfDue(Context context, boolean isInScenario, boolean isRoaming) {
		int appInventoryPeriod = 0;
		if (!isRoaming) {
			appInventoryPeriod = EnterpriseSettings.getInventoryPeriod(context);
		} else {
			appInventoryPeriod = EnterpriseSettings.getRoamingInventoryPeriod(context);
		}
		Log.d(TAG,"The app inventory interval is : " + appInventoryPeriod  
				+ " isFromServer: " + isInScenario
				+ " isRoaming: " + isRoaming);
		// A period of 0 or less turns uploads off entirely, even when isInScenario would otherwise
		// force one.
		if (appInventoryPeriod > 0) {
			// Converts minutes to milliseconds in long arithmetic; for example, 60 gives
			// 3,600,000.
			long diffTime = appInventoryPeriod * 60L * 1000;
			NetworkJobManager networkJobManager = NetworkJobManager.getInstance(context);
			
			long lastTime = networkJobManager.getLastSyncTime();
			long currentTime = System.currentTimeMillis();
			
			// A last time in the future, as after the clock moves back, is reset to now, so the
			// next upload waits a full period.
			if (lastTime > currentTime) {
				Log.w(TAG, "Force lastuploadTime set to now!");
				networkJobManager.setLastSyncTime(currentTime);
				lastTime = currentTime;
			}
			long timeDiff = currentTime - lastTime;
			Log.d(TAG, "Last App Inventory upload time is:" + lastTime
					+ " current time is:" + currentTime
					+ " time since last upload:" + timeDiff / 60000 + " minutes");
			boolean t = timeDiff >= diffTime;
			
			if ((t && !Utils.isSecurityOnly(context)) || isInScenario) {
				networkJobManager.uploadAppInventory(true);
				networkJobManager.setLastSyncTime(currentTime);
			}
		}
	}
}
