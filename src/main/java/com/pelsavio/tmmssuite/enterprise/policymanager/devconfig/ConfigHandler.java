package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiConfiguration.AuthAlgorithm;
import android.net.wifi.WifiConfiguration.KeyMgmt;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * ConfigHandler is used to handler all wifi configuration
 * it mainly contains below API to handler all wifi configuration policy
 * 
 * public void applyConfig(Context context, boolean createNewNetwork)
 * public void clearPolicy(Context context)
 * public ArrayList<String> getNetIdList(Context context)
 * public void saveNetIdList(Context context, ArrayList<String> netIdList)
 */

public class ConfigHandler {
	/*----------------------------------------------------------------*
	 * Members
	 *----------------------------------------------------------------*/
	/**
	 * Indicate if enabling the Wifi is triggered by this application.
	 */
	private boolean wifiToggledByApp = false;

	private static final String LOG_TAG = "tmmssuite.ConfigHandler";

	/**
	 * Add Wifi configuration policy, and if there already some Wifi
	 * configuration added by this app, need remove it before add the new one.
	 * 
	 * @param context
	 * @param createNewNetwork
	 *            whether to add the networks from the stored policy
	 */
	public void applyConfig(Context context, boolean createNewNetwork) {
		// When apply wifi policy, need enable wifi if it is disabled.
		enableWifi(context);
		// When apply wifi policy, first need remove previous network configs
		// create by this APP.
		removePreviousNetIds(context);
		// Without createNewNetwork this call only removes networks added earlier by this app,
		// which leaves the device with none of the policy networks.
		if (createNewNetwork) {
			addNetworks(context);
		}
		// restore to original status
		restoreWifiState(context);
	}

	/**
	 * All methods in this class using same shared preference containing wifi
	 * netIds for DevConfig policy. When the policy is cleared, the data in the
	 * shared preference should also be cleared.
	 * 
	 * @param context
	 */
	public void clearPolicy(Context context) {
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Remove all previous wifi configurations which added by this app. This
	 * method is called by applyConfig().
	 * 
	 * @param context
	 */
	private void removePreviousNetIds(Context context) {

		Log.e(LOG_TAG, "prepare to removePreviousNetIds");

		// If there's existing config added by this app previously,
		// we will remove it first.
		ArrayList<String> netIds = getNetIdList(context);
		// getNetIdList returns null when nothing has ever been saved, so null and empty both mean
		// there is nothing to remove.
		if (netIds == null || netIds.size() == 0) {
			Log.e(LOG_TAG,
					"getNetIdsSharePref, num is 0, no need to remove previous net");
			return;
		}
		WifiManager mManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);

		// Each stored entry is a quoted SSID, in the same form that buildWifiConfiguration writes
		// into config.SSID.
		for (String ssid : netIds) {
			// query the existing nets in wifi
			List<WifiConfiguration> wifiConfigurationList = mManager
					.getConfiguredNetworks();

			// This returns from the whole method rather than moving on to the next stored SSID,
			// because no later pass would see a list either.
			if (wifiConfigurationList == null) {
				Log.d(LOG_TAG,
						"wifiConfigurationList is null, no configured network.");
				return;
			}

			for (WifiConfiguration wifiConfig : wifiConfigurationList) {
				// the SSID back is has "", need add
				if (ssid.equals(wifiConfig.SSID)) {
					String currentSsid = getCurrentSsid(context);
					String quotedSsid = "\"" + currentSsid + "\"";

					// The connected network is left in place, so applying a policy never drops the
					// live connection.
					if (wifiConfig.SSID.equals(currentSsid)
							|| wifiConfig.SSID.equals(quotedSsid)) {
						Log.e(LOG_TAG,
								"the current connected wifi is the same as the added wifi:"
										+ wifiConfig.SSID + ", skip to add");
						break;
					} else {
						boolean result = mManager
								.removeNetwork(wifiConfig.networkId);
						Log.e(LOG_TAG, "removeNetwork: " + ssid + "result: "
								+ result);
					}
					// only find it, we can delete the inner loop.
					break;
				}
			}// 2nd for loop
		}// 1st for loop
		return;
	}

