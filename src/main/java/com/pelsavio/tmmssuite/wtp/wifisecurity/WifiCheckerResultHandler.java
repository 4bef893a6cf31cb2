/*
 * Stores Wi-Fi and network scan outcomes and acts on them. Certificate results and single int
 * values go to the SecurityInfo preferences file. handleRealtimeScan works with the application
 * context: it opens the network risk screen when any risk is set, uploads the protection log and
 * broadcasts the scan report. It then loads a device info reporter by reflection and asks it to
 * send a report.
 */
package com.pelsavio.tmmssuite.wtp.wifisecurity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.scanner.broadcast.ScanResultReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo;
import com.pelsavio.tmmssuite.scanner.utils.SecurityUtil;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.AppContextProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import feature.core.app.config.FeatureSwitch;

public class WifiCheckerResultHandler {

	private static final String LOG_TAG = "WifiCheckerResultHandler";

	public static void saveMaliciousCertResult(Context context, int state, String issuer, String name,
			String hash, Long expireDate) {
		Log.d(LOG_TAG, "start malicious certificate handle");
		// Returning before the editor opens leaves the stored state untouched while the feature is
		// switched off.
		if (!FeatureSwitch.isMaliciousCertScanEnabled()) {
			Log.d(LOG_TAG, "malicious certificate scan is disabled");
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE).edit();
		// Certificate details are written only for STATE_ON; for other states the old issuer,
		// name, hash and expiry stay in the file and only the "malicious_cert" state changes.
		if (state == SecurityInfo.STATE_ON) {
			editor.putString(SecurityInfo.KEY_ISSUER, issuer);
			editor.putString(SecurityInfo.KEY_NAME, name);
			editor.putString(SecurityInfo.KEY_HASH, hash);
			// putLong unboxes expireDate, so a null expiry throws when the state is STATE_ON.
			editor.putLong(SecurityInfo.KEY_EXPIRE_DATE, expireDate);
		}
		editor.putInt("malicious_cert", state);
		// commit writes synchronously, so the caller waits until the preferences file is saved.
		editor.commit();
		Log.d(LOG_TAG, "end malicious certificate handle");
	}

	public static void putIntPreference(Context context, String key, int value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void handleRealtimeScan(Context context) {
		Log.d(LOG_TAG, "start handleRealtimeScan handle");
        // Declared outside the try so that the reflective report step below can reuse it.
        Context applicationContext = null;
		try {
			applicationContext = context.getApplicationContext();
			if (SecurityUtil.isAnyNetworkRiskSet(applicationContext)) {
				Intent intent = new Intent();
				intent.setClassName(applicationContext, AppContextProvider.NETWORK_RISK_ACTIVITY);
				intent.putExtra("Security Type", "Network Protection");
				// NEW_TASK is required because the activity is started from an application context
				// rather than from an activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				applicationContext.startActivity(intent);
			}
			NetworkJobManager.getInstance(applicationContext).uploadNetworkProtectionLog(false,
					String.valueOf(System.currentTimeMillis()));
			ScanResultReportBroadcaster.deliverScanResultReport(applicationContext);
		} catch (Exception e) {
			e.printStackTrace();
			// Returning here skips the device report whenever the risk check, the log upload or
			// the broadcast throws.
			return;
		}
        try {
            String deviceInfo = "com.pelsavio.tmmssuite.enterprise.systeminfo.DeviceInfoReporter";
            // The reporter is looked up by name, so when the class is absent the lookup throws and
            // the catch below only prints it.
            Class deviceInfoClass = Class.forName(deviceInfo);
            Method method = deviceInfoClass.getMethod("sendReport", Context.class);
            Constructor<?> cons = deviceInfoClass.getConstructor(new Class[]{boolean.class});
            Object obj = cons.newInstance(false);
            method.invoke(obj, applicationContext);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
