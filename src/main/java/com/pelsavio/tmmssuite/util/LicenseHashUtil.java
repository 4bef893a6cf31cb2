/*
 * Hashes the device IMEI from LicenseStatus with MD5 through HashUtil, returning null when no IMEI
 * is available.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseStatus;

public class LicenseHashUtil {

    public static String getLicenseHash(Context context) {
    	String imei = LicenseStatus.getImei(context);
		String hash = null;
		if(imei != null) {
			hash = HashUtil.hashString(imei, "MD5");
		}
    	return hash;
    }
}