	/**
	 * Enable the wifi if it is disabled, and remember that the APP toggled it.
	 * 
	 * @param context
	 */
	private void enableWifi(Context context) {
		WifiManager mManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// The configured-network list cannot be read or changed while wifi is off, so wifi must be
		// on before the remove and add steps run.
		if (mManager.isWifiEnabled() == false) {
			mManager.setWifiEnabled(true);
			wifiToggledByApp = true;
		}
	}

	/**
	 * Restore the wifi state. If the wifi state is toggled by the APP, it turns
	 * off the wifi.
	 * 
	 * @param context
	 */
	private void restoreWifiState(Context context) {
		WifiManager mManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// Wifi is switched off only if enableWifi switched it on, so a user who already had wifi
		// enabled keeps it enabled.
		if (wifiToggledByApp) {
			mManager.setWifiEnabled(false);
			wifiToggledByApp = false;
		}
	}

	/**
	 * Add current wifi configs from policy sharePrefence to wifi. Will call
	 * saveNetIdList() to write all the added ssid here to sharepref at last.
	 * 
	 * Note: do not add the same Ssid as previous if it's opened or connected.
	 * 
	 * @param context
	 */
	private void addNetworks(Context context) {
		WifiManager mManager = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiConfigPolicy item = null;
		WifiConfiguration config = null;
		// The policies come from the stored copy that readPolicies wrote, not from the INI stream,
		// so a count of 0 gives null and nothing is added.
		int count = DevConfigPolicySharePref.getWifiCount(context);
		ArrayList<WifiConfigPolicy> policies = DevConfigPolicySharePref
				.readWifiPolicies(context, count);

		if (policies == null) {
			Log.d(LOG_TAG, "No wifi policy, so don't call addNetwork().");
			return;
		}

		int size = policies.size();
		ArrayList<String> savedNetId = new ArrayList<String>();
		ArrayList<WifiConfiguration> newConfigs = new ArrayList<WifiConfiguration>();

		for (int index = 0; index < size; index++) {
			item = policies.get(index);
			// buildWifiConfiguration may return null for enterprise entries; such an entry is
			// skipped.
			config = buildWifiConfiguration(item, context);
			if (config == null) {
				continue;
			}
			newConfigs.add(config);
			// query the existing nets in wifi
			List<WifiConfiguration> wifiConfigurationList = mManager
					.getConfiguredNetworks();
			// A null list skips the duplicate check for this entry only, so it stays queued and is
			// added without one, and later entries are still built.
			if (wifiConfigurationList == null) {
				Log.d(LOG_TAG,
						"wifiConfigurationList is null, no configured network.");
				continue;
			}
			for (WifiConfiguration wifiConfig : wifiConfigurationList) {
				Log.d(LOG_TAG, wifiConfig.SSID + " wifiConfig size: "
						+ mManager.getConfiguredNetworks().size() + " "
						+ wifiConfigurationList.size());
				// A match whose network is currently connected is dropped from newConfigs, so a
				// policy can never replace the live network.
				if (wifiConfig.SSID.equals(config.SSID)) {
					String currentSsid = getCurrentSsid(context);
					String quotedSsid = "\"" + currentSsid + "\"";

					if (wifiConfig.SSID.equals(currentSsid)
							|| wifiConfig.SSID.equals(quotedSsid)) {
						Log.e(LOG_TAG,
								"the current connected wifi is the same as the added wifi:"
										+ wifiConfig.SSID
										+ ", skip to add");
						// newConfigs.remove uses equals and drops the first equal entry, and
						// WifiConfiguration does not override equals, so this removes exactly this
						// object.
						newConfigs.remove(config); // don't add if hit
					} else {
						boolean result = mManager
								.removeNetwork(wifiConfig.networkId);
						Log.e(LOG_TAG, wifiConfig.SSID
								+ " has been exsit, need replace it "
								+ "remove result: " + result);
					}
					break;
				}
			}// 2nd for loop
		}// 1st for loop

		// The add step runs only after every stale duplicate has been removed, so the new networks
		// do not collide with old entries of the same SSID.
		for (WifiConfiguration wifiConfig : newConfigs) {
			// save the configured netIds
			int id = mManager.addNetwork(wifiConfig);

			if (id != -1) {
				savedNetId.add(wifiConfig.SSID);
				Log.e(LOG_TAG,
						"add NewNetIds success at ssid " + wifiConfig.SSID);
			} else {
				Log.e(LOG_TAG,
						"addNewNetIds failed at ssid " + wifiConfig.SSID);
				continue;
			}
		}
		// saveConfiguration persists both the removals and the additions at once, and runs even
		// when nothing was added.
		boolean result = mManager.saveConfiguration();
		Log.d(LOG_TAG, "save configuration result = " + result);

		// When nothing was added, the list saved before is kept, so the next run still tries to
		// remove the networks from that earlier run.
		if (savedNetId.size() > 0) {
			Log.e(LOG_TAG, "currentNetId.size() is:" + savedNetId.size()
					+ ", setNetIdsSharePref(context, currentNetId)");
			saveNetIdList(context, savedNetId);
		}
	}

