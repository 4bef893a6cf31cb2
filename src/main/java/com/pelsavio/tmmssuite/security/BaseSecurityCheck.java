/*
 * Runs a security check as a Runnable in up to two passes sharing one SecurityInfo. A first run
 * calls performCheck and, unless detail is "real_time_scan", sets clazz to SecurityResultHandle
 * and hands the info back to ScanTaskDispatcher; a run whose clazz is already SecurityResultHandle
 * just clears it after performCheck. For real-time scans the status is written to the
 * SECURITY_CHECK_RESULT preferences under the check's name and the latch is counted down, except
 * for "rogue_access".
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.scan.ScanTaskDispatcher;

import java.security.cert.X509Certificate;

public abstract class BaseSecurityCheck implements Runnable{

	public SecurityInfo securityInfo;

	public Context context;

	public static String resultPrefsName = "SECURITY_CHECK_RESULT";

	public static String LOG_TAG = "BaseSecurityCheck";

	public BaseSecurityCheck(SecurityInfo nsi, Context c) {
		securityInfo = nsi;
		context = c;
	}

	@Override
	public void run() {
		performCheck();
		Log.d(LOG_TAG, "security:" + securityInfo.name + ", security type:"
				+ securityInfo.detail + " last task is "+ securityInfo.clazz.getSimpleName());
		if (securityInfo.clazz == SecurityResultHandle.class) {
			securityInfo.clazz = null;
		} else {
			if (!securityInfo.detail.equals("real_time_scan")) {
				securityInfo.clazz = SecurityResultHandle.class;
				ScanTaskDispatcher.getInstance().dispatch(securityInfo,
						context);
			} else {
				SharedPreferences.Editor edit = context.getSharedPreferences(resultPrefsName, Context.MODE_PRIVATE)
						.edit();
				edit.putInt(securityInfo.name, securityInfo.status);
				edit.commit();
				if(!securityInfo.name.equals("rogue_access")){
					securityInfo.latch.countDown();
				}

			}
		}
	}

	public abstract void performCheck();

	public interface SecurityCheckCallback {
		public void onCertificateChecked(boolean isValidFromSystem,
				boolean isValidFromSelf, X509Certificate certificate);
	}
}
