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

	/**
	 * Does nothing when the malicious certificate scan feature is off; the issuer, name, hash and
	 * expiry are written only for STATE_ON, other states keep old values.
	 */
	public static void saveMaliciousCertResult(Context paramContext, int paramInt, String paramString1, String paramString2,
			String paramString3, Long paramLong) {
		Log.d(LOG_TAG, "start malicious certificate handle");
		if (!FeatureSwitch.isMaliciousCertScanEnabled()) {
			Log.d(LOG_TAG, "malicious certificate scan is disabled");
			return;
		}
		SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(SecurityInfo.PREFS_NAME, 0).edit();
		if (paramInt == SecurityInfo.STATE_ON) {
			localEditor.putString(SecurityInfo.KEY_ISSUER, paramString1);
			localEditor.putString(SecurityInfo.KEY_NAME, paramString2);
			localEditor.putString(SecurityInfo.KEY_HASH, paramString3);
			// putLong unboxes paramLong, so a null expiry throws when the state is STATE_ON.
			localEditor.putLong(SecurityInfo.KEY_EXPIRE_DATE, paramLong);
		}
		localEditor.putInt("malicious_cert", paramInt);
		// commit writes synchronously, so the result is stored before this returns.
		localEditor.commit();
		Log.d(LOG_TAG, "end malicious certificate handle");
	}

	public static void putIntPreference(Context paramContext, String paramString, int paramInt) {
		SharedPreferences.Editor localEditor = paramContext.getSharedPreferences(SecurityInfo.PREFS_NAME, 0).edit();
		localEditor.putInt(paramString, paramInt);
		localEditor.commit();
	}

	public static void handleRealtimeScan(Context paramContext) {
		Log.d(LOG_TAG, "start handleRealtimeScan handle");
        Context applicationContext = null;
		try {
			applicationContext = paramContext.getApplicationContext();
			if (SecurityUtil.isAnyNetworkRiskSet(applicationContext)) {
				Intent localIntent1 = new Intent();
				// NEW_TASK is required because an application context has no activity task to
				// start into.
				localIntent1.setClassName(applicationContext, AppContextProvider.NETWORK_RISK_ACTIVITY);
				localIntent1.putExtra("Security Type", "Network Protection");
				localIntent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				localIntent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				localIntent1.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				applicationContext.startActivity(localIntent1);
			}
			NetworkJobManager.getInstance(applicationContext).uploadNetworkProtectionLog(false,
					String.valueOf(System.currentTimeMillis()));
			ScanResultReportBroadcaster.deliverScanResultReport(applicationContext);
		} catch (Exception localException) {
			localException.printStackTrace();
			// Any failure in the scan steps skips the device report below.
			return;
		}
        try {
            // Looked up by name so builds without this class still run; a missing class lands in
            // the catch and only logs.
            String deviceInfo = "com.pelsavio.tmmssuite.enterprise.systeminfo.DeviceInfoReporter";
            Class deviceInfoClass = Class.forName(deviceInfo);
            Method method = deviceInfoClass.getMethod("sendReport", Context.class);
            // Requires a public constructor taking one boolean and a public sendReport(Context).
            Constructor<?> cons = deviceInfoClass.getConstructor(new Class[]{boolean.class});
            Object obj = cons.newInstance(false);
            method.invoke(obj, applicationContext);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
}