	/**
	 * Build the configuration according to the security mode list in
	 * WifiConfigPolicy and other policy items.
	 * 
	 * @param item
	 * @param context
	 * @return wifi configuration
	 */
	private WifiConfiguration buildWifiConfiguration(WifiConfigPolicy item,
			Context context) {
		WifiConfiguration config = null;

		// Levels 0 to 3 are open, WEP, WPA-PSK and enterprise; any other value falls back to an
		// open network.
		switch (item.getSecurityLevel()) {
		case 0:
			config = createOpenConfiguration(item, context);
			break;
		case 1:
			config = createWepConfiguration(item, context);
			break;
		case 2:
			config = createWpaConfiguration(item, context);
			break;
		case 3:
			// Every reflection failure is logged and swallowed, so the result is null and the
			// caller has to handle a null config.
			try {
				config = createEnterpriseConfiguration(item, context);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
			break;
		default:
			// default policy
			config = createOpenConfiguration(item, context);
			break;
		}
		// The SSID is always stored quoted here, which is the form the later equality checks
		// against getConfiguredNetworks depend on.
		if (config != null) {
			config.SSID = item.getQuotedSsid();
			config.hiddenSSID = item.isHidden();
		}

		return config;
	}

	/**
	 * Create open configuration.
	 * 
	 * @param policy
	 * @param context
	 * @return wifi configuration
	 */
	private WifiConfiguration createOpenConfiguration(WifiConfigPolicy policy,
			Context context) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedKeyManagement.set(KeyMgmt.NONE);
		return config;
	}

