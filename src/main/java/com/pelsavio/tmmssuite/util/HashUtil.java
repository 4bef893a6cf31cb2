/*
 * Hashes a string's default-charset bytes with the named MessageDigest algorithm and returns the
 * digest as lowercase hex, or null when the input or algorithm name is missing or the algorithm is
 * unknown.
 */
package com.pelsavio.tmmssuite.util;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
	private final static String LOG_TAG = LogTagUtil.getLogTag(HashUtil.class);

	public static String hashString(String src, String encName) {
        String sEncrypt = null;
        if (src != null) {
        	byte[] ThisData = src.getBytes();
            
            try {
            	if (encName != null && encName.length() != 0) {
        			MessageDigest Md = MessageDigest.getInstance(encName);
        			Md.update(ThisData);
        			sEncrypt = toHex(Md.digest());
        			if((sEncrypt == null) || (sEncrypt.length() == 0) )
        			{
        				Log.e(LOG_TAG, "result is null");
        			}

	        	}
	        	else {
	        		Log.e(LOG_TAG, "encName is null");
	        	}
        	} catch (NoSuchAlgorithmException e) {
        		Log.e(LOG_TAG, "" + e);
        	}
      	}
        else {
        		Log.e(LOG_TAG, "src is null");
        }
     	return sEncrypt;
   }

	public static String toHex(byte[] input) {
		 StringBuffer buff = new StringBuffer();
		 for (int i = 0; i < input.length; i++) {
			 // Masking with 0xFF maps a negative byte into 0..255, and one-digit results get a
			 // leading zero, so every byte takes two characters: -1 becomes "ff", 10 becomes "0a".
			 String hex = Integer.toHexString(0xFF & input[i]);
		     if (hex.length() == 1) buff.append(0);
		     buff.append(hex);
		 }
		 return buff.toString();
	}
}
