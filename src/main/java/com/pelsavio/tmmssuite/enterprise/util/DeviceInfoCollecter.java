/*
 * Collects a snapshot of device identity, telephony, network, security and hardware properties
 * into one static map of display keys to string values, plus separate getters for app, engine,
 * pattern and OS version strings. Both getDeviceInfo overloads set the skipSecurityStatus flag,
 * then run collectDeviceInfo, which clears and refills the shared map from platform managers and
 * DeviceInfoHelper. Each call returns that same map instance, so a result held by a caller is
 * overwritten by the next collection. Small switch helpers turn TelephonyManager codes into names.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.status.EncryptStatus;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("NewApi")
public class DeviceInfoCollecter {
	/**
	 * Tag for the Log calls in collectDeviceInfo.
	 */
	private static final String _LOGTAG = DeviceInfoCollecter.class.getSimpleName();

	/**
	 * Read by collectDeviceInfo to decide whether the five security keys are written; the
	 * one-argument getDeviceInfo resets it to false, so a skip requested by an earlier call does
	 * not carry over.
	 */
	private static boolean skipSecurityStatus = false;
	/**
	 * When true, getOsVersion returns Build.VERSION.RELEASE unfiltered; it starts false, so the
	 * numeric part is extracted.
	 */
	private static boolean rawOsVersion = false;
	/**
	 * Single map reused by every collection: it is cleared and refilled each time and both
	 * getDeviceInfo overloads return this same instance.
	 */
	private static HashMap<String, String> deviceInfo = new HashMap<String, String>();


	/**
	 * Ignores the context and returns VersionInfo.getVersion().
	 */
	public static String getVersionName(Context context) {
		return VersionInfo.getVersion();
	}

	/**
	 * Reads the engine version from the app's string resources rather than from the engine itself.
	 */
	public static String getEngineVersion(Context context) {
        return context.getString(R.string.engine_version);
    }

    /**
     * Converts the integer pattern version to its decimal text, e.g. 1234 becomes "1234".
     */
    public static String getNativePatternVersion(Context context) {
        int ver = TmmsAntiMalwareJni.getInstance().patternVersion;
        StringBuffer sbVer = new StringBuffer().append(ver);
        return sbVer.toString();
    }

    /**
     * The mars pattern version that the register request sends, digits only; empty while the
     * engine has no pattern yet (a device that enrols before its first pattern update).
     */
    public static String getMarsPatternVersion() {
        String version = MarsSdkEngineManager.getPatternVersion();
        return version == null ? "" : version.replaceAll("\\.", "");
    }

    /**
     * Returns the same value as getMarsPatternVersion: every dot is removed, so "1.234.00" becomes
     * "123400", and a null version gives "".
     */
    public static String getPatternVersionDigits() {
        // strip the dots from the pattern version
        String version = MarsSdkEngineManager.getPatternVersion();
        String dotRegex = "\\.";
        return version == null ? "" : version.replaceAll(dotRegex, "");
    }

    /**
     * Does not use the context, which is why collectDeviceInfo passes null.
     */
    public static String getOsVersion(Context context) {
        String version = null;
        if (rawOsVersion) {
            version = Build.VERSION.RELEASE;
        } else {
            String regex = "[\\d.]+";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(Build.VERSION.RELEASE);
            // find() takes the first run of digits and dots anywhere in the release string, so
            // "8.1.0" stays "8.1.0", "4.4W" gives "4.4", and a string with no digits or dots gives
            // "N/A".
            if (m.find()) {
                version = m.group(0);
            } else {
                version = "N/A";
            }
        }
        return version;
    }

	public static HashMap<String, String> getDeviceInfo(Context context) {
		skipSecurityStatus = false;
        collectDeviceInfo(context);
        return deviceInfo;
	}

	/**
	 * Lets a caller leave out the Mitm, access point, developer mode, USB debug and root keys for
	 * this collection.
	 */
	public static HashMap<String, String> getDeviceInfo(Context context,
			boolean skip_security_status)
	{
	    skipSecurityStatus = skip_security_status;
		collectDeviceInfo(context);
        return deviceInfo;
	}

	private static void collectDeviceInfo(Context context) {

		// Clearing first matters because several keys are written only conditionally (security
		// keys, Bluetooth Status, Wi-Fi AP and USB tethering); without it, values from an earlier
		// run would remain.
		deviceInfo.clear();

		final TelephonyManager teleManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		if (null == teleManager) {
			Log.e(_LOGTAG, "Cannot get the TelephonyManager.");
		}

		final WifiManager wifiManger = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if ( null == wifiManger ) {
			Log.e(_LOGTAG, "Cannot get the WifiManager.");
		}


		deviceInfo.put("Industrial Design", Build.DEVICE);
		deviceInfo.put("OS Version", DeviceInfoCollecter.getOsVersion(null));
		deviceInfo.put("Build Version", Build.DISPLAY);
		deviceInfo.put("Model", Build.MODEL);
		deviceInfo.put("Product Name", Build.PRODUCT);

		// Exactly one of "IMEI" or "MEID" is written: CDMA phones use "MEID", GSM and every other
		// type use "IMEI".
		if( teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM ){
			deviceInfo.put("IMEI", teleManager.getDeviceId());
		}else if ( teleManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA ){
			deviceInfo.put("MEID", teleManager.getDeviceId());
		}else{
			deviceInfo.put("IMEI", teleManager.getDeviceId());
		}

		deviceInfo.put("Board Name", Build.BOARD);
		deviceInfo.put("Brand", Build.BRAND);
		deviceInfo.put("Fingerprint", Build.FINGERPRINT);
		deviceInfo.put("Manufacture", Build.MANUFACTURER);

		// Below API 8 the three keys are still written with null values, so they appear on every
		// device.
		if (Build.VERSION.SDK_INT > 7) {
			deviceInfo.put("Bootloader Version", Build.BOOTLOADER);
			deviceInfo.put("Hardware Name", Build.HARDWARE);    //SDK ver. 8+ could extract HardwareName
        // API 14 and later read the radio version through Build.getRadioVersion(); older releases
        // read the Build.RADIO field.
        if (Build.VERSION.SDK_INT < 14) {
					deviceInfo.put("Radio Firmware Version", Build.RADIO);
        } else {
            deviceInfo.put("Radio Firmware Version", Build.getRadioVersion());
        }
		} else {
			deviceInfo.put("Bootloader Version", null);
			deviceInfo.put("Hardware Name", null);
			deviceInfo.put("Radio Firmware Version", null);
		}

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		WifiInfo wifiInfo = wifiManger.getConnectionInfo();
		// The SSID is reported only while Wi-Fi is connected; otherwise the key holds "".
		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {
			deviceInfo.put("Connected Wifi Name", wifiInfo.getSSID());

			// strip the surrounding quotes from the SSID and escape XML characters
			String netName = wifiInfo.getSSID();
			if (null == netName) {
				netName = "";
			} else {
				// Only one leading and one trailing quote are removed, so "\"Office\"" becomes
				// "Office".
				if (netName.charAt(0) == '\"') {
					netName = netName.substring(1);
				}
				int len = netName.length();
				if (len > 0) {
					if (netName.charAt(len - 1) == '\"') {
						netName = netName.substring(0, --len);
					}
				}
			}
			// '&' is escaped first so that the '&' in "&lt;" and "&gt;" is not escaped again.
			// Example: "A&B<1>" becomes "A&amp;B&lt;1&gt;".
			String netNameFomat = netName.replaceAll("&", "&amp;").replaceAll(
					"<", "&lt;").replaceAll(">", "&gt;");

			deviceInfo.put("Connected Wifi Name", netNameFomat);
		} else {
			deviceInfo.put("Connected Wifi Name", "");
		}

		if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected()) {

			int ip_not_parsed = wifiInfo.getIpAddress();
			int new_ip;
			if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
				new_ip = Integer.reverseBytes(ip_not_parsed);
			} else {
				new_ip = ip_not_parsed;
			}
			byte[] ipByteArr = BigInteger.valueOf(new_ip).toByteArray();

			// Kept when getByAddress throws, e.g. a value of 0 gives a one-byte array, which is
			// not a valid address length.
			String ip = "0.0.0.0";
			try {
				InetAddress inetAddr = InetAddress.getByAddress(ipByteArr);
				ip = inetAddr.getHostAddress();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}

			deviceInfo.put("Wifi IP", ip);
		} else {
			deviceInfo.put("Wifi IP", "0.0.0.0");
		}

		// Uses the mobile network's extra info as its name when connected, else "".
		NetworkInfo cellNetworkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (cellNetworkInfo != null && cellNetworkInfo.isConnected()) {
			deviceInfo.put("Cellular Network Name", cellNetworkInfo.getExtraInfo());
		} else {
			deviceInfo.put("Cellular Network Name", "");
		}

		// Because the map was cleared, a skipped run contains none of these five keys at all
		// rather than stale values.
		if (!skipSecurityStatus) {
		    deviceInfo.put("Mitm Status", String.valueOf(SecurityUtil.getMitmStatus(context)));
		    deviceInfo.put("Secure Access Point", String.valueOf(SecurityUtil.getRogueAccessStatus(context)));
		    deviceInfo.put("Developer Mode Status", String.valueOf(DeviceInfoHelper.isDevelopmentSettingsEnabled(context)));
		    deviceInfo.put("Usb Debug Status", String.valueOf(DeviceInfoHelper.getAdbStatus(context)));

			// Root detection
			deviceInfo.put("Rooted", RootDetector.getStatus().name());
		}

		// API 22 and later take the MAC from LicenseStatus.readMacAddress(); older releases read
		// it from the WifiInfo obtained above.
		if (Build.VERSION.SDK_INT >= 22) {
			String macAddress = LicenseStatus.readMacAddress();
			deviceInfo.put("Wifi MAC", macAddress);
		} else {
			deviceInfo.put("Wifi MAC", wifiInfo.getMacAddress());
		}

		deviceInfo.put("Android ID", android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));


		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The Bluetooth MAC is read only from an enabled adapter; a missing or disabled adapter
		// stores null.
		if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
			deviceInfo.put("Bluetooth MAC", bluetoothAdapter.getAddress());
		} else {
			deviceInfo.put("Bluetooth MAC", null);
		}

		deviceInfo.put("Current Carrier Network", teleManager.getNetworkOperatorName());
		deviceInfo.put("SIM Carrier Network", teleManager
				.getSimOperatorName());


		// PhoneNumber Info variable
		String strPhoneNumber = teleManager.getLine1Number();
		Log.d(_LOGTAG, "phoneNumber is: " + strPhoneNumber);

		deviceInfo.put("Phone Number", strPhoneNumber);
		deviceInfo.put("Is Roaming", "" + teleManager.isNetworkRoaming());

		// The operator code is MCC followed by MNC: the first three characters are the MCC and the
		// rest the MNC, so "310260" gives "310" and "260", and "23415" gives "234" and "15"; codes
		// shorter than five characters store null for both.
		if (teleManager.getNetworkOperator() != null && teleManager.getNetworkOperator().length() >= 5 ){
			deviceInfo.put("Current MCC", teleManager.getNetworkOperator().substring(0, 3));
			deviceInfo.put("Current MNC", teleManager.getNetworkOperator().substring(3));
		} else {
			deviceInfo.put("Current MCC", null);
			deviceInfo.put("Current MNC", null);
		}

		// Same split as above, applied to the SIM's home operator code.
		if (teleManager.getSimOperator() != null && teleManager.getSimOperator().length() >= 5) {
			deviceInfo.put("Subscriber MCC", teleManager.getSimOperator().substring(0, 3));
			deviceInfo.put("Subscriber MNC", teleManager.getSimOperator().substring(3));
		} else {
			deviceInfo.put("Subscriber MCC", null);
			deviceInfo.put("Subscriber MNC", null);
		}

		deviceInfo.put("Network Type", getNetworkTypeName(teleManager));
		deviceInfo.put("Phone Type", getPhoneTypeName(teleManager));

		/*
		 * Device serial number: Samsung devices expose it through system properties
		 */

		String phonesn;

		// On Samsung devices the serial is read by reflection from
		// android.os.SystemProperties.get(key, default), trying keys in order; other makers use
		// Build.SERIAL.
		if (Build.MANUFACTURER.toLowerCase().contains("samsung"))
		{
			phonesn = null;
			try {

				Class<?> c = Class.forName("android.os.SystemProperties");
				Method get = c.getMethod("get", String.class, String.class);
				// get is a static method, so the receiver passed to invoke is ignored.
				phonesn = (String) get.invoke(c, "ril.serialnumber", "unknown");
				// An all-zero value counts as missing: "0000000" with zeros removed has length 0,
				// so ro.serialno is tried next; sys.serialnumber is tried only if that still
				// returns "unknown".
				if (phonesn.equals("unknown") || phonesn.replace("0", "").length() == 0) {
					phonesn = (String) get.invoke(c, "ro.serialno", "unknown");
				}

				if (phonesn.equals("unknown")) {
					phonesn = (String) get.invoke(c, "sys.serialnumber", "unknown");
				}

			} catch (Exception localException) {
				// On a reflection failure the stack trace is printed and phonesn keeps whatever
				// was last assigned, which is null if the first lookup failed.
				localException.printStackTrace();
			}
		} else {
			phonesn = Build.SERIAL;
		}

		deviceInfo.put("SIM Serial Number", phonesn);

		deviceInfo.put("SIM State", getSimStateName(teleManager));


		deviceInfo.put("IMSI", teleManager.getSubscriberId());
		// Stores the message text for the current encryption status, not the raw status.
		deviceInfo.put("Encrypted", EncryptStatus.getEncryptStatusMessage(EncryptStatus.getEncryptStatus(context), context));



			// Hardware information
			deviceInfo.put("Processor", DeviceInfoHelper.getCpuInfoField());
			deviceInfo.put("Core Number", String.valueOf(DeviceInfoHelper.getCpuCoreCount()));
			deviceInfo.put("CPU Max Frequency", DeviceInfoHelper.getCpuMaxFreq());
			deviceInfo.put("Total Memory", DeviceInfoHelper.getMemTotal());
			deviceInfo.put("Internal Storage", String.valueOf(DeviceInfoHelper.getInternalStorageTotal()));
			deviceInfo.put("SDCard Storage", String.valueOf(DeviceInfoHelper.getExternalStorageTotal()));
			deviceInfo.put("Battery Level", String.valueOf(DeviceInfoHelper.getBatteryLevel(context)));
			deviceInfo.put("Data Roaming Status", String.valueOf(DeviceInfoHelper.isRoaming(context)));
			deviceInfo.put("Ringer Mode", DeviceInfoHelper.getRingerModeName(context));
			deviceInfo.put("Wifi Status", String.valueOf(wifiManger.isWifiEnabled()));
			deviceInfo.put("Mobile Data Status", String.valueOf(DeviceInfoHelper.isMobileDataActive(context)));

			// Unlike "Bluetooth MAC", these two keys are absent, not null, when the device has no
			// adapter.
			if (null != bluetoothAdapter) {
				deviceInfo.put("Bluetooth Status", String.valueOf(bluetoothAdapter.isEnabled()));
				deviceInfo.put("Bluetooth Tethering Status", String.valueOf(DeviceInfoHelper.isBluetoothTetheringOn(context)));
			}
        // On API levels below 8 this key is not written at all.
        if (Build.VERSION.SDK_INT > 7) {
				deviceInfo.put("Wifi AP Staus", String.valueOf(DeviceInfoHelper.isWifiApEnabled(context)));
        }

			deviceInfo.put("Gps Status", String.valueOf(DeviceInfoHelper.isGpsEnabled(context)));
			deviceInfo.put("Agps Status", String.valueOf(DeviceInfoHelper.isNetworkLocationEnabled(context)));

			deviceInfo.put("Vpn Status",  DeviceInfoHelper.getVpnState());

        if (Build.VERSION.SDK_INT > 7) {
				deviceInfo.put("Usb Tethering Staus", String.valueOf(DeviceInfoHelper.isUsbTethered(context)));
        }

        // Below API 8 all four traffic counters are reported as "-1" so the keys are always
        // present.
        if (Build.VERSION.SDK_INT > 7) {
				deviceInfo.put("Mobile Received Bytes", String.valueOf(TrafficStats.getMobileRxBytes()));
				deviceInfo.put("Mobile Transmitted Bytes", String.valueOf(TrafficStats.getMobileTxBytes()));
				deviceInfo.put("Total Received Bytes", String.valueOf(TrafficStats.getTotalRxBytes()));
				deviceInfo.put("Total Transmitted Bytes", String.valueOf(TrafficStats.getTotalTxBytes()));
        } else {
				deviceInfo.put("Mobile Received Bytes", String.valueOf(-1));
				deviceInfo.put("Mobile Transmitted Bytes", String.valueOf(-1));
				deviceInfo.put("Total Received Bytes", String.valueOf(-1));
				deviceInfo.put("Total Transmitted Bytes", String.valueOf(-1));
        }


			// Android KNOX integration
        if (KnoxManager.isEnabled()) {

					com.b.a.a.f sdkMgr = com.b.a.a.f.a();
					android.app.enterprise.d deviceMgr = new android.app.enterprise.d(context);
            String knoxWsSdkVer = String.valueOf(sdkMgr.b());
            String knoxDeviceKeyVer = String.valueOf(deviceMgr.a());
            String knoxDeviceSdkVer = String.valueOf(deviceMgr.b());


					deviceInfo.put("Knox Is Knox Device",String.valueOf(1));
					deviceInfo.put("Knox Container Status",(KnoxManager.isContainerValid(context)) ? "1" : "0");
					deviceInfo.put("Knox Device Key Ver", knoxDeviceKeyVer);
					deviceInfo.put("Knox Device SDK Ver",knoxDeviceSdkVer);
					deviceInfo.put("Knox Workspace SDK Ver",knoxWsSdkVer);

        } else {
					deviceInfo.put("Knox Is Knox Device",String.valueOf(0));
					deviceInfo.put("Knox Container Status",null);
					deviceInfo.put("Knox Device Key Ver", null);
					deviceInfo.put("Knox Device SDK Ver",null);
					deviceInfo.put("Knox Workspace SDK Ver",null);
        }

	}

	/**
	 * Maps the SIM state code to a label; READY is reported as "Normal", and UNKNOWN and any
	 * unlisted state both give "Unknown".
	 */
	private static String getSimStateName(TelephonyManager teleManager) {
		String simState;

		switch (teleManager.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = "Absent";
			break;
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simState = "PIN locked";
			break;
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simState = "PUK locked";
			break;
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = "Network Locked";
			break;
		case TelephonyManager.SIM_STATE_READY:
			simState = "Normal";
			break;

		case TelephonyManager.SIM_STATE_UNKNOWN:
			simState = "Unknown";
			break;
		default:
			simState = "Unknown";
			break;
		}

		return simState;
	}

	/**
	 * Only GSM and CDMA are named; every other phone type is reported as "None".
	 */
	private static String getPhoneTypeName(TelephonyManager teleManager) {
		String phoneType;
		switch (teleManager.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneType = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneType = "CDMA";
			break;
		default:
			phoneType = "None";
		}
		return phoneType;
	}

	/**
	 * EVDO_0 and EVDO_A both map to "EVDO"; any type not listed here, as well as UNKNOWN, is
	 * reported as "Unknown".
	 */
	private static String getNetworkTypeName(TelephonyManager teleManager) {
		String netType;
		switch (teleManager.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_CDMA:
			netType = "CDMA";
			break;
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			netType = "1xRTT";
			break;
		case TelephonyManager.NETWORK_TYPE_IDEN:
			netType = "iDen";
			break;
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			netType = "HSUPA";
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			netType = "HSPA";
			break;
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
			netType = "EVDO";
			break;
		case TelephonyManager.NETWORK_TYPE_EDGE:
			netType = "EDGE";
			break;
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			netType = "HSDPA";
			break;
		case TelephonyManager.NETWORK_TYPE_GPRS:
			netType = "GPRS";
			break;
		case TelephonyManager.NETWORK_TYPE_UMTS:
			netType = "UMTS";
			break;
		case TelephonyManager.NETWORK_TYPE_UNKNOWN:
		default:
			netType = "Unknown";
			break;
		}
		return netType;
	}
}
