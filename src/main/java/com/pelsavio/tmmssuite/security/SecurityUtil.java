/*
 * Static helpers that read device and network state and store results in the shared result
 * preferences (BaseSecurityCheck.resultPrefsName). The save methods record debug, developer-mode,
 * root, network-name and block-flag values under fixed keys. The count and get methods read these
 * back as threat counts or raw values, defaulting to UNKNOWN_STATUS or empty. disableNetworks
 * turns off mobile data through reflection and Wi-Fi through WifiManager, storing whether the
 * mobile step worked.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class SecurityUtil {
	public static String LOG_TAG = "SecurityUtil";
	

	/**
	 * ADB_ENABLED is read from Settings.Global on API 17 and later and from Settings.Secure before
	 * that; the result is stored under "usb_debug".
	 */
	public static void saveAdbState(Context context) {
		int state = SecurityInfo.UNKNOWN_STATUS;
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				state = android.provider.Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED);
			} else {
				state = android.provider.Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
			}
		} catch (Settings.SettingNotFoundException e) {
			state = SecurityInfo.UNKNOWN_STATUS; // UNKNOWN
			e.printStackTrace();
		}
		// 1 and 0 map to STATE_ON and STATE_OFF; any other value, including -1 for a missing
		// setting, is stored unchanged.
		if (state == 1) {
			state = SecurityInfo.STATE_ON;
		} else if (state == 0) {
			state = SecurityInfo.STATE_OFF;
		}
		saveStatus(context, "usb_debug", state);
	}

	/**
	 * Same pattern as saveAdbState, for the developer-options switch, stored under "develop_mode";
	 * the older branch reads the setting by its raw name.
	 */
	public static void saveDevelopmentState(Context context) {
		int state = SecurityInfo.UNKNOWN_STATUS;
		try {
			if (Build.VERSION.SDK_INT >= 17) {
				state = android.provider.Settings.Global.getInt(context.getContentResolver(),
				        Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
			} else {
				state = android.provider.Settings.Secure.getInt(context.getContentResolver(),
				        "development_settings_enabled");
			}
		} catch (Settings.SettingNotFoundException e) {
			state = SecurityInfo.UNKNOWN_STATUS; // UNKNOWN
			e.printStackTrace();
		}
		if (state == 1) {
			state = SecurityInfo.STATE_ON;
		} else if (state == 0) {
			state = SecurityInfo.STATE_OFF;
		}
		saveStatus(context, "develop_mode", state);
	}

	/**
	 * Runs the reflective root lookup on a new thread and stores ROOTED, NOT_ROOTED or -1 under
	 * "rooted" when it finishes. A read of "rooted" right after this returns may still see the old
	 * value.
	 */
	public static void checkRootAsync(final Context context) {
		new Thread() {
			public void run() {
				int rootState = SecurityInfo.UNKNOWN_STATUS;
				try {
					Class rootDetector = Class.forName("com.pelsavio.tmmssuite.enterprise.util.RootDetector");
					Method foundSU = rootDetector.getMethod("foundSU");
					boolean foundsu = (Boolean) foundSU.invoke(null, (Object[]) null);
					if (foundsu) {
						rootState = SecurityInfo.ROOTED;
					} else {
						rootState = SecurityInfo.NOT_ROOTED;
					}

				} catch (Exception e) {
					rootState = -1;
					e.printStackTrace();
				}
				saveStatus(context, "rooted", rootState);
			};
		}.start();
	}

	/**
	 * commit() writes synchronously, so the value is stored by the time this returns.
	 */
	private static void saveStatus(Context context, String sn, int status) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(sn, status);
		editor.commit();
	}

	/**
	 * Counts 0 to 3 risks among USB debugging, developer mode and root; unknown or missing values
	 * are not counted.
	 */
	public static int countDebugRisks(Context context) {
		int threatCount = 0;
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		int stUSBDbg = prefs.getInt("usb_debug", SecurityInfo.UNKNOWN_STATUS);
		int stDevModel = prefs.getInt("develop_mode", SecurityInfo.UNKNOWN_STATUS);
		int stRoot = prefs.getInt("rooted", SecurityInfo.UNKNOWN_STATUS);

		if (stUSBDbg == SecurityInfo.STATE_ON)
			++threatCount;
		if (stDevModel == SecurityInfo.STATE_ON)
			++threatCount;
		if (stRoot == SecurityInfo.ROOTED)
			++threatCount;
		return threatCount;
	}

	/**
	 * A stored value above 0 adds one risk per key, so a rogue-access status of 3 adds just 1.
	 * Missing keys default to -1 and are not counted.
	 */
	public static int countNetworkRisks(Context context) {
		int threatCount = 0;
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);

		int mitmCount = prefs.getInt("mitm", SecurityInfo.UNKNOWN_STATUS);
		if (mitmCount > 0)
			++threatCount;

		int certCount = prefs.getInt("malicious_cert", SecurityInfo.UNKNOWN_STATUS);
		if (certCount > 0)
			++threatCount;

		int rogueCount = prefs.getInt("rogue_access", SecurityInfo.UNKNOWN_STATUS);
		if (rogueCount > 0)
			++threatCount;
		return threatCount;
	}

	/**
	 * Stores the Wi-Fi name under ssWifi, and the mobile name under ssMobile only when ssMobile is
	 * non-null. Either value is empty when that network is absent.
	 */
	public static void saveNetworkNames(Context context, String ssWifi, String ssMobile) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobConn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		String sMobileName = "";
		String sWifiName = "";

		if (null != mobConn && mobConn.isConnected()) {
			sMobileName = mobConn.getExtraInfo();
			// The mobile name is stripped only when it really is quoted, so a quoted "internet"
			// becomes internet.
			if (!TextUtils.isEmpty(sMobileName) && sMobileName.length() > 1
			        && sMobileName.startsWith("\"") && sMobileName.endsWith("\"")) {
				// Strip the quote marks around the name.
				sMobileName = sMobileName.substring(1, sMobileName.length() - 1);
			}						
		}

		if (null != wifiConn) {
			sWifiName = wifiConn.getExtraInfo();
			// Unlike the mobile branch, any non-empty Wi-Fi name loses its first and last
			// characters.
			if (!TextUtils.isEmpty(sWifiName)) {
				// Strip the quote marks around the name.
				sWifiName = sWifiName.substring(1, sWifiName.length() - 1);
			}
		}

		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(ssWifi, sWifiName);
		if (null != ssMobile) {
			editor.putString(ssMobile, sMobileName);
		}
		editor.commit();
	}

	public static int getMitmStatus(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		return prefs.getInt("mitm", SecurityInfo.UNKNOWN_STATUS);
	}

	/**
	 * True if either block flag was set, so a rogue-access block also counts as blocked here.
	 */
	public static boolean isMitmBlocked(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		boolean bRemotePref = prefs.getBoolean(SecurityInfo.MITM_BLOCK_NETWORK_KEY, false);
		boolean bLocalPref = prefs.getBoolean(SecurityInfo.ROGUE_ACCESS_BLOCK_KEY, false);
		return (bLocalPref||bRemotePref);
	}

	public static int getRogueAccessStatus(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		return prefs.getInt("rogue_access", SecurityInfo.UNKNOWN_STATUS);
	}

	/**
	 * Mobile data is switched off through the hidden setMobileDataEnabled method, tried first on
	 * ConnectivityManager and then on its underlying service object; Wi-Fi is switched off with
	 * setWifiEnabled(false). The flag stored under type is false only when both mobile attempts
	 * fail, and stays true when no mobile connection exists.
	 */
	public static void disableNetworks(Context context, String type) {
		boolean closeSuccess = true;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobConn = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiConn = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		//mobile network
		if (mobConn != null && mobConn.isConnected() && mobConn.isAvailable()) {
			try {
				Method setMobileDataEnabledMethod = cm.getClass().getMethod("setMobileDataEnabled", boolean.class);
				setMobileDataEnabledMethod.setAccessible(true);
				setMobileDataEnabledMethod.invoke(cm, false);
			} catch (Exception e) {
				try {
					Object connectivityService = getConnectivityService(context);
					// If getConnectivityService returned null, this throws and the catch records
					// the failure.
					Class<?> cmClass = Class.forName(connectivityService.getClass().getName());
					// Looks up the same primitive boolean parameter as used
					// above.
					Method method = cmClass.getDeclaredMethod("setMobileDataEnabled", boolean.class);
					method.setAccessible(true);
					method.invoke(connectivityService, false);
				} catch(Exception ex) {
					closeSuccess = false;
					Log.d(LOG_TAG, "no support close mobile data connect");
					ex.printStackTrace();
				}
			}
		}
		//wifi network
		if(wifiConn != null && wifiConn.isConnected() && wifiConn.isAvailable()){
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(false);
		}
		saveFlag(context, type, closeSuccess);
	}

	/**
	 * Reads the private mService field of ConnectivityManager through reflection; returns null if
	 * the class, the field or access to it fails.
	 */
	private static Object getConnectivityService(Context context) {
		Class<?> connectivityManagerClazz = null;
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  
		Object connectivityService = null;
		try {
			connectivityManagerClazz = Class.forName(connectivityManager.getClass().getName());
			Field iConnectivityField = connectivityManagerClazz.getDeclaredField("mService");
			iConnectivityField.setAccessible(true);
			connectivityService = iConnectivityField.get(connectivityManager);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return connectivityService;
	}

	/**
	 * Clears every key in the result preferences, including block flags and saved network names.
	 */
	public static void clearStatus(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
	}

	public static void saveFlag(Context context, String key, boolean value) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/**
	 * Returns the Wi-Fi name saved by RogueAcessCheck, or empty if none was saved.
	 */
	public static String getRogueAccessWifi(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		return prefs.getString("rogue_access_wifi", "");
	}
	
	public static String getIssuer(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(BaseSecurityCheck.resultPrefsName, Context.MODE_PRIVATE);
		return prefs.getString(SecurityInfo.ISSUER_KEY, "");
	}
	
}
