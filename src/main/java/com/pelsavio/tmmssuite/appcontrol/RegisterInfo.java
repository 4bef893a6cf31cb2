/*
 * Reads registration values from the private "ENTERPRISE_REGISTER_SHARED" preferences; every
 * getter returns the string "N/A" when its key is missing.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.SharedPreferences;

public class RegisterInfo {

	private static final String KEY_REGISTER_STATE = "REGISTER_STATE";
	private static final String KEY_TOKEN_STRING = "KEY_TOKEN_STRING";
	private static final String KEY_DEVICE_GUID = "KEY_DEVICE_GUID";
	
	public static String getTokenString(Context context) {
		return getRegisterValue(context, KEY_TOKEN_STRING);
	}

	public static String getDeviceGuid(Context context) {
		return getRegisterValue(context, KEY_DEVICE_GUID);
	}
	
	private static SharedPreferences getRegisterPrefs(Context context) {
		return context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
	}

	private static String getRegisterValue(Context context, String key) {
		return getRegisterPrefs(context).getString(key, "N/A");
	}

	/**
	 * Get register state
	 */
	synchronized public static boolean isRegistered(Context context) {
		// Boolean.valueOf(String) is true only for "true" in any letter case, so a missing key
		// ("N/A") or any other text reads as not registered.
		String isRegistered = getRegisterValue(context, KEY_REGISTER_STATE);
		return Boolean.valueOf(isRegistered);
	}
}