	/**
	 * Create WEP configuration.
	 * 
	 * @param policy
	 * @param context
	 * @return wifi configuration
	 */
	private WifiConfiguration createWepConfiguration(WifiConfigPolicy policy,
			Context context) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedKeyManagement.set(KeyMgmt.NONE);
		config.allowedAuthAlgorithms.set(AuthAlgorithm.SHARED);
		config.allowedAuthAlgorithms.set(AuthAlgorithm.OPEN);
		String password = policy.getPassword(context);
		if (!TextUtils.isEmpty(password)) {
			int length = password.length();
			// WEP-40, WEP-104, and 256-bit WEP (WEP-232?)
			if ((length == 10 || length == 26 || length == 58)
					&& password.matches("[0-9A-Fa-f]*")) {
				config.wepKeys[0] = password;
			} else {
				config.wepKeys[0] = policy.quote(password);
			}
		}
		return config;
	}

	/**
	 * Create WPA configuration.
	 * 
	 * @param policy
	 * @param context
	 * @return wifi configuration
	 */
	private WifiConfiguration createWpaConfiguration(WifiConfigPolicy policy,
			Context context) {
		WifiConfiguration config = new WifiConfiguration();
		config.allowedKeyManagement.set(KeyMgmt.WPA_PSK);
		String password = policy.getPassword(context);
		if (!TextUtils.isEmpty(password)) {
			// Exactly 64 hex digits is a raw PSK and is passed through unquoted; anything else is
			// quoted and used as a passphrase.
			if (password.matches("[0-9A-Fa-f]{64}")) {
				config.preSharedKey = password;
			} else {
				config.preSharedKey = policy.quote(password);
			}
		}
		return config;
	}

	/**
	 * Create EAP configuration.
	 * 
	 * @param policy
	 * @param context
	 * @return wifi configuration
	 * @throws ClassNotFoundException
	 * @throws java.lang.reflect.InvocationTargetException
	 * @throws IllegalAccessException
	 * @throws InstantiationException
	 * @throws NoSuchFieldException
	 * @throws IllegalArgumentException
	 * @throws SecurityException
	 */
	private WifiConfiguration createEnterpriseConfiguration(
			WifiConfigPolicy policy, Context context) throws SecurityException,
			IllegalArgumentException, NoSuchFieldException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		WifiConfiguration config = new WifiConfiguration();
		// Below API 18 there is no WifiEnterpriseConfig class, so the fields are set through
		// reflection on WifiConfiguration.EnterpriseField objects.
		if (Build.VERSION.SDK_INT < 18) {
			Class<?> wifiConfigurationClass = Class
					.forName("android.net.wifi.WifiConfiguration");
			Object newConfig = wifiConfigurationClass.newInstance();

			setEnterpriseField(newConfig, wifiConfigurationClass, "identity",
					policy.getIdentity());
			setEnterpriseField(newConfig, wifiConfigurationClass, "password",
					policy.getPhase2Password(context));
			setEnterpriseField(newConfig, wifiConfigurationClass, "eap",
					policy.getEapMethod());
			// Only this path prefixes the value with "auth="; the API 18+ path maps the same value
			// to a Phase2 enum instead.
			setEnterpriseField(newConfig, wifiConfigurationClass, "phase2",
					"auth=" + policy.getPhase2Protocol());
			setEnterpriseField(newConfig, wifiConfigurationClass, "ca_cert",
					policy.getCaPath());
			setEnterpriseField(newConfig, wifiConfigurationClass, "client_cert",
					policy.getUserCertPath());
			setEnterpriseField(newConfig, wifiConfigurationClass,
					"private_key", policy.getPrivateKeyPassword());
			setEnterpriseField(newConfig, wifiConfigurationClass,
					"anonymous_identity", policy.getAnonymousIdentity());

			config = (WifiConfiguration) newConfig;
		} else {
			WifiEnterpriseConfig enterpriseConfig = new WifiEnterpriseConfig();
			enterpriseConfig.setIdentity(policy.getIdentity());
			enterpriseConfig.setPassword(policy.getPhase2Password(context));

			// set EAP
			if (policy.peapEnabled) {
				enterpriseConfig
						.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
			} else if (policy.tlsEnabled) {
				enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TLS);
			} else if (policy.ttlsEnabled) {
				enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.TTLS);
			} else {
				enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.NONE);
			}

			// set method
			if ("PAP".equals(policy.getPhase2Protocol())) {
				enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.PAP);
			} else if ("MSCHAP".equals(policy.getPhase2Protocol())) {
				enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAP);
			} else if ("MSCHAPV2".equals(policy.getPhase2Protocol())) {
				enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.MSCHAPV2);
			} else if ("GTC".equals(policy.getPhase2Protocol())) {
				enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.GTC);
			} else {
				enterpriseConfig
						.setPhase2Method(WifiEnterpriseConfig.Phase2.NONE);
			}
			config.enterpriseConfig = enterpriseConfig;
		}
		// Both key-management bits are set whichever API path produced the config.
		config.allowedKeyManagement.set(KeyMgmt.IEEE8021X);
		config.allowedKeyManagement.set(KeyMgmt.WPA_EAP);

		return config;
	}

	private void setEnterpriseField(Object config, Class<?> configClass,
			String entryName, String value) throws SecurityException,
			NoSuchFieldException, IllegalArgumentException,
			InstantiationException, IllegalAccessException,
			InvocationTargetException, ClassNotFoundException {
		// A helper to set config fields:
		// This method simplifies the set up of the config.eap, config.phase1 and
		// other enterprise fields.
		// entryName - should have a value like WifiConfiguration.EnterpriseField.identity;
		// value - the actual value for the property;

		Object enumValue = null;

		// Find the right enum constructor:
		Class wifiEnterpriseFieldClass = null;
		// The EnterpriseField class is found by name among the public nested classes, and the
		// first match is used.
		Class[] clazzes = WifiConfiguration.class.getClasses();
		Class clazz;
		int length = clazzes.length;
		for (int i = 0; i < length; i++) {
			clazz = clazzes[i];
			if (clazz.getName().indexOf("EnterpriseField") != -1) {
				wifiEnterpriseFieldClass = clazz;
				break;
			}
		}

		// Any failure in this block, including a missing field, is swallowed, so a field that
		// cannot be set is left at its default value.
		try {

			Field wifiConfigIpAssignment = WifiConfiguration.class
					.getField(entryName);
			Method setValueMethod = null;
			// On platforms without EnterpriseField this method does nothing at all.
			if (wifiEnterpriseFieldClass != null)
				setValueMethod = wifiEnterpriseFieldClass.getMethod(
						"setValue", String.class);
			if (wifiEnterpriseFieldClass != null)
				enumValue = wifiConfigIpAssignment.get(config);
			
			if (wifiEnterpriseFieldClass != null)
				setValueMethod.invoke(enumValue, value);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Use the shared preference to save message user added by this app
	 * previously. so that the next creation will first check if user exist, if
	 * user exist, will first remove it, then create it again.
	 * 
	 * @param context
	 * @return netIdList
	 */
	public ArrayList<String> getNetIdList(Context context) {
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);
		// As we don't know the maximum length supported by shared pref
		// we'll construct the netid list as a single string here
		String ssidList = sharePrefs.getString(
				"CURRENT_NETIDLIST", null);

		ArrayList<String> netIdList = null;
		if (ssidList != null) {
			// Split the string into ssid list by ';'
			netIdList = new ArrayList<String>();
			// Every entry was written with a trailing ';', and String.split drops trailing empty
			// tokens, so "a;b;" gives [a, b]. An SSID that contains ';' would be split into
			// pieces.
			String[] tokens = ssidList.split(";");
			int size = tokens.length;
			for (int i = 0; i < size; i++) {
				netIdList.add(tokens[i]);
			}
		}
		return netIdList;
	}

	/**
	 * Save SSID list to shared preference.
	 * 
	 * @param context
	 * @param netIdList
	 *            ssid list, stored as a semicolon delimited string
	 */
	public void saveNetIdList(Context context, ArrayList<String> netIdList) {
		SharedPreferences sharePrefs = context.getSharedPreferences(
				"DevConfigPolicy", 0);

		// As we don't know the maximum length supported by shared pref
		// we'll construct the ssid list as a single string here
		StringBuilder ssidListBuf = new StringBuilder();
		// The previous stored list is overwritten, not merged with this one.
		for (String ssid : netIdList) {
			ssidListBuf.append(ssid);
			ssidListBuf.append(";");
		}

		SharedPreferences.Editor editor = sharePrefs.edit();
		editor.putString("CURRENT_NETIDLIST",
				ssidListBuf.toString());
		editor.commit();
	}

	/**
	 * Get current connected wifi SSID.
	 * 
	 * @param context
	 * @return the SSID, or null if wifi is not connected
	 */
	public static String getCurrentSsid(Context context) {
		String ssid = null;

		ConnectivityManager connMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo networkInfo = connMgr
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// getNetworkInfo(TYPE_WIFI) is used without a null check, so this assumes a device that
		// has wifi hardware.
		if (networkInfo.isConnected()) {
			final WifiManager wifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);

			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			// On newer platforms getSSID returns the SSID already quoted, which is why callers
			// compare both the raw and the quoted forms.
			if (connectionInfo != null
					&& connectionInfo.getSSID().length() > 0) {
				ssid = connectionInfo.getSSID();
			}
		}

		return ssid;
	}
}
