/*
 * Receives broadcasts and ignores all of them once the license has expired. For the supplicant
 * connection-change action it only logs the connected extra, which defaults to false when the
 * extra is absent.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;

public class WifiStateReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = "tmmssuite.WifiStateReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(LOG_TAG, "onReceive WIFI_STATE_CHANGED_ACTION");
		if( LicenseStatus.isLicenseExpired(context) ){
			return;
		}
		String action = intent.getAction();
		if( "android.net.wifi.supplicant.CONNECTION_CHANGE".equals(action) ){
			Log.d(LOG_TAG, "WIFI_STATE_CHANGED_ACTION");
			boolean wifiState = intent.getBooleanExtra("connected", false);
			Log.d(LOG_TAG, "wifiState = " + wifiState);
		}
	}
}
