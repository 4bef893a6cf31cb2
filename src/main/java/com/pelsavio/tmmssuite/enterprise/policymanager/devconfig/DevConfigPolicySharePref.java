package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.enterprise.util.IniParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * This is a static class for save and read policy items.
 */
public class DevConfigPolicySharePref {
	private static final String LOG_TAG = "tmmssuite.DevConfigPolicySharePref";

	/**
	 * Read policy fields from INI file, store the whole config value into a
	 * WifiConfigPolicy-array list, and return wifi policy flags.
	 * 
	 * @param ini
	 * @param context
	 * @return the wifi policy flags, or null if the policy could not be read.
	 */
	public static WifiPolicyFlags readPolicies(InputStream ini, Context context) {
		WifiPolicyFlags policies = null;

		if (ini == null) {
			return policies;
		}
		String value = null;

		try {
			// Open and parse the policy file
			IniParser parser = new IniParser(ini);

			// Retrieve the sync stamp
			value = parser.getValue("SyncFlag", "DevConfigSequenceNumber");
			if (value != null) {
				// The sync flag is stored before the wifi entries are parsed, so a parse failure
				// later still leaves the new sequence number saved.
				setSyncFlag(context, new Integer(value));
			} else {
				clearSyncFlag(context);
			}
			policies = new WifiPolicyFlags();

			// Read the wifi count
			int wifiCount = 0;
			value = parser.getValue("WiFi_Count", "Count");
			if (value != null) {
				// A non-numeric count throws NumberFormatException, which is caught below, and the
				// method then returns flags left disabled.
				wifiCount = new Integer(value);
			}

			// Retrieve each wifi policy item in the list
			ArrayList<WifiConfigPolicy> policyList = new ArrayList<WifiConfigPolicy>();
			// Sections are numbered from 0, so a count of 2 reads WiFi_Account_0 and
			// WiFi_Account_1.
			for (int i = 0; i < wifiCount; i++) {
				policyList.add(parsePolicy(parser,
						String.format("WiFi_Account_%d", i)));

			}

			// If count is zero, then we need to clear shared preferences
			if (wifiCount == 0) {
				// The old count has to be read before it is cleared, because clearWifiPolicies
				// needs it to find the keys to remove.
				int count = getWifiCount(context);
				clearWifiCount(context);
				clearWifiPolicies(context, count);
			} else {
				// If the buffer has nodes, then we can set the count value and
				// write it to storage
				if (policyList.size() > 0
						&& policyList.size() == wifiCount) {
					// Store the policy count
					setWifiCount(context, wifiCount);
					// Store the policies
					writeWifiPolicies(context, policyList);

					// enabled is true only when a nonzero count of entries was stored; a count of
					// 0 returns flags that exist but are disabled.
					policies.enabled = true;
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return policies;
	}

	/**
	 * Parse a Wifi WifiConfigPolicy item.
	 * 
	 * @param parser
	 * @param section
	 * @return object of one WifiConfigPolicy item.
	 */
	private static WifiConfigPolicy parsePolicy(IniParser parser, String section) {
		WifiConfigPolicy p = new WifiConfigPolicy();

		String value;

		value = parser.getValue(section, "EncryptionType");
		if (value != null) {
			// A non-numeric EncryptionType throws NumberFormatException, which aborts readPolicies
			// before anything is stored.
			p.securityType = new Integer(value);
		}

		value = parser.getValue(section, "IsHiddenNetwork");
		// Boolean flags are true only for the exact string "1"; any other value, or a missing key,
		// leaves them false.
		if (value != null && value.equals("1")) {
			p.hidden = true;
		}

		value = parser.getValue(section, "SSID");
		if (value != null) {
			p.ssid = value;
		}

		value = parser.getValue(section, "Password");
		if (value != null) {
			p.password = value;
		}

		value = parser.getValue(section, "AcceptTLS");
		if (value != null && value.equals("1")) {
			p.tlsEnabled = true;
		}

		value = parser.getValue(section, "AcceptTTLS");
		if (value != null && value.equals("1")) {
			p.ttlsEnabled = true;
		}

		value = parser.getValue(section, "AcceptPEAP");
		if (value != null && value.equals("1")) {
			p.peapEnabled = true;
		}

		value = parser.getValue(section, "UserName");
		if (value != null) {
			p.identity = value;
		}

		value = parser.getValue(section, "UserPassword");
		if (value != null) {
			p.phase2Password = value;

		}

		value = parser.getValue(section, "Phase2Protocol");
		if (value != null) {
			p.setPhase2Protocol(value);
		}

		return p;
	}

	/*******************************************************************
	 * Shared preference accessor for DEVCONFIG_SYNC_FLAG. This flag is the
	 * sequence number read from the Wifi DevConfig policy.
	 *******************************************************************/
	public static int getSyncFlag(Context context) {
		return (context.getSharedPreferences(
				"DevConfigPolicy", 0).getInt(
				"DEVCONFIG_SYNC_FLAG", 0));
	}

	public static void setSyncFlag(Context context, int value) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("DEVCONFIG_SYNC_FLAG", value);
		editor.commit();
	}

	public static void clearSyncFlag(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.remove("DEVCONFIG_SYNC_FLAG");
		editor.commit();
	}

	/*******************************************************************
	 * Shared preference accessor for WIFI_COUNT.
	 *******************************************************************/
	public static int getWifiCount(Context context) {
		return (context.getSharedPreferences(
				"DevConfigPolicy", 0).getInt(
				"WIFI_COUNT", 0));
	}

	public static void setWifiCount(Context context, int count) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.putInt("WIFI_COUNT", count);
		editor.commit();
	}

	public static void clearWifiCount(Context context) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		editor.remove("WIFI_COUNT");
		editor.commit();
	}

