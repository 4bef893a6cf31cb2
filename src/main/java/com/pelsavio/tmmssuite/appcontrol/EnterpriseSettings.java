/*
 * Static readers for enterprise settings kept in private shared preferences. Two inventory periods
 * come from "TMMS_ENT_SETTINGS", each 0 when unset. The server base URL is built from host and
 * port values in "POLICY_SHARED".
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.SharedPreferences;

public class EnterpriseSettings {

	public static int getInventoryPeriod(final Context context) {
	    final SharedPreferences pref = context.getSharedPreferences(
	            "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
	    final int settings = pref.getInt("APP_INVENTORY_PERIOD", 0);
	    return settings;
	}
	
	public static int getRoamingInventoryPeriod(final Context context) {
	    final SharedPreferences pref = context.getSharedPreferences(
	            "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
	    final int settings = pref.getInt("APP_INVENTORY_ROAMING_PERIOD", 0);
	    return settings;
	}

	// Builds the server base URL from the stored host and port settings; IPv6 addresses are bracketed.
	public static String getServerUrl(Context context, boolean isHttps){
    	SharedPreferences policyShared = 
    			context.getSharedPreferences("POLICY_SHARED",
    			Context.MODE_PRIVATE);
		String ip = policyShared.getString("internet_ip", "");
		// An empty stored IP falls back to the stored host name; if both are empty, the method
		// returns null.
		if (ip == null || ip.length() == 0) {
			ip = policyShared.getString("internet_host", "");
		}
		if (ip != null && ip.length() > 0) {
			int flag = policyShared.getInt("internet_port_flag", 0);
			int httpPort = policyShared.getInt("internet_http_port", 8080);
			int httpsPort = policyShared.getInt("internet_https_port", 4343);

			if (((flag & 2) != 0) && isHttps) {
				if (ip.contains(":")) {
					return "https://[" + ip + "]:" + httpsPort;
				} else {
					return "https://" + ip + ":" + httpsPort;
				}
			} else if ((flag & 1) != 0) {
				if (ip.contains(":")) {
					return "http://[" + ip + "]:" + httpPort;
				} else {
					return "http://" + ip + ":" + httpPort;
				}
			}
		}
		return null;
    }
}
