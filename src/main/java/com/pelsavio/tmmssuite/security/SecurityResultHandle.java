/*
 * Persists a finished check's status as an int under the check's name in the shared result
 * preferences, committing synchronously. It then passes the SecurityInfo to the running
 * ScanThread, if one exists.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;

public class SecurityResultHandle extends BaseSecurityCheck {
	public SecurityResultHandle(SecurityInfo securityInfo, Context context) {
		super(securityInfo, context);
	}

	@Override
	public void performCheck() {
		SharedPreferences prefs = context.getSharedPreferences(resultPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(securityInfo.name, securityInfo.status);
		editor.commit();
		ScanThread current = ScanThread.getCurrentInstance();
		if (current != null) {
			current.singleSecurityCheckFinished(securityInfo);
		}
	}
}