	/**
	 * Accessor for WifiPolicies. Read all wifi policies from shared preference.
	 * 
	 * @param context
	 * @param count
	 * @return wifiArray
	 */
	public static ArrayList<WifiConfigPolicy> readWifiPolicies(Context context,
			int count) {
		ArrayList<WifiConfigPolicy> wifiArray = null;
		if (count > 0) {
			SharedPreferences sharedPrefs = context.getSharedPreferences(
					"DevConfigPolicy", 0);
			wifiArray = new ArrayList<WifiConfigPolicy>();
			WifiConfigPolicy item;

			// The key names must stay the same as the ones writeWifiPolicies uses, or the stored
			// values will read back as defaults.
			for (int i = 0; i < count; i++) {
				item = new WifiConfigPolicy();
				item.securityType = sharedPrefs.getInt(
						String.format("WIFI_ENCRYPTIONTYPE_%d", i),
						0);
				item.hidden = sharedPrefs.getBoolean(
						String.format("WIFI_ISHIDDENNETWORK_%d", i),
						false);
				item.ssid = sharedPrefs.getString(
						String.format("WIFI_SSID_%d", i), null);
				item.password = sharedPrefs.getString(
						String.format("WIFI_PASSWORD_%d", i), null);
				item.tlsEnabled = sharedPrefs.getBoolean(
						String.format("WIFI_ACCEPTTLS_%d", i),
						false);
				item.ttlsEnabled = sharedPrefs.getBoolean(
						String.format("WIFI_ACCEPTTTLS_%d", i),
						false);
				item.peapEnabled = sharedPrefs.getBoolean(
						String.format("WIFI_ACCEPTPEAP_%d", i),
						false);
				item.identity = sharedPrefs.getString(
						String.format("WIFI_USERNAME_%d", i), null);
				item.phase2Password = sharedPrefs.getString(String.format(
						"WIFI_USERPASSWORD_%d", i), null);
				item.setPhase2Protocol(sharedPrefs.getString(
						String.format("WIFI_PHASE2_PROTOCOL_NAME_%d", i),
						null));

				wifiArray.add(item);
			}
		}
		return wifiArray;
	}

	/**
	 * Accessor for WifiPolicies. Store policy items in shared preference.
	 * 
	 * @param context
	 * @param wifis
	 */
	public static void writeWifiPolicies(Context context,
			ArrayList<WifiConfigPolicy> wifis) {
		if (wifis == null) {
			return;
		}

		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		for (int i = 0; i < wifis.size(); i++) {
			editor.putInt(String.format("WIFI_ENCRYPTIONTYPE_%d", i),
					wifis.get(i).securityType);
			editor.putBoolean(
					String.format("WIFI_ISHIDDENNETWORK_%d", i),
					wifis.get(i).hidden);
			editor.putString(String.format("WIFI_SSID_%d", i),
					wifis.get(i).ssid);
			editor.putString(String.format("WIFI_PASSWORD_%d", i),
					wifis.get(i).password);
			editor.putBoolean(String.format("WIFI_ACCEPTTLS_%d", i),
					wifis.get(i).tlsEnabled);
			editor.putBoolean(String.format("WIFI_ACCEPTTTLS_%d", i),
					wifis.get(i).ttlsEnabled);
			editor.putBoolean(String.format("WIFI_ACCEPTPEAP_%d", i),
					wifis.get(i).peapEnabled);

			editor.putString(String.format("WIFI_USERNAME_%d", i),
					wifis.get(i).identity);
			editor.putString(
					String.format("WIFI_USERPASSWORD_%d", i),
					wifis.get(i).phase2Password);
			editor.putString(
					String.format("WIFI_PHASE2_PROTOCOL_NAME_%d", i), wifis
							.get(i).getPhase2Protocol());
		}
		editor.commit();
	}

	/**
	 * Accessor for WifiPolicies. Clear previous policy items in shared
	 * preference.
	 * 
	 * @param context
	 * @param count
	 */
	public static void clearWifiPolicies(Context context, int count) {
		SharedPreferences sharedPrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		// Clear shared preferences using previous stored count.
		for (int i = 0; i < count; i++) {
			editor.remove(String.format("WIFI_ENCRYPTIONTYPE_%d", i));
			editor.remove(String.format("WIFI_ISHIDDENNETWORK_%d", i));
			editor.remove(String.format("WIFI_SSID_%d", i));
			editor.remove(String.format("WIFI_PASSWORD_%d", i));
			editor.remove(String.format("WIFI_ACCEPTTLS_%d", i));
			editor.remove(String.format("WIFI_ACCEPTTTLS_%d", i));
			editor.remove(String.format("WIFI_ACCEPTPEAP_%d", i));

			editor.remove(String.format("WIFI_USERNAME_%d", i));
			editor.remove(String.format("WIFI_USERPASSWORD_%d", i));
			editor.remove(String.format("WIFI_PHASE2_PROTOCOL_NAME_%d", i));
		}
		editor.commit();
	}

}
