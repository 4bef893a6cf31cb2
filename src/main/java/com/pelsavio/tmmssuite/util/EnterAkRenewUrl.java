/*
 * Builds the HTTPS address for renewing an activation key. It joins string resources with the
 * visitor id, the license hash and the caller's auth key, locale and email, in a fixed order.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.tracker.Tracker;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EnterAkRenewUrl {

	public static String buildEnterAkRenewUrl(Context context, String akRenewEmail, String locale, String authKey){
		String ret = "";
		
		try {
			// If UTF-8 encoding fails, the unencoded key is used unchanged.
			authKey = URLEncoder.encode(authKey, "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// Each url_parameter_* resource is followed by its value, so the order of these terms
		// fixes the query layout; only authKey is URL-encoded here.
		ret = context.getString(R.string.url_protocol_https) +
				context.getString(R.string.url_host_enterAK_renew) +
				context.getString(R.string.url_path_enterAK_renew) +
				context.getString(R.string.url_parameter_SN) +
				context.getString(R.string.url_parameter_SN_value) +
				context.getString(R.string.url_parameter_PID) +
				context.getString(R.string.url_parameter_PID_value) +
				context.getString(R.string.url_parameter_VID) +
				Tracker.getVisitorId(context) +
				context.getString(R.string.url_parameter_UID) +
				LicenseHashUtil.getLicenseHash(context) +
				context.getString(R.string.url_parameter_AUTHKEY) +
				authKey+
				context.getString(R.string.url_parameter_LOCALE) +
				locale +
				context.getString(R.string.url_parameter_EMAIL) +
				akRenewEmail +
				context.getString(R.string.url_parameter_CID) +
				context.getString(R.string.url_parameter_CID_INAPP_value) +
				context.getString(R.string.url_parameter_SRC) +
				context.getString(R.string.url_parameter_SRC_value);

		return ret;
	}
}
