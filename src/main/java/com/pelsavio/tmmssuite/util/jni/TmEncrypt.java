package com.pelsavio.tmmssuite.util.jni;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Wraps the native tmEncrypt library, which the static block loads once when the class is first
 * used.
 */
public class TmEncrypt {

	public static final String LOG_TAG = LogTagUtil.getLogTag(TmEncrypt.class);

	static {
		try {
			System.loadLibrary("tmEncrypt");
			Log.e(LOG_TAG, "load tmEncrypt library success");
		} catch (UnsatisfiedLinkError ex) {
			Log.e(LOG_TAG, "load tmEncrypt library failed");
		}
	}

	/**
	 * the encrypt method
	 * 
	 * @param path
	 *            plain text
	 * @return cipher text
	 */
	public static native String encryptStr(String path, int mode);

	/**
	 * the decrypt method
	 * 
	 * @param strKey
	 *            cipher text
	 * @return plain text
	 */
	public static native String decryptStr(String strKey);
}
