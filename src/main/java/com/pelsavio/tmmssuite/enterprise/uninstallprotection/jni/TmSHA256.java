/*
 * Computes a digest of a string through a native method and returns it as Base64 text. The static
 * block loads the same native library as TmOsshMd5, and only logs if loading fails.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import org.apache.commons.codec.binary.Base64;

public class TmSHA256
{
	public final static String LOG_TAG = LogTagUtil.getLogTag(TmSHA256.class);
	public static native byte[] SHA256Calc(String string, int length);
	public static String sha256(String string) {
    	String encryStr_base64 = null;
    	byte[] SHA256Bytes = SHA256Calc(string, string.length());
        // Fixed 32-byte buffer: a shorter native result leaves trailing zero bytes and a longer
        // one is cut to 32, so a non-null result is 44 Base64 characters.
        byte[] bytes = new byte[32];
        for (int i = 0; SHA256Bytes != null && i < 32&&i<SHA256Bytes.length; i++) {
            bytes[i] = SHA256Bytes[i];
        }
        if (SHA256Bytes != null) {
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
