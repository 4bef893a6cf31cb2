/*
 * Gathers a support snapshot of the device into a map from display label to string value: build
 * properties, telephony identifiers, carrier codes, network, phone and SIM state, Wi-Fi MAC,
 * Android ID and root status. Each value is read directly from Build, TelephonyManager,
 * WifiManager or Settings.Secure. Several labels are still added with a null value when their
 * source is missing or too old, so most of the key set stays the same between devices. The map is
 * built fresh on each call, and no state is kept between calls.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;

import java.util.HashMap;

@SuppressLint("NewApi")
public class DeviceInfo {

	/**
	 * The context is never read, which is why getDeviceInfo can pass null.
	 */
	public static String getOsVersion(Context pContext) {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * The context must supply a telephony service, since tm is used with no null check and a null
	 * TelephonyManager would throw a NullPointerException on its first use.
	 */
	public static HashMap<String, String> getDeviceInfo(Context ctx) {
		Log.d("DeviceInfo", "getDeviceInfo");
		HashMap<String, String> map = new HashMap<String, String>();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wm = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);

		map.put("Industrial Design", Build.DEVICE);
		map.put("OS Version", getOsVersion(null));		
		map.put("Build Version", Build.DISPLAY);
		map.put("Model", Build.MODEL);
		map.put("Product Name", Build.PRODUCT);
		
		// IMEI for GSM, MEID for CDMA
		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
			map.put("IMEI", tm.getDeviceId());
		} else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
			map.put("MEID", tm.getDeviceId());
		}
		
		map.put("Board Name", Build.BOARD);
		map.put("Brand", Build.BRAND);
		map.put("Fingerprint", Build.FINGERPRINT);
		map.put("Manufacture", Build.MANUFACTURER);
		
		// Versions above 7 are API 8 and up, where the BOOTLOADER, HARDWARE and RADIO fields
		// exist. Older versions keep the same three keys with null values.
		if (Build.VERSION.SDK_INT > 7) {
			map.put("Bootloader Version", Build.BOOTLOADER);
			map.put("Hardware Name", Build.HARDWARE);
			map.put("Radio Firmware Version", Build.RADIO);
		} else {
			map.put("Bootloader Version", null);
			map.put("Hardware Name", null);
			map.put("Radio Firmware Version", null);
		}

		// A Wi-Fi MAC is stored from LicenseStatus.readMacAddress() on API 22 and up, or when
		// there is no WifiInfo. Below API 22 it comes from WifiInfo. With no WifiManager at all,
		// null is stored.
		if (wm != null) {
			WifiInfo wi = wm.getConnectionInfo();
			if (wi != null) {
				if (Build.VERSION.SDK_INT >= 22) {
					map.put("Wifi MAC", LicenseStatus.readMacAddress());
				} else {
					map.put("Wifi MAC", wi.getMacAddress());
				}
			} else {
				map.put("Wifi MAC", LicenseStatus.readMacAddress());
			}
		} else {
			LicenseStatus.readMacAddress();
			map.put("Wifi MAC", null);
		}

		map.put("Android ID", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
		//network
		map.put("Current Carrier Network", tm.getNetworkOperatorName());
		map.put("SIM Carrier Network", tm.getSimOperatorName());
		map.put("Is Roaming", ""+tm.isNetworkRoaming());
		
		// The operator string begins with the three-digit MCC, and the MNC is the rest. For
		// example, "310260" gives MCC "310" and MNC "260", and "23415" gives "234" and "15". A
		// null string or one shorter than five characters stores null for both.
		if (tm.getNetworkOperator() != null && tm.getNetworkOperator().length() >= 5) {
			map.put("Current MCC", tm.getNetworkOperator().substring(0, 3));
			map.put("Current MNC", tm.getNetworkOperator().substring(3));
		} else {
			map.put("Current MCC", null);
			map.put("Current MNC", null);
		}
		
		if (tm.getSimOperator() != null && tm.getSimOperator().length() >= 5) {
			map.put("Subscriber MCC", tm.getSimOperator().substring(0, 3));
			map.put("Subscriber MNC", tm.getSimOperator().substring(3));
		} else {
			map.put("Subscriber MCC", null);
			map.put("Subscriber MNC", null);
		}
		
		// Codes without a case here, such as LTE, stay "Unknown", and both EVDO_0 and EVDO_A map
		// to "EVDO".
		String networkType = "Unknown";
		switch (tm.getNetworkType()) {
		case TelephonyManager.NETWORK_TYPE_1xRTT:
			networkType = "1xRTT";
			break;
			
		case TelephonyManager.NETWORK_TYPE_CDMA:
			networkType = "CDMA";
			break;
			
		case TelephonyManager.NETWORK_TYPE_EDGE:
			networkType = "EDGE";
			break;
			
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
			networkType = "EVDO";
			break;
			
		case TelephonyManager.NETWORK_TYPE_GPRS:
			networkType = "GPRS";
			break;
			
		case TelephonyManager.NETWORK_TYPE_HSDPA:
			networkType = "HSDPA";
			
			break;
		case TelephonyManager.NETWORK_TYPE_HSPA:
			networkType = "HSPA";
			break;
			
		case TelephonyManager.NETWORK_TYPE_HSUPA:
			networkType = "HSUPA";
			break;
			
		case TelephonyManager.NETWORK_TYPE_IDEN:
			networkType = "iDen";
			break;
			
		case TelephonyManager.NETWORK_TYPE_UMTS:
			networkType = "UMTS";
			break;
		}
		map.put("Network Type", networkType);
		
		// Any phone type other than CDMA or GSM is reported as "None".
		String phoneType = "None";
		switch (tm.getPhoneType()) {
		case TelephonyManager.PHONE_TYPE_CDMA:
			phoneType = "CDMA";
			break;
			
		case TelephonyManager.PHONE_TYPE_GSM:
			phoneType = "GSM";
			break;
		}
		map.put("Phone Type", phoneType);
		map.put("SIM Serial Number", tm.getSimSerialNumber());
		
		// SIM states without a case here keep the "Unknown" label.
		String simState = "Unknown";
		switch (tm.getSimState()) {
		case TelephonyManager.SIM_STATE_ABSENT:
			simState = "Absent";
			break;
			
		case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
			simState = "Network Locked";
			break;
			
		case TelephonyManager.SIM_STATE_PIN_REQUIRED:
			simState = "PIN locked";
			break;
			
		case TelephonyManager.SIM_STATE_PUK_REQUIRED:
			simState = "PUK locked";
			break;
			
		case TelephonyManager.SIM_STATE_READY:
			simState = "Normal";
			break;
		}
		
		map.put("SIM State", simState);
		map.put("IMSI", tm.getSubscriberId());

		// Rooted status
		
		map.put("Rooted", RootDetector.detectRootStatus().name());

		return map;
	}
}
