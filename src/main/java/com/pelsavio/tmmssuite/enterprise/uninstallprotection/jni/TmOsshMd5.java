/*
 * Computes a digest of a string through a native method and returns it as Base64 text. The static
 * block loads the native library when the class is first initialised, and only logs if loading
 * fails.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.commons.codec.binary.Base64;

public class TmOsshMd5
{
	public final static String LOG_TAG = LogTagUtil.getLogTag(TmOsshMd5.class);
	/**
	 * The length passed is the UTF-16 char count from String.length(), not a byte count.
	 */
	public static native byte[] md5Calc(String string, int length);
	public static String encrypt(String string) {
    	String encryStr_base64 = null;
    	// A null string throws NullPointerException here, before the native call.
    	byte[] md5Bytes = md5Calc(string, string.length());
        // Fixed 16-byte buffer: a shorter native result leaves trailing zero bytes and a longer
        // one is cut to 16, so a non-null result is 24 Base64 characters.
        byte[] bytes = new byte[16];
        for (int i = 0; md5Bytes != null && i < 16&&i<md5Bytes.length; i++) {
            bytes[i] = md5Bytes[i];
        }
        if (md5Bytes != null) {
        	byte [] charBytes = Base64.encodeBase64(bytes);
            if(charBytes.length > 0)encryStr_base64 = new String(charBytes, 0, charBytes.length);
        }
        // Null when the native call returned null.
        return encryStr_base64;
    }
    static {
		try {
	            System.loadLibrary("tmosshMd5");
	            Log.e(LOG_TAG, "load tmosshMd5 library success");
		}catch (UnsatisfiedLinkError ex) {
			Log.e(LOG_TAG, "load tmosshMd5 library failed");
		}
    }

}
