/*
 * Stores registration data as strings in the private "ENTERPRISE_REGISTER_SHARED" preferences
 * file: the device identity, the server address and account settings, the codes and key the server
 * returned, and the register and unregister flags. Each setter goes through putValue, which
 * ignores null values, and each getter goes through getValue, which returns "N/A" for an absent
 * key. The device GUID is derived from the IMEI, and the token string from the public RSA key.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;

public class RegisterSharedPreferencesHandler {
	private static final String   LOG_TAG                    = "tmmssuite.RegisterSharePreferenceHandler";
	
	private static final String KEY_DEVICE_GUID               = "KEY_DEVICE_GUID";
	private static final String KEY_OS_TYPE                   = "KEY_OS_TYPE";
	private static final String KEY_DEVICE_NAME               = "KEY_DEVICE_NAME";
	private static final String KEY_SIM                       = "KEY_SIM";
	private static final String KEY_PROTOCOL_VERSION          = "KEY_PROTOCOL_VERSION";
	
	private static final String KEY_EK                        = "KEY_EK";
	private static final String KEY_TOKEN_STRING              = "KEY_TOKEN_STRING";
	private static final String KEY_AC_CODE                   = "KEY_AC_CODE";
	private static final String KEY_PUBLIC_RSA_KEY            = "KEY_PUBLIC_RSA_KEY";
	private static final String KEY_SECURITY_ONLY_FLAG		  = "KEY_SECURITY_ONLY_FLAG";
	
	private static final String KEY_HOST_NAME                 = "KEY_HOST_NAME";
	private static final String KEY_PORT                      = "KEY_PORT";
	private static final String KEY_PHONE_NUMBER              = "KEY_PHONE_NUMBER";
	private static final String KEY_SERVER_TOKEN              = "KEY_SERVER_TOKEN";
	private static final String KEY_USER_NAME                 = "KEY_USER_NAME";
	private static final String KEY_PASSWORD                  = "KEY_PASSWORD";
	
	private static final String KEY_CURRENT_PRODUCT_VERSION   = "KEY_CURRENT_PRODUCT_VERSION";
	private static final String KEY_SERVER_URL                = "KEY_SERVER_URL";
	
	private static final String REGISTER_STATE                = "REGISTER_STATE";
	private static final String UNREGISTER_STATE              = "UNREGISTER_STATE";
	
	public static void setEk(final Context context, final String ek) {
		putValue(context, KEY_EK, ek);
	}
	
	public static void setDeviceGuid(final Context context) {
		// When the IMEI is null, formatDeviceId returns null and putValue writes nothing, so an
		// earlier GUID stays.
		putValue(context, KEY_DEVICE_GUID, buildDeviceId(context));
	}

	public static String getDeviceGuid(final Context context) {
		return getValue(context, KEY_DEVICE_GUID);
	}
  
	public static void setHostName(final Context context, final String hostname) {
		putValue(context, KEY_HOST_NAME, hostname);
	}

	public static String getHostName(final Context context) {
		return getValue(context, KEY_HOST_NAME);
	}

	public static void setPort(final Context context, final String port) {
		putValue(context, KEY_PORT, port);
	}
	
	public static String getPort(final Context context) {
		return getValue(context, KEY_PORT);
	}
	
	public static void setPhoneNumber(final Context context, final String phoneNumber) {
		putValue(context, KEY_PHONE_NUMBER, phoneNumber);
	}

	public static void setServerToken(final Context context, final String serverToken) {
		putValue(context, KEY_SERVER_TOKEN, serverToken);
	}
	
	public static String getUserName(final Context context) {
		return getValue(context, KEY_USER_NAME);
	}
	
	public static void setUserName(final Context context, final String userName) {
		putValue(context, KEY_USER_NAME, userName);
	}
	
	public static String getPassword(final Context context) {
		return getValue(context, KEY_PASSWORD);
	}
	
	public static void setPassword(final Context context, final String password) {
		putValue(context, KEY_PASSWORD, password);
	}
	
	public static void setCurrentProductVersion(final Context context, final String version) {
		putValue(context, KEY_CURRENT_PRODUCT_VERSION, version);
	}
	
	public static String getCurrentProductVersion(final Context context) {
		return getValue(context, KEY_CURRENT_PRODUCT_VERSION);
	}
	
	public static void setServerUrl(final Context context, final String url) {
		putValue(context, KEY_SERVER_URL, url);
	}
	
	public static String getServerUrl(final Context context) {
		return getValue(context, KEY_SERVER_URL);
	}
	
	public static void setAcCode(final Context context, final String acCode) {
		putValue(context, KEY_AC_CODE, acCode);
	}

	public static String getAcCode(final Context context) {
		return getValue(context, KEY_AC_CODE);
	}
	
	public static void setPublicRsaKey(final Context context, final String publicRsaKey) {
		putValue(context, KEY_PUBLIC_RSA_KEY, publicRsaKey);
	}

	public static String getPublicRsaKey(final Context context) {
		return getValue(context, KEY_PUBLIC_RSA_KEY);
	}
	
	public static void setSecurityOnlyFlag(final Context context, final String securityFlag) {
		putValue(context, KEY_SECURITY_ONLY_FLAG, securityFlag);
	}
	
	public static void setTokenString(final Context context, final String publicRSAKey) {
		// Stores the shortened token derived from the key, not the key itself. The key must decode
		// from Base64 to at least 10 bytes.
		putValue(context, KEY_TOKEN_STRING, toTokenString(publicRSAKey));
	}
	
	public static String getTokenString(final Context context) {
		return getValue(context, KEY_TOKEN_STRING);
	}
	
	public static void setDeviceName(final Context context, final String deviceName) {
		putValue(context, KEY_DEVICE_NAME, deviceName);
	}
	
	public static String getDeviceName(final Context context) {
		return getValue(context, KEY_DEVICE_NAME);
	}
	
	/**
	 * Writes the fixed type code "71"; the caller supplies no value.
	 */
	public static void setOsType(final Context context) {
		putValue(context, KEY_OS_TYPE, "71");
	}

	public static String getOsType(final Context context) {
		return getValue(context, KEY_OS_TYPE);
	}
	
	/**
	 * Writes a fixed "1"; there is no parameter for another value.
	 */
	public static void setSim(final Context context) {
		putValue(context, KEY_SIM, "1");
	}
	
	public static String getSim(final Context context) {
		return getValue(context, KEY_SIM);
	}
	
	/**
	 * Writes a fixed "1"; there is no parameter for another value.
	 */
	public static void setProtocolVersion(final Context context) {
		putValue(context, KEY_PROTOCOL_VERSION, "1");
	}

	public static String getProtocolVersion(final Context context) {
		return getValue(context, KEY_PROTOCOL_VERSION);
	}
	
	/**
	 * Static synchronized methods share the class lock, so the three state accessors exclude one
	 * another. The other setters do not take that lock.
	 */
	public synchronized static void setRegisterState(final Context context, final boolean isRegisted) {
		putValue(context, REGISTER_STATE, String.valueOf(isRegisted));
	}

	public synchronized static boolean getRegisterState(final Context context) {
		// A state that was never written reads as "N/A", which Boolean.valueOf turns into false,
		// so the device counts as unregistered by default.
		return Boolean.valueOf(getValue(context, REGISTER_STATE)).booleanValue();
	}
	
	public synchronized static void setUnregisterState(final Context context, final boolean isUnRegisted) {
		putValue(context, UNREGISTER_STATE, String.valueOf(isUnRegisted));
	}

	/**
	 * Removes what a registration stored: the server's codes and token, the enrolment key and the
	 * server and account settings. The device's own identity (GUID, OS type, SIM) stays.
	 */
	public static void clearRegisterData(final Context context) {
		// commit writes all removals at once, synchronously, on the calling thread.
		getPreferences(context).edit().remove(KEY_EK).remove(KEY_TOKEN_STRING).remove(KEY_AC_CODE)
				.remove(KEY_PUBLIC_RSA_KEY).remove(KEY_SECURITY_ONLY_FLAG).remove(KEY_HOST_NAME)
				.remove(KEY_PORT).remove(KEY_SERVER_URL).remove(KEY_USER_NAME).remove(KEY_PASSWORD)
				.remove(KEY_PHONE_NUMBER).remove(KEY_SERVER_TOKEN).commit();
	}

	/**
	 * Decodes the Base64 key, keeps its first 10 bytes and Base64-encodes them again. The result
	 * is always 16 characters ending in "==", because 10 bytes make three full groups of 3 with
	 * one byte over. A null key throws NullPointerException, and a key that decodes to fewer than
	 * 10 bytes throws ArrayIndexOutOfBoundsException.
	 */
	public static String toTokenString(final String publicRSAKey) {		
		Log.d(LOG_TAG, "publicRSAKey : " + publicRSAKey);

		final byte[] byteArrayDest = org.apache.commons.codec.binary.Base64.decodeBase64(publicRSAKey.getBytes());

		final byte[] byteArrayTemp = new byte[10];
		for (int i = 0; i < byteArrayTemp.length; i++) {
			byteArrayTemp[i] = byteArrayDest[i];
		}

		final String tokenString = new String(org.apache.commons.codec.binary.Base64.encodeBase64(byteArrayTemp));
		Log.d(LOG_TAG, "tokenString : " + tokenString);

		return tokenString;
	}
	
	private static String buildDeviceId(final Context context) {
		final String imei = LicenseStatus.getImei(context);
		return formatDeviceId(imei);
	}

	/**
	 * Pads the IMEI with '0' to 32 characters and splits it 8-4-4-4-rest, like a GUID. Example:
	 * "123456789012345" (15 digits) gets 17 zeros and becomes
	 * "12345678-9012-3450-0000-000000000000". An IMEI longer than 32 characters is not cut; the
	 * extra characters go into the last group.
	 */
	private static String formatDeviceId(final String imei) {
		if (imei == null) {
			return null;
		}

		final int length = imei.length();
		
		
		final StringBuffer temp = new StringBuffer();
		temp.append(imei);
		for (int i = length; i < 32; i++) {
			temp.append("0");
		}

		final String tempDeviceId = temp.toString();
		Log.d(LOG_TAG, "tempDeviceId : " + tempDeviceId);

		final String deviceId = new StringBuffer().append(
				tempDeviceId.substring(0, 8)).append("-").append(
						tempDeviceId.substring(8, 12)).append("-").append(
								tempDeviceId.substring(12, 16)).append("-").append(
										tempDeviceId.substring(16, 20)).append("-").append(
												tempDeviceId.substring(20, tempDeviceId.length()))
												.toString();
		Log.d(LOG_TAG, "deviceId : " + deviceId);

		return deviceId;
	} 
	
	/**
	 * MODE_PRIVATE limits the file to this app; every read and write looks the file up again
	 * through this method.
	 */
	private static SharedPreferences getPreferences(final Context context) {
		return context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED",
				Context.MODE_PRIVATE);
	}

	private static void putValue(final Context context, final String key, final String value) {
		final SharedPreferences sharedPref = getPreferences(context);
		final SharedPreferences.Editor editor = sharedPref.edit();
		// A null value skips the write, so a setter cannot clear a key; only clearRegisterData
		// removes entries. commit writes synchronously on the calling thread.
		if (value != null) {
			editor.putString(key, value);
			editor.commit();
		}
	}

	private static String getValue(final Context context, final String key) {
		// "N/A" stands for an absent key, so callers get that string for a missing key, never
		// null.
		return getPreferences(context).getString(key, "N/A");
	}
}
