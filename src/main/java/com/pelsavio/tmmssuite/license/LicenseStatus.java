/*
 * Decides whether the license has expired and keeps the data behind that decision through one
 * shared LicenseControl. isLicenseExpired checks, in order, the skip flag, the policy AC switch
 * and the default mode (a registration flag for mode 2, a network expiry date for mode 1).
 * Otherwise it checks either a 30-day trial counted from the stored install date or the AC expiry
 * date. The install date is mirrored to external storage, so initInstallTime can restore it, while
 * reinitLicense restarts the trial when stored dates are unusable. A 15-character device
 * identifier is also derived and cached.
 */
package com.pelsavio.tmmssuite.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.antimalware.ui.ScanNotifier;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.service.PhoneRecordNotifier;
import com.pelsavio.tmmssuite.antispam.service.SmsRecordNotifier;
import com.pelsavio.tmmssuite.util.Encryption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LicenseStatus {
    private static final String LOG_TAG = LogTagUtil.getLogTag(LicenseStatus.class);

    /**
     * Single shared instance, so its storage flags and checkAcFilePath are shared by every static
     * method here.
     */
    static LicenseControl licenseControl = new LicenseControl();

    public static String trialState = null;
    public static String acValue = null;
    /**
     * Set by isLicenseExpired to the trial days remaining; keeps its previous value when the trial
     * is expired or another branch is taken.
     */
    private static long trialDaysLeft = 0;
    private static android.content.SharedPreferences mNetworkPref = null;

    /**
     * When true, isLicenseExpired bypasses every check and reports not expired.
     */
    public static boolean skipExpiryCheck = false;

    /**
     * Any stored state other than "TRUE" or "FALSE", such as the "N/A" default on first run, sets
     * up the install time and counts as trial enabled.
     */
    public static boolean isTrialEnabled(Context context) {
        trialState = licenseControl.getTrialState(context);
        if (trialState.equals("TRUE")) {
            Log.d(LicenseStatus.LOG_TAG, "trialState true");
            return true;
        } else if (trialState.equals("FALSE")) {
            Log.d(LicenseStatus.LOG_TAG, "trialState false");
            return false;
        } else {
            Log.d(LicenseStatus.LOG_TAG, "trialState N/A");
            initInstallTime(context);
            return true;
        }
    }

    /**
     * Marks the trial as on, then prefers the install time found in the external backup, so
     * clearing only the private preferences does not restart the trial. Returns the install time
     * in use, in yyyy.MM.dd form.
     */
    public static String initInstallTime(Context context) {
        Log.d(LicenseStatus.LOG_TAG, "getSdcardFileInstallTime");
        licenseControl.saveTrialState(context, "TRUE");
        String installTime = licenseControl.readInstallTime();
        if (null == installTime) {
            Date currentDate = new Date();
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
            installTime = df.format(currentDate);
            licenseControl.saveInstallTime(context,installTime);
            // The copy runs after the new install time is committed, so the backup contains it.
            licenseControl.copyFileToSdcard();
            Log.d(LicenseStatus.LOG_TAG, "CopyFileToSdcard");
        } else {
            licenseControl.saveInstallTime(context, installTime);
            Log.d(LicenseStatus.LOG_TAG, "sync time from sdcard to internal");
        }
        return installTime;
    }

    public static void saveMacAddress(Context context, String value) {

        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("KEY_MAC_ADDRESS", value);
        prefsEditor.commit();
    }
    public static void saveImeiValue(Context context, String value) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("KEY_IMEI_VALUE", value);
        prefsEditor.commit();
    }

    /**
     * Runs cat on the wlan0 address and, only if that process cannot be started, on elan0. "N/A"
     * is returned when neither process starts.
     */
    public static String readMacAddress() {
        /**
         * use file to get mac
         */

        InputStream reader = null;
        String cmd = "/system/bin/cat";
        String path;
        StringBuilder str = new StringBuilder();
        String usbStr = "";
        path = "/sys/class/net/wlan0/address";
        Process process = null;

        try {
            String[] args = { cmd, path };
            ProcessBuilder builder = new ProcessBuilder(args);
            process = builder.start();

            reader = process.getInputStream();
            byte[] buff = new byte[24];

            while (reader.read(buff) != -1) {
                // For an address line read in one call, the trim at the end removes the newline
                // and the unused zero bytes of the buffer.
                str.append(new String(buff));
            }
            usbStr = str.toString();

        } catch (IOException ex) {
            ex.printStackTrace();
            if(usbStr.equalsIgnoreCase(""))
                usbStr = "N/A";
            try {
                path = "/sys/class/net/elan0/address";
                String[] args = { cmd, path };
                ProcessBuilder builder = new ProcessBuilder(args);
                process = builder.start();

                reader = process.getInputStream();
                byte[] buff = new byte[24];

                while (reader.read(buff) != -1) {
                    str.append(new String(buff));
                }

                usbStr = str.toString();

            } catch (IOException e) {
            }
        } finally {

            // Closes whichever reader and process were created last.
            try { // close source stream
                if (reader != null)
                    reader.close();

                if (process != null)
                    process.destroy();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        return usbStr.trim();
    }

    /**
     * Returns the cached identifier when one exists. Otherwise it takes the telephony device ID,
     * falls back to a value built from the MAC address and then to the Android ID, normalises it
     * to 15 characters and caches it. The MAC is saved on each call, even when the cached value is
     * returned.
     */
    public static String getImei(Context context) {
        String checkedDeviceID = null;
        String readTempIME = null;
        String androidID = "";

        readTempIME = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).getString("KEY_IMEI_VALUE", "N/A");

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String mac = (null==wifiInfo ? null : wifiInfo.getMacAddress());

        // From API 22 on, the MAC read from sysfs replaces the one from WifiInfo.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mac = readMacAddress();
        }

        // The Android ID is read on API 24 and later or when no MAC is known; it is used only if
        // the device ID is null and the MAC is empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N || mac == null || mac.isEmpty()) {
            androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        saveMacAddress(context, mac);

        if (readTempIME.equals("N/A")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = tm.getDeviceId();
            readTempIME = deviceId;
            Log.d(LOG_TAG, "Device Id(IMEI) : " + deviceId);

            if (deviceId == null) {
                Log.w(LOG_TAG, "getDeviceID is NULL");

                String asseblIme = null;
                if (mac != null && !mac.isEmpty()) {
                    asseblIme = assembleImei(mac);

                    readTempIME = asseblIme;

                    saveImeiValue(context, readTempIME); // update IME value only
                } else {
                    // no MAC address available, use the Android ID instead
                    if(androidID != null ) {
                        readTempIME = checkImei(androidID);
                        saveImeiValue(context, readTempIME); // update IME value only
                    }
                }
            } else {
                readTempIME = checkImei(deviceId);
                saveImeiValue(context, readTempIME); // update IME value only
            }
        }

        checkedDeviceID = readTempIME;
        return checkedDeviceID;
    }

    /**
     * Reverses the order of the MAC groups, appends "000", and pads or cuts the result to 15
     * characters. For "02:00:00:00:00:00" the reversed groups give "000000000002"; adding "000"
     * gives "000000000002000", which is 15 long and returned as is. Returns null for an empty MAC
     * or one with neither ':' nor '.'.
     */
    private static String assembleImei(String mac) {
        String asseblIme=null;
        if (mac == null || mac.length() == 0) {
            return asseblIme;
        } else {
            String[] array = null;
            if (mac.contains(":"))
                array = mac.split(":");
            else if (mac.contains("."))
                array = mac.split("\\.");

            if (array != null) {
                asseblIme = "";
                for (int i = 0; i < array.length; i++) {
                    asseblIme = array[i] + asseblIme;
                }
                asseblIme = asseblIme.trim();
                asseblIme = asseblIme + "000";

                StringBuffer imeiStr = new StringBuffer();
                // Shorter results get letters g-z zeroed and leading zeros up to 15; exactly 15
                // characters are kept without replacement.
                if (asseblIme.length() < 15) {
                    for (int i = 0; i < 15 - asseblIme.length(); i++) {
                        imeiStr.append('0');
                    }

                    asseblIme = replaceAlphaWithZero(asseblIme);
                    asseblIme = imeiStr.toString()+asseblIme;
                } else if (asseblIme.length() >= 16) {
                    asseblIme = replaceAlphaWithZero(asseblIme);

                    asseblIme = asseblIme.substring(0, 15);
                }

                Log.d(LOG_TAG, "asseble imei : " + asseblIme);
            }
        }


        return asseblIme;
    }
    /**
     * Shorter values get leading zeros, 16 or more are cut to their first 15, and letters g-z
     * become '0' in both of those branches. Exactly 15 characters pass unchanged; null or empty
     * gives null. For example, "abc123" gets 9 zeros and becomes "000000000abc123".
     */
    public static String checkImei(String imei) {
        String checkedDeviceID = null;

        StringBuffer imeiStr = new StringBuffer();
        if (imei == null || imei.length() == 0) {
            checkedDeviceID = null;
        } else {
                if(imei.length() < 15){
                    for ( int i = 0 ;i < 15-imei.length() ; i++ ) {
                        imeiStr.append('0');
                    }
                    Log.d(LOG_TAG, "imei = " + imei + " imeiStr = " + imeiStr);
                    imei = replaceAlphaWithZero(imei);
                    checkedDeviceID = imeiStr.toString()+imei;

                }else if(imei.length() >=16){

                    Log.d(LOG_TAG, "imei = " + imei);
                    imei = replaceAlphaWithZero(imei);
                    checkedDeviceID=imei.substring(0,15);

                }else {
                    checkedDeviceID = imei;
                }
        }

        Log.d(LOG_TAG, "checkedDeviceID = " + checkedDeviceID);
        return checkedDeviceID;

    }

    /**
     * Hex digits a-f are kept. Only letters beyond f become '0', and the length never changes,
     * which the callers' padding counts rely on.
     */
    private static String replaceAlphaWithZero(String inputStr) {
        String newImei = inputStr;
        newImei = newImei.replaceAll("[g-z]","0");
        newImei = newImei.replaceAll("[G-Z]","0");

        Log.d(LOG_TAG, "newImei = " + newImei);

        return newImei;
    }

    /**
     * Stores the AC value, refreshes the external backup, then turns the trial off so
     * isLicenseExpired takes the AC branch; the backup is taken before the trial flag is written.
     */
    public static void enableAc(Context context, String acValue)
    {
        Log.d(LOG_TAG, "Do enableAC");
        licenseControl.saveAcValue(context, acValue);
        licenseControl.copyFileToSdcard();
        licenseControl.saveTrialState(context, "FALSE");
    }

    public static void enableTrial(Context context) {
        licenseControl.saveTrialState(context, "TRUE");
    }

    public static void saveLastUpdateTime(Context context, String value) {
        final SharedPreferences.Editor prefsEditor = context.getSharedPreferences("LICENSE_SHARED", Context.MODE_PRIVATE).edit();
        prefsEditor.putString("KEY_LAST_UPDATE_TIME", value);
        prefsEditor.commit();
    }
    /**
     * Overwrites the install time with today, turns the trial on and refreshes the backup, so a
     * later initInstallTime restores this new date rather than the old one.
     */
    private static void reinitLicense(Context context) {

        Date currentDate = new Date();
        SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");
        String newDate = df.format(currentDate);
        licenseControl.saveInstallTime(context, newDate);

        licenseControl.saveTrialState(context, "TRUE");
        licenseControl.copyFileToSdcard();
    }

    /**
     * Reads the encrypted EXPIREDATE from NETWORK_PREF; a null or empty decrypted value counts as
     * expired.
     */
    public static boolean isNetworkLicenseExpired(Context context) {
        boolean isClodLicenseExpired = false;
        mNetworkPref = context.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        String expireDate = Encryption.decryptString("com.trend.tmms", mNetworkPref.getString("EXPIREDATE", ""));
        if(expireDate == null || expireDate.length() == 0){
               isClodLicenseExpired = true;
        }else{
                Date today = new Date();
                String timezone = "GMT";
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(timezone),
                        Locale.US);
                // The value is read as seconds since the epoch; appending "000" makes
                // milliseconds, so "1700000000" becomes 1700000000000.
                Long miniSeconds =  Long.valueOf(expireDate + "000");
                calendar.setTimeInMillis(miniSeconds);

                Date expiredDate = calendar.getTime();

                long diff = expiredDate.getTime() - today.getTime();
                long timeLeft = diff / (1000 * 60 * 60 * 24);

                // A negative difference maps straight to -1, because integer division would turn a
                // gap of less than one day into 0 and hide the expiry.
                int days = (diff < 0) ? -1 : Integer.valueOf(Long.toString(timeLeft));
                if (days < 0) {
                    isClodLicenseExpired = true;
                }
        }
        return isClodLicenseExpired;
    }

	/**
	 * Cancels notifications rather than starting anything. In fallback modes 1 and 3 it cancels
	 * the manual scan, update and scan notifications, and in every mode it cancels the unread call
	 * and SMS notifications.
	 */
	public static void startProtectionServices(Context context) {

	    if (AppConfig.getFallbackMode() == 1 || AppConfig.getFallbackMode() == 3) {
			ManualScanNotification.cancelNotifications(context);
			UpdateNotifier.cancelUpdateNotification(context);
			ScanNotifier.cancelScanNotification(context);
		}
        PhoneRecordNotifier.cancelUnreadCallNotification(context);
		SmsRecordNotifier.cancelUnreadSmsNotification(context);
	}

	/** The user was told that the licence expired: the notices of the protection it stopped go. */
	public static void handleLicenseExpired(Context context) {
		startProtectionServices(context);
	}

	public static void onLicenseExpired(Context context) {
		handleLicenseExpired(context);
	}

	/**
	 * Check if the AC status in the policy preferences is turned off.
	 *
	 * @return True if disabled, false otherwise.
	 */
	public static boolean isAcDisabled(final Context context) {

		// AC_Status defaults to true, so the AC counts as disabled only when the policy stores
		// false.
		SharedPreferences prefs = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
		return !prefs.getBoolean("AC_Status", true);
	}

    public static boolean isLicenseExpired(Context context) {
        boolean isExpired = false;

        if(!skipExpiryCheck) {
            SimpleDateFormat df = new SimpleDateFormat("yyyy.MM.dd");

		    if (isAcDisabled(context)) {
			    isExpired = true;
				return isExpired;
			}

            // Boolean.valueOf accepts "true" in any case; any other string, including the "false"
            // default, means expired.
            if (AppConfig.getDefaultMode() == 2) {
                //if enterprise is not register?
                android.content.SharedPreferences enterprisePref = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);

                String register_ok = enterprisePref.getString("REGISTER_STATE", "false");

                if(Boolean.valueOf(register_ok)){
                    isExpired = false;
                } else {
                    isExpired = true;
                }
                return isExpired;
            }


            if (AppConfig.getDefaultMode() == 1) {
                // if network is not registered.
                isExpired = isNetworkLicenseExpired(context);
                return isExpired;
            }

            Date currentDate = new Date();
            // isTrialEnabled runs first because on a first run it writes the install time that
            // getInstallTime reads next.
            if (isTrialEnabled(context)) {
                Log.d(LOG_TAG, "isExpired trial");
                String installTime = licenseControl.getInstallTime(context);
                Log.d(LOG_TAG, "installTime = " + installTime);
                // Parsing with a ParsePosition returns null instead of throwing when the text does
                // not match yyyy.MM.dd.
                Date installDate = (null == installTime) ? null : df.parse(installTime, new ParsePosition(0));

                if (null == installDate) {
                    Log.e(LOG_TAG, "installDate is null, we will re-intialize TMMS License Information");
                    reinitLicense(context);
                    return isExpired;
                }

                long diff = currentDate.getTime() - installDate.getTime();
                // A current time at or before the install time restarts the trial from today, and
                // the result stays not expired.
                if (diff <= 0) {
                    Log.e(LOG_TAG, "currentDate is later than installDate, we will re-intialize TMMS License Information");
                    reinitLicense(context);
                } else {
                    // Whole days rounded down: 10 days and 5 hours gives 10, leaving trialDaysLeft
                    // at 20. The trial expires once 30 full days have passed.
                    long days = diff / 1000 / 60 / 60 / 24;

                    if (days >= 30) {
                        isExpired = true;
                        Log.d(LOG_TAG, "Trial is already expired.");
                    } else {
                        Log.d(LOG_TAG, "Trial is not expired.");
                        trialDaysLeft = 30 - days;
                    }
                }
            } else {
                Log.d(LOG_TAG, "isExpired AC");
                String expiredate = AppConfig.getLicenseInfo().getExpireDate(context);
                // A null or empty AC expiry date returns not expired without changing any state.
                if ((null == expiredate) || (expiredate.length() == 0)) {
                    Log.d(LOG_TAG, "AC is invalid");
                    return isExpired;
                }

                Date expireddatez = df.parse(expiredate, new ParsePosition(0));

                // An expiry date that does not parse falls back to a fresh trial through
                // reinitLicense.
                if (null == expireddatez) {
                    Log.d(LOG_TAG, "The expired date in AC is invalid");
                    reinitLicense(context);
                } else {
                    // The parsed date is the start of that day in the default time zone, so the AC
                    // counts as expired from the beginning of its expiry day.
                    if (currentDate.before(expireddatez)) {
                        Log.d(LOG_TAG, "AC is NOT EXPIRE");
                    } else {
                        Log.d(LOG_TAG, "AC is EXPIRE");
                        isExpired = true;
                    }
                }
            }
        }
        return isExpired;
    }
}
