/*
 * Turns on the feature lock while any policy access point is in range. Each check switches Wi-Fi
 * on if it was off, notes this in wifiEnabledByUs, and requests a scan. The scan receiver
 * registered by start matches the results against the access point list in PolicySharedPreference.
 * When a match first appears it saves the mobile data, Wi-Fi, debug mode and tethering states and
 * marks the policy applied. Whenever the match result differs from the stored feature-lock switch,
 * it stores the new value and broadcasts enable or disable. Wi-Fi that check switched on is
 * switched off again once the scan is handled. The static fields are shared by every instance.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.EnforceChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.FeatureLockNotifier;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WifiEnforceChecker implements EnforceChecker {
	private static final String TAG = "WifiEnforceChecker";
	private WifiManager wifiManager = null;
	private Context context = null;
	/**
	 * Set by check when it has to switch Wi-Fi on; the scan receiver switches Wi-Fi back off and
	 * clears it.
	 */
	private boolean wifiEnabledByUs = false;
	private static boolean previousApFound = false;
	private static boolean apFound = false;
	private static boolean policyApplied = false;
	
	private static long lastScanTime = 0;
	
	public WifiEnforceChecker(Context context) {
		this.wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		this.context = context;
	}
	
	public static boolean isPolicyApplied() {
		return policyApplied;
	}
	
	
	public static void setPolicyApplied(boolean pa) {
		policyApplied = pa;
	}

	/**
	 * Enforcing marks the policy as applied, so the next DISABLE_FEATURELOCK restores the saved
	 * device states.
	 */
	public static void setEnforceEnabled(boolean enabled) {
		policyApplied = enabled;
	}
	public static boolean isApFound() {
		return WifiEnforceChecker.apFound;
	}
	
	@Override
	public void check(){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  hh:mm:ss");
		Log.d(TAG, dateFormat.format( new Date() ) + " start check");	
		if(wifiManager != null) {			
			// Scanning needs Wi-Fi, so a disabled radio is enabled first; the return value of
			// startScan is ignored.
			if (false == wifiManager.isWifiEnabled()) {
				wifiManager.setWifiEnabled(true);
				wifiEnabledByUs = true;
			}
			wifiManager.startScan();
		}

	}
	
	@Override
	public void stop() {
		// Unregisters the scan receiver and leaves the feature lock on, in both the broadcast and
		// the stored switch, so stopping does not release the lock.
		context.unregisterReceiver(scanReceiver);
		
		FeatureLockNotifier.sendFeatureLockBroadcast(this.context,true);
		PolicySharedPreference.setFeatureLockerSwitch(this.context, true);
	}
	@Override
	public void start() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(scanReceiver, filter);
		
	}
	
	private BroadcastReceiver scanReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG,"get action " + action);
			
			lastScanTime = System.currentTimeMillis();
			if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				
				List<ScanResult> list = wifiManager.getScanResults();
				boolean found = false;
				// The old result is captured before this scan overwrites apFound, so the
				// transition test below can compare the two.
				previousApFound = apFound;

				// A null scan list counts as no match, which can switch the feature lock off
				// below.
				if (list != null) {
					List<String> Aps = Util.splitToList(PolicySharedPreference.getFeatureLockerSwitchAp(context));
					for (ScanResult ap: list) {
						// Matching uses the exact SSID string, and the first match ends the loop.
						if (Aps.contains(ap.SSID)) {
							long now = System.currentTimeMillis();
							long diff = now - lastScanTime;
							Log.d(TAG, "Found AP in " + diff + " ms");

							SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  hh:mm:ss");
							Log.d(TAG, dateFormat.format( new Date() ) + " find ap in scan result");
							found = true;
							break;
						}
					}
				}
				if (found == true) { 
					apFound = true;
				} else {
					apFound = false;
				}
				// Only the transition from not found to found saves the current device
				// settings, so later scans do not overwrite the saved state.
				if (apFound && !previousApFound) {
					// Save the current settings. The policy AP list stays as it is: it is the list
					// that later scans are matched against.
					PolicySharedPreference.setMobileDataLockStatus(context, DeviceInfoHelper.isMobileDataConnected(context));
					// Wi-Fi is saved as on unless this class switched it on only for the scan.
					PolicySharedPreference.setWifiLockStatus(context, !wifiEnabledByUs);
					PolicySharedPreference.setDebugModeLockStatus(context, DeviceInfoHelper.isDevelopmentSettingsEnabled(context));
					PolicySharedPreference.setTetheringLockStatus(context, DeviceInfoHelper.isUsbTethered(context) || DeviceInfoHelper.isWifiApEnabled(context) || DeviceInfoHelper.isBluetoothTetheringOn(context));
					
					PolicySharedPreference.setBluetoothTetheringStatus(context, DeviceInfoHelper.isBluetoothTetheringOn(context));
					PolicySharedPreference.setWifiApStatus(context, DeviceInfoHelper.isWifiApEnabled(context));
					PolicySharedPreference.setUsbTetheringStatus(context, DeviceInfoHelper.isUsbTethered(context));

					setPolicyApplied(true);
							
				}
				boolean fs = PolicySharedPreference.getFeatureLockerSwitch(context);
				// The comparison is with the stored switch, so repeated scans with the same result
				// send nothing. For example, a stored false and found true stores true and sends
				// ENABLE_FEATURELOCK.
				if (fs != found) {
					PolicySharedPreference.setFeatureLockerSwitch(context, found);
					String action2 = found?
							"com.pelsavio.tmmssuite.ENABLE_FEATURELOCK":
							"com.pelsavio.tmmssuite.DISABLE_FEATURELOCK";
							
					Intent intent2 = new Intent();
					intent2.setAction(action2);
					context.sendBroadcast(intent2,
							"com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
					
				}

				// This must come after the save above, because clearing wifiEnabledByUs first
				// would record Wi-Fi as already on before the scan.
				if (wifiEnabledByUs)  {
					wifiManager.setWifiEnabled(false);
					wifiEnabledByUs = false;
				}
			}			
		}		
	};


}
