/*
 * Passes the string and its length to a native function from the tmosshMd5 library, which the
 * static block loads once, then Base64-encodes the first 16 returned bytes with Apache Commons
 * Codec.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class TmOsshMd5 {
	public static final String LOG_TAG = LogTagUtil.getLogTag(TmOsshMd5.class);

	public static native byte[] md5Calc(final String pText, int psize);
	static {
		try {
			System.loadLibrary("tmosshMd5");
			Log.e(LOG_TAG, "load tmosshMd5 library success");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "load tmosshMd5 library failed");
		}
	}


	public static String encrypt(final String data) {
		byte[] result = md5Calc(data, data.length());
		// The buffer is fixed at 16 bytes: a shorter result leaves trailing zeros, and a longer
		// one is cut.
		byte[] md5 = new byte[16];
		for (int i = 0; result != null && i < md5.length && i < result.length; i++) {
			md5[i] = result[i];
		}
		if (result != null) {
			byte[] retbyte = org.apache.commons.codec.binary.Base64.encodeBase64(md5);
			if (retbyte.length > 0) {
				return new String(retbyte, 0, retbyte.length);
			}
		}
		return null;
	}
}
