/*
 * Stores proxy host, port, user name and password in a private preferences file and reads them
 * back, treating a missing or empty entry as null. saveProxySettings writes only the non-null
 * arguments, so passing null keeps the stored value, then commits and broadcasts a change intent.
 * restoreProxy reads all four values and hands them to applyProxyInformation, which pushes them
 * into the static ProxyInformation holder.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;

public class ProxySettings {
	public static void saveProxySettings(Context context, String proxyHost,
			String proxyPort, String username, String password) {
		SharedPreferences wifiProxySetting = context
				.getSharedPreferences("WIFI_PROXY_SETTING",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = wifiProxySetting.edit();
		if (proxyHost != null) {
			editor.putString("PROXY_HOST", proxyHost);
		}
		if (proxyPort != null) {
			editor.putString("PROXY_PORT", proxyPort);
		}
		if (username != null) {
			editor.putString("USERNAME", username);
		}
		if (password != null) {
			editor.putString("PASSWORD", password);
		}
		// commit() writes synchronously, so receivers of the broadcast sent next already read the
		// new values.
		editor.commit();
		context.sendBroadcast(new Intent("com.pelsavio.tmmssuite.PROXY_CHANGE"));
	}

	public static String getProxyHost(Context context) {
		SharedPreferences wifiProxySetting = context
				.getSharedPreferences("WIFI_PROXY_SETTING",
						Context.MODE_PRIVATE);
		String proxyHost = wifiProxySetting.getString(
				"PROXY_HOST", "N/A");

		// "N/A" is the default for a missing key, so a missing entry, a stored empty string and a
		// stored literal "N/A" all return null.
		if (proxyHost.equals("N/A")
				|| proxyHost.equals("")) {
			return null;
		} else {
			return proxyHost;
		}
	}

	public static String getProxyPort(Context context) {
		SharedPreferences wifiProxySetting = context
				.getSharedPreferences("WIFI_PROXY_SETTING",
						Context.MODE_PRIVATE);
		String proxyPort = wifiProxySetting.getString(
				"PROXY_PORT", "N/A");

		if (proxyPort.equals("N/A")
				|| proxyPort.equals("")) {
			return null;
		} else {
			return proxyPort;
		}
	}

	public static String getProxyUsername(Context context) {
		SharedPreferences wifiProxySetting = context
				.getSharedPreferences("WIFI_PROXY_SETTING",
						Context.MODE_PRIVATE);
		String username = wifiProxySetting.getString(
				"USERNAME", "N/A");

		if (username.equals("N/A")
				|| username.equals("")) {
			return null;
		} else {
			return username;
		}
	}

	public static String getProxyPassword(Context context) {
		SharedPreferences wifiProxySetting = context
				.getSharedPreferences("WIFI_PROXY_SETTING",
						Context.MODE_PRIVATE);
		String password = wifiProxySetting.getString(
				"PASSWORD", "N/A");
		if (password.equals("N/A")
				|| password.equals("")) {
			return null;
		} else {
			return password;
		}
	}

	public static void applyProxyInformation(String host, String port, String username, String password) {
		ProxyInformation.setAuProxyHost(host);
		ProxyInformation.setAuProxyPort(port);
		ProxyInformation.setAuProxyUsername(username);
		ProxyInformation.setAuProxyPassword(password);
		// The password is not included in this log line.
		Log.d("setproxyinformation", "set host=" + host + " port=" + port
				+ " username=" + username);
	}

	public static void restoreProxy(Context context){
		// Entries that are unset or empty arrive here as null.
		applyProxyInformation(getProxyHost(context), getProxyPort(context),
				getProxyUsername(context), getProxyPassword(context));
	}
}
