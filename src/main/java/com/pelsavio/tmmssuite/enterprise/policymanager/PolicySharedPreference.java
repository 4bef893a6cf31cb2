/*
 * Stores and reads device-management policy state in Android SharedPreferences: mostly in the
 * private file POLICY_SHARED, with inventory and last-sync values in TMMS_ENT_SETTINGS and
 * schedule-scan values in share_preference. Most members are static getter and setter pairs over a
 * single key, and each setter commits synchronously. The parse methods read an INI stream through
 * IniParser. They copy recognised values into preferences and into a returned policy object, and
 * several also push values into other components: PcSettings, ScanSettings, AppPushDatabase, the
 * lock screen and the registration store. Each parse saves a sync sequence number that a matching
 * getter exposes, and hasPolicyChanged compares a global INI against what saveGlobalPolicy last
 * stored.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenActivity;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.enterprise.util.IniParser;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * All members are static and the class keeps no fields besides the log tag, so the preference
 * files are the only state shared between calls. A value written by one method is visible to every
 * other method that names the same file and key.
 */
public class PolicySharedPreference {
    private static final String TAG = "PolicySharedPreference";

    /**
     * Reads BLUETOOTH_LOCK_STATUS, which is false until something writes it. This key is separate
     * from BLUETOOTH_LOCK, which parseIndividualPolicy fills from the feature lock bit mask, so
     * the two can disagree.
     */
    public static boolean getBluetoothLockStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("BLUETOOTH_LOCK_STATUS",
                false);
    }

    /**
     * commit() writes to disk on the calling thread before returning. Calling this or any other
     * setter here from the UI thread blocks that thread for the write.
     */
    public static void setBluetoothLockStatus(Context context,
            boolean bluetoothLockStatus) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BLUETOOTH_LOCK_STATUS", bluetoothLockStatus);
        editor.commit();
    }

    /**
     * Both values go into one editor and one commit, so a reader never sees a new path paired with
     * an old version.
     */
    public static void saveUpdateInfo(Context context,String updateProductPath, String versionNum) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("updateProductPath", updateProductPath);
        editor.putString("versionNum", versionNum);
        editor.commit();
    }

    /**
     * Returns {path, version}, or null when no path is stored. The path alone decides: a stored
     * version without a path still gives null, and a path without a version gives an array whose
     * second slot is null.
     */
    public static String[] getUpdateInfo(Context context){
        String[] stringArray = new String[2];
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",Context.MODE_PRIVATE);
        stringArray[0] = preferences.getString("updateProductPath", null);
        stringArray[1] = preferences.getString("versionNum", null);
        if(stringArray[0] != null){
            return stringArray;
        }
        else{
            return null;
        }
    }

    public static void setDeviceAdminDialogExist(Context context, boolean isDeviceAdminDialogExist){
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("device_admin_dialog_exist", isDeviceAdminDialogExist);
        editor.commit();
    }

    /**
     * Unlike most boolean keys here, this one defaults to true, so a device that never stored the
     * value reads true. setPowerSavingDataEnabled writes the same MOBILE_DATA_LOCK_STATUS key.
     */
    public static boolean getMobileDataLockStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("MOBILE_DATA_LOCK_STATUS",
                true);
    }

    public static void setMobileDataLockStatus(Context context,
            boolean mobileDataLockStatus) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("MOBILE_DATA_LOCK_STATUS", mobileDataLockStatus);
        editor.commit();
    }

    /**
     * Also defaults to true when never written. setPowerSavingWifiEnabled writes the same
     * WIFI_LOCK_STATUS key, so the two writers overwrite each other.
     */
    public static boolean getWifiLockStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("WIFI_LOCK_STATUS", true);
    }

    public static void setWifiLockStatus(Context context, boolean wifiLockStatus) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("WIFI_LOCK_STATUS", wifiLockStatus);
        editor.commit();
    }

    /**
     * Writes TETHERING_LOCK_STATUS. This is a different key from TETHERING_LOCK, which
     * parseIndividualPolicy sets from bit 0x1000 and getTetheringLock reads.
     */
    public static void setTetheringLockStatus(Context context,
            boolean tetheringLockStatus) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("TETHERING_LOCK_STATUS", tetheringLockStatus);
        editor.commit();
    }

    /**
     * Writes DEBUG_MODE_LOCK_STATUS. This is distinct from DEBUG_MODE_LOCK, which bit 0x2000 of
     * Feature_Lock_Option controls.
     */
    public static void setDebugModeLockStatus(Context context,
            boolean debugModeLockStatus) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("DEBUG_MODE_LOCK_STATUS", debugModeLockStatus);
        editor.commit();
    }

    /**
     * The three tethering status keys (Bluetooth, Wi-Fi AP, USB) each default to false, and each
     * is written only by its own setter in this class.
     */
    public static boolean getBluetoothTetheringStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getBoolean("BLUETOOTH_TETHERING_STATUS", false);
    }

    public static void setBluetoothTetheringStatus(Context context, boolean status) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("BLUETOOTH_TETHERING_STATUS", status);
        editor.commit();
    }

    public static boolean getWifiApStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getBoolean("WIFI_AP_STATUS", false);
    }

     public static void setWifiApStatus(Context context, boolean status) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("WIFI_AP_STATUS", status);
        editor.commit();
    }

    public static boolean getUsbTetheringStatus(Context context) {
        return context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getBoolean("USB_TETHERING_STATUS", false);
    }

     public static void setUsbTetheringStatus(Context context, boolean status) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("USB_TETHERING_STATUS", status);
        editor.commit();
    }

    /**
     * Reads BLUETOOTH_LOCK, false when absent. The key is written by setBluetoothLock and by
     * parseIndividualPolicy from bit 0x01 of Feature_Lock_Option, and that parse removes it when
     * the INI has no feature lock option.
     */
    public static boolean getBluetoothLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("BLUETOOTH_LOCK", false);
    }

    public static void setBluetoothLock(Context context,
            boolean bluetoothLockOnOff) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("BLUETOOTH_LOCK", bluetoothLockOnOff);
        editor.commit();

    }

    /**
     * CAMERA_LOCK follows bit 0x40 of Feature_Lock_Option in parseIndividualPolicy and is removed
     * when that option is absent, which makes this return false.
     */
    public static boolean getCameraLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("CAMERA_LOCK", false);
    }

    public static void setCameraLock(Context context,
            boolean cameraLockOnOff) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("CAMERA_LOCK", cameraLockOnOff);
        editor.commit();
    }

    /**
     * MOBILE_DATA_LOCK has two writers: setInternetMobileLocked (through setInternetLocked) and
     * bit 0x800 in parseIndividualPolicy. Whichever runs last wins.
     */
    public static boolean getMobileDataLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("MOBILE_DATA_LOCK", false);
    }

    /**
     * WIFI_LOCK is written by setWifiLocked, by setInternetWifiLocked and by bit 0x08 in
     * parseIndividualPolicy. Unlike the Bluetooth, camera, SD card and mobile data keys, a policy
     * without Feature_Lock_Option does not remove it.
     */
    public static boolean getWifiLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("WIFI_LOCK", false);
    }

    public static void setWifiLocked(Context context, boolean wifiLock) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("WIFI_LOCK", wifiLock);
        editor.commit();
    }

    /**
     * The internet locks are the Wi-Fi and mobile data locks: a locked path is switched off while
     * the feature lock is on.
     */
    public static void setInternetLocked(Context context, boolean internetLock) {
        // Wi-Fi is written and committed first, then mobile data in a second, separate commit, so
        // the two keys are not updated atomically.
        setInternetWifiLocked(context, internetLock);
        setInternetMobileLocked(context, internetLock);
    }

    public static void setInternetWifiLocked(Context context, boolean internetLock) {
        setWifiLocked(context, internetLock);
    }

    public static void setInternetMobileLocked(Context context, boolean internetLock) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("MOBILE_DATA_LOCK", internetLock);
        editor.commit();
    }

    /**
     * TETHERING_LOCK follows bit 0x1000 of Feature_Lock_Option. A policy without that option
     * leaves the previously stored value in place.
     */
    public static boolean getTetheringLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("TETHERING_LOCK", false);
    }

    /**
     * Writes TETHERING_LOCK, the same key that parseIndividualPolicy sets from bit 0x1000.
     */
    public static void setTetheringLock(Context context,boolean debugModeLock) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("TETHERING_LOCK", debugModeLock);
        editor.commit();
    }

    /**
     * DEBUG_MODE_LOCK follows bit 0x2000 of Feature_Lock_Option and, like the tethering key,
     * survives a policy that omits the option.
     */
    public static boolean getDebugModeLock(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("DEBUG_MODE_LOCK", false);
    }

    public static void setDebugModeLock(Context context,boolean debugModeLock) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("DEBUG_MODE_LOCK", debugModeLock);
        editor.commit();

    }

    /**
     * Returns the FeatureSequenceNumber last saved by parseIndividualPolicy, as stored text, or
     * "0" before any individual policy carried one.
     */
    public static String getFeatureLockSyncFlag(Context context) {

        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("FEATURELOCK_SYNC_FLAG", "0");

    }


    /**
     * PASSWORD_SETTING is true after parsePasswordPolicy sees any Enable_Encryption value other
     * than "0". It is removed, and so reads false, when that key is missing from the INI.
     */
    public static boolean isPasswordSetting(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("PASSWORD_SETTING", false);

    }

    public static void setPasswordSetting(Context context, boolean isSet)
    {
        SharedPreferences preferences = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PASSWORD_SETTING", isSet);
        editor.commit();

    }

    /**
     * Returns the SequenceNumber from the last password INI that carried one, or "0" if none has.
     */
    public static String getPasswordSyncFlag(Context context) {

        return context.getSharedPreferences("POLICY_SHARED",Context.MODE_PRIVATE).getString("PASSWORD_SYNC_FLAG", "0");

    }

    /**
     * parseIndividualPolicy removes FEATURELOCKER_SWITCH when Wifi_feature_lock is missing or
     * empty, which resets the getter to its default.
     */
    public static void setFeatureLockerSwitch(Context context, boolean featureLockerSwitch) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences2.edit();
        editor.putBoolean("FEATURELOCKER_SWITCH", featureLockerSwitch);
        editor.commit();
    }

    /**
     * Defaults to true, so once the key is removed the switch reads as on again.
     */
    public static boolean getFeatureLockerSwitch(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("FEATURELOCKER_SWITCH", true);
    }
    /**
     * FEATURELOCKER_SWITCH_FLAG is also written by setPowerSavingEnabled and by
     * parseIndividualPolicy, which sets it from the first character of Wifi_feature_lock.
     */
    public static void setFeatureLockerSwitchFlag(Context context, boolean enableProtect) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("FEATURELOCKER_SWITCH_FLAG", enableProtect);
        editor.commit();
    }

    /**
     * Defaults to false, the opposite of getFeatureLockerSwitch, so a removed flag and a removed
     * switch read differently.
     */
    public static boolean getFeatureLockerSwitchFlag(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("FEATURELOCKER_SWITCH_FLAG", false);
    }

    /**
     * Power saving is the Wi-Fi zone check that the switch flag starts. Its Wi-Fi and data
     * settings are the states that are restored when the zone's feature lock is lifted.
     */
    public static void setPowerSavingEnabled(Context context, boolean enabled) {
        setFeatureLockerSwitchFlag(context, enabled);
    }

    /**
     * Delegates to setWifiLockStatus, so this and any direct caller of that method share
     * WIFI_LOCK_STATUS.
     */
    public static void setPowerSavingWifiEnabled(Context context, boolean enabled) {
        setWifiLockStatus(context, enabled);
    }

    /**
     * Delegates to setMobileDataLockStatus and shares the MOBILE_DATA_LOCK_STATUS key with it.
     */
    public static void setPowerSavingDataEnabled(Context context, boolean enabled) {
        setMobileDataLockStatus(context, enabled);
    }

    /**
     * parseIndividualPolicy compares the stored AP name with the incoming one before calling this,
     * so the order matters: reading after this write would never report a change.
     */
    public static void setFeatureLockerSwitchAp(Context context, String ap){
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("FEATURELOCKER_SWITCH_AP", ap);
        editor.commit();
    }

    /**
     * SDCARD_LOCK follows bit 0x100 of Feature_Lock_Option and is removed when that option is
     * absent.
     */
    public static boolean isSdcardLock(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("SDCARD_LOCK", false);

    }

    public static void setSdcardLock(Context context, boolean isSet)
    {
        SharedPreferences preferences = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("SDCARD_LOCK", isSet);
        editor.commit();

    }

    /**
     * Returns null when no AP name has been saved or it was removed. A first AP name from a policy
     * therefore always counts as changed, since a non-null name never equals null.
     */
    public static String getFeatureLockerSwitchAp(Context context){
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("FEATURELOCKER_SWITCH_AP", null);
    }

    /**
     * True only after saveUninstallPolicy saw exactly "1"; any other value stores false. A missing
     * key removes the entry, which also reads false.
     */
    public static boolean isUninstallProtectionEnabled(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("Enable_Uninstall_Protection", false);
    }

    /**
     * Returns the password text exactly as the INI gave it, or null once saveUninstallPolicy or
     * clearUninstallProtection has removed it.
     */
    public static String getUninstallPassword(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("Uninstall_Password", null);
    }

    /**
     * Stores certificate_installed in POLICY_SHARED, so clearPolicy wipes it along with every
     * other key in that file.
     */
    public static void setCertificateInstalled(Context context, boolean isInstalled) {
        SharedPreferences preferences = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("certificate_installed", isInstalled);
        editor.commit();
    }

    /**
     * Returns null only for a null stream. An IOException from IniParser is logged and the config
     * built so far is returned (null if the failure came before the config was created), but
     * editor2's queued lock changes are then never committed. A non-numeric Feature_Lock_Option
     * throws NumberFormatException, which this method does not catch.
     */
    public static PolicyConfig parseIndividualPolicy(InputStream is, Context context) {
        if (is == null) return null;

        PolicyConfig policyConfig = null;

        try {
            IniParser iniParser = new IniParser(is);
            policyConfig = new PolicyConfig();

            // Only the exact value "1" requests unregistering; any other value leaves the config's
            // flag as it was constructed.
            String doUnregister = iniParser.getValue("Command", "Do_Unregister");
            if (doUnregister != null && doUnregister.equals("1")) {
                policyConfig.setUnregisterRequested(true);
            }

            String deviceName = iniParser.getValue("Handset", "Device_Name");
            Log.d(TAG, "get device name in individual.ini: " + deviceName);
            // A missing Device_Name leaves the previously registered name unchanged rather than
            // clearing it.
            if (deviceName != null) {
                RegisterSharedPreferencesHandler.setDeviceName(context, deviceName);
            }

            // editor2 collects the removals and feature lock bits, which are committed together
            // near the end. The switch flag and AP setters called below use their own editors and
            // commit immediately, so those values persist even if later parsing throws.
            SharedPreferences preferences2 = context.getSharedPreferences(
                    "POLICY_SHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();
            String wifiFeatureLock = iniParser.getValue("Wifi_app", "Wifi_feature_lock");
            Log.d(TAG, "wifi feature lock setting: " + wifiFeatureLock);

            if (wifiFeatureLock != null && wifiFeatureLock.length() > 0) {
                // Only the first character decides. "1", "1;LobbyNet" and "10" all enable the
                // Wi-Fi feature lock and store the flag as true; "0;LobbyNet" disables it.
                if (wifiFeatureLock.charAt(0) != '1') {
                    policyConfig.setWifiFeatureLock(false);
                    setFeatureLockerSwitchFlag(context, false);
                } else {
                    policyConfig.setWifiFeatureLock(true);
                    setFeatureLockerSwitchFlag(context, true);
                }

                // The AP name is taken only when ';' is the second character. With "1;LobbyNet",
                // splitIndex is 1, so "LobbyNet" is stored. With "10;LobbyNet", splitIndex is 2
                // and the stored AP is left as it was.
                int splitIndex = wifiFeatureLock.indexOf(";");
                Log.d(TAG, "split inedx is " + splitIndex);
                if (splitIndex == 1) {
                    // "1;" has length 2, which is not greater than 2, so an empty AP name is never
                    // stored and the old one stays.
                    if (wifiFeatureLock.length() > splitIndex + 1) {
                        String apName = wifiFeatureLock.substring(splitIndex + 1);
                        Log.d(TAG, "AP name is " + apName);
                        String preApName = getFeatureLockerSwitchAp(context);
                        Log.d(TAG, "pre AP name is " + preApName);
                        // The comparison runs before the new name is saved. For example, stored
                        // "A" with incoming "B" marks the AP as changed and then stores "B", so an
                        // identical next policy reports no change.
                        if (! apName.equals(preApName)) {
                            Log.d(TAG, "AP name changed");
                            policyConfig.setWifiApChanged(true);
                        }
                        setFeatureLockerSwitchAp(context, apName);
                    }
                }
            } else {
                // With no usable Wi-Fi feature lock value, the flag, AP and switch keys are
                // dropped together. Their getters then return false, null and true.
                editor2.remove("FEATURELOCKER_SWITCH_FLAG");
                editor2.remove("FEATURELOCKER_SWITCH_AP");
                editor2.remove("FEATURELOCKER_SWITCH");
            }
            
            String featureLockRawValue = iniParser.getValue("Feature_Lock",
                    "Feature_Lock_Option");

            String featureSequenceNumber = iniParser.getValue("SyncFlag", "FeatureSequenceNumber");

            int featureLockOption;
            // Without a feature lock option, only the Bluetooth, camera, SD card and mobile data
            // keys are removed. WIFI_LOCK, TETHERING_LOCK and DEBUG_MODE_LOCK keep whatever an
            // earlier policy stored.
            if (featureLockRawValue == null) {
                Log.d(TAG, "no feature lock setting in ini file");
                editor2.remove("BLUETOOTH_LOCK");
                editor2.remove("CAMERA_LOCK");
                editor2.remove("SDCARD_LOCK");
                editor2.remove("MOBILE_DATA_LOCK");
            } else {
                // The option is a decimal integer bit mask. For example, "2057" is 0x809 = 0x800 |
                // 0x08 | 0x01, which sets the mobile data, Wi-Fi and Bluetooth locks and clears
                // camera, SD card, tethering and debug mode.
                featureLockOption = Integer.valueOf(featureLockRawValue);
                 // Each bit maps to one stored key, and every key is written on both branches, so
                 // a zero bit overwrites an earlier true rather than leaving it.
                 if ((featureLockOption & 0x01) != 0) {
                    editor2.putBoolean("BLUETOOTH_LOCK", true);
                    // The Bluetooth and camera flags are only ever set to true here, never cleared. The
                    // later flags are cleared when their bit is off.
                    policyConfig.setBluetoothLock(true);
                } else {
                    editor2.putBoolean("BLUETOOTH_LOCK", false);
                }

                if ((featureLockOption & 0x40) != 0) {
                    editor2.putBoolean("CAMERA_LOCK", true);
                    policyConfig.setCameraLock(true);
                } else {
                    editor2.putBoolean("CAMERA_LOCK", false);
                }

                if ((featureLockOption & 0x100) != 0) {
                    editor2.putBoolean("SDCARD_LOCK", true);
                    policyConfig.setSdcardLock(true);
                } else {
                    editor2.putBoolean("SDCARD_LOCK", false);
                    policyConfig.setSdcardLock(false);
                }

                // Bit 0x800 writes the same MOBILE_DATA_LOCK key that setInternetMobileLocked
                // writes, so a later policy parse overrides a local internet lock, and the
                // reverse.
                if ((featureLockOption & 0x800) != 0) {
                    editor2.putBoolean("MOBILE_DATA_LOCK", true);
                    policyConfig.setMobileDataLock(true);
                } else {
                    editor2.putBoolean("MOBILE_DATA_LOCK", false);
                    policyConfig.setMobileDataLock(false);
                }

                 // Bit 0x08 writes WIFI_LOCK, shared with setWifiLocked and setInternetWifiLocked.
                 if ((featureLockOption & 0x08) != 0) {
                    editor2.putBoolean("WIFI_LOCK", true);
                    policyConfig.setWifiLock(true);
                } else {
                    editor2.putBoolean("WIFI_LOCK", false);
                    policyConfig.setWifiLock(false);
                }

                 if ((featureLockOption & 0x1000) != 0) {
                    editor2.putBoolean("TETHERING_LOCK", true);
                    policyConfig.setTetheringLock(true);
                } else {
                    editor2.putBoolean("TETHERING_LOCK", false);
                    policyConfig.setTetheringLock(false);
                }

                 if ((featureLockOption & 0x2000) != 0) {
                    editor2.putBoolean("DEBUG_MODE_LOCK", true);
                    policyConfig.setDebugModeLock(true);
                } else {
                    editor2.putBoolean("DEBUG_MODE_LOCK", false);
                    policyConfig.setDebugModeLock(false);
                }
            }

            // Without FeatureSequenceNumber, the stored sync flag keeps its previous value, and
            // the config's sync flag stays at its constructed value.
            if (featureSequenceNumber != null) {
                editor2.putString("FEATURELOCK_SYNC_FLAG", featureSequenceNumber);
                policyConfig.setSyncFlag(featureSequenceNumber);
            }

            // A single commit applies every removal and lock bit together, so readers see either
            // the old lock set or the new one.
            editor2.commit();

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }
        
        return policyConfig;
    }
    
    /**
     * Returns null for a null stream, or, after a logged IOException, whatever was built before
     * it. Each numeric field is parsed with Integer.parseInt, and a NumberFormatException is not
     * caught here. It propagates before the final commit, so none of that parse's preference
     * changes are saved.
     */
    public static EncryptPolicy parsePasswordPolicy(InputStream is, Context context) {
        Log.d(TAG, "---loadPasswordPolicy---");

        if (is == null) return null;

        EncryptPolicy encryptPolicy = null;

        try {
            IniParser iniParser = new IniParser(is);
            String keyVersion = iniParser.getValue("SyncFlag",
                    "SequenceNumber");
            Log.d(TAG, "---loadPasswordPolicy seq num:---" + keyVersion);

            String enableEncryption = iniParser.getValue("Common",
                    "Enable_Encryption");
            encryptPolicy = new EncryptPolicy();

            SharedPreferences preferences2 = context
                    .getSharedPreferences("POLICY_SHARED",
                            Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();

            // The sync flag is stored only when the INI carries one. Otherwise PASSWORD_SYNC_FLAG
            // keeps its earlier value and getPasswordSyncFlag keeps returning it.
            if (keyVersion != null) {
                editor2.putString("PASSWORD_SYNC_FLAG", keyVersion);
                encryptPolicy.setSyncFlag(keyVersion);
            }

            if (enableEncryption != null) {
                // Any value other than exactly "0" enables the password policy: "1" and "2" both
                // give true.
                boolean isPasswordEnable = !enableEncryption.equals("0");
                encryptPolicy.setPasswordEnabled(isPasswordEnable);
                editor2.putBoolean("PASSWORD_SETTING", isPasswordEnable);
            } else {
                // Unlike the numeric fields below, a missing Enable_Encryption removes the stored
                // setting, which resets isPasswordSetting to false.
                editor2.remove("PASSWORD_SETTING");
            }

            String passwordQuality = iniParser.getValue("Common",
                    "Password_Quality");
            // Each numeric field is parsed twice, once for the returned policy and once for the
            // stored int. "8" stores 8, while "8a" throws before anything is committed.
            if (passwordQuality != null) {
                encryptPolicy.setPasswordQuality(Integer.parseInt(passwordQuality));
                editor2.putInt("Password_Quality", Integer.parseInt(passwordQuality));
            }
            Log.d(TAG, "---loadPasswordPolicy quality:---" + passwordQuality);

            String passwordMinLength = iniParser.getValue("Common",
                    "Password_MinLength");
            // A missing numeric key leaves the stored int untouched, so getPasswordPolicy keeps
            // returning the value from an earlier policy and falls back to its default only if
            // none was ever stored.
            if (passwordMinLength != null) {
                encryptPolicy.setMinLength(Integer.parseInt(passwordMinLength));

                editor2.putInt("Password_MinLength", Integer.parseInt(passwordMinLength));
            }
            Log.d(TAG, "---loadPasswordPolicy MinLength:---" + passwordMinLength);

            String passwordMinLetter = iniParser.getValue("Common",
                    "Password_MinLetter");
            if (passwordMinLetter != null) {
                encryptPolicy.setMinLetters(Integer.parseInt(passwordMinLetter));

                editor2.putInt("Password_MinLetter", Integer.parseInt(passwordMinLetter));
            }

            String passwordMinLowerCase = iniParser.getValue("Common",
                    "Password_MinLowerCase");
            if (passwordMinLowerCase != null) {
                encryptPolicy.setMinLowerCase(Integer.parseInt(passwordMinLowerCase));
                editor2.putInt("Password_MinLowerCase", Integer.parseInt(passwordMinLowerCase));
            }

            String passwordMinNonLetter = iniParser.getValue("Common",
                    "Password_MinNonLetter");
            if (passwordMinNonLetter != null) {
                encryptPolicy.setMinNonLetter(Integer.parseInt(passwordMinNonLetter));
                editor2.putInt("Password_MinNonLetter", Integer.parseInt(passwordMinNonLetter));
            }

            String passwordMinNumeric = iniParser.getValue("Common",
                    "Password_MinNumeric");
            if (passwordMinNumeric != null) {
                encryptPolicy.setMinNumeric(Integer.parseInt(passwordMinNumeric));
                editor2.putInt("Password_MinNumeric", Integer.parseInt(passwordMinNumeric));
            }

            String passwordMinSymbols = iniParser.getValue("Common",
                    "Password_MinSymbols");
            if (passwordMinSymbols != null) {
                encryptPolicy.setMinSymbols(Integer.parseInt(passwordMinSymbols));
                editor2.putInt("Password_MinSymbols", Integer.parseInt(passwordMinSymbols));
            }

            String passwordMinUppercase = iniParser.getValue("Common",
                    "Password_MinUpperCase");
            if (passwordMinUppercase != null) {
                encryptPolicy.setMinUpperCase(Integer.parseInt(passwordMinUppercase));
                editor2.putInt("Password_MinUpperCase", Integer.parseInt(passwordMinUppercase));
            }

            String passwordExpiration = iniParser.getValue("Common",
                    "Password_Expiration");
            if (passwordExpiration != null) {
                encryptPolicy.setExpirationDays(Integer.parseInt(passwordExpiration));

                editor2.putInt("Password_Expiration", Integer.parseInt(passwordExpiration));
            }
            Log.d(TAG, "---loadPasswordPolicy Expiration:---" + passwordExpiration);

            String passwordHistoryLength = iniParser.getValue("Common",
                    "Password_HistoryLength");
            if (passwordHistoryLength != null) {
                encryptPolicy.setHistoryLength(Integer.parseInt(passwordHistoryLength));
                editor2.putInt("Password_HistoryLength", Integer.parseInt(passwordHistoryLength));
            }
            Log.d(TAG, "---loadPasswordPolicy HistoryLength:---" + passwordHistoryLength);

            String passwordInactivityTime = iniParser.getValue("Common",
                    "Password_InactivityTime");
            if (passwordInactivityTime != null) {
                encryptPolicy.setInactivityMinutes(Integer.parseInt(passwordInactivityTime));
                editor2.putInt("Password_InactivityTime", Integer.parseInt(passwordInactivityTime));
            }
            Log.d(TAG, "---loadPasswordPolicy InactivityTime:---" + passwordInactivityTime);

            String passwordFailedForWipe = iniParser.getValue("Common",
                    "Password_FailedForWipe");
            if (passwordFailedForWipe != null) {
                encryptPolicy.setFailedForWipe(Integer.parseInt(passwordFailedForWipe));
                editor2.putInt("Password_FailedForWipe", Integer.parseInt(passwordFailedForWipe));
            }
            Log.d(TAG, "---loadPasswordPolicy FailedForWipe:---" + passwordFailedForWipe);

            // All password keys from this parse become visible together in this one commit.
            editor2.commit();

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();

        }
        
        return encryptPolicy;
    }

    /**
     * Rebuilds the policy only from stored values, without any INI. Keys never stored fall back to
     * these defaults: 1 for minimum length, letters, numeric and symbols; 10 for failures before
     * wipe; 0 for the rest; "0" for the sync flag; false for enabled.
     */
    public static EncryptPolicy getPasswordPolicy(Context context) {
        EncryptPolicy encryptPolicy = new EncryptPolicy();
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);

        encryptPolicy.setSyncFlag(preferences2.getString("PASSWORD_SYNC_FLAG", "0"));
        encryptPolicy.setPasswordEnabled(preferences2.getBoolean("PASSWORD_SETTING", false));

        encryptPolicy.setPasswordQuality(preferences2.getInt("Password_Quality", 0));
        encryptPolicy.setMinLength(preferences2.getInt("Password_MinLength", 1));

        encryptPolicy.setMinLetters(preferences2.getInt("Password_MinLetter", 1));
        encryptPolicy.setMinLowerCase(preferences2.getInt("Password_MinLowerCase", 0));
        encryptPolicy.setMinNonLetter(preferences2.getInt("Password_MinNonLetter", 0));
        encryptPolicy.setMinNumeric(preferences2.getInt("Password_MinNumeric", 1));
        encryptPolicy.setMinSymbols(preferences2.getInt("Password_MinSymbols", 1));

        encryptPolicy.setMinUpperCase(preferences2.getInt("Password_MinUpperCase", 0));
        encryptPolicy.setExpirationDays(preferences2.getInt("Password_Expiration", 0));
        encryptPolicy.setHistoryLength(preferences2.getInt("Password_HistoryLength", 0));
        encryptPolicy.setInactivityMinutes(preferences2.getInt("Password_InactivityTime", 0));
        encryptPolicy.setFailedForWipe(preferences2.getInt("Password_FailedForWipe", 10));

        return encryptPolicy;
    }
    
    /**
     * Returns null for a null stream. The sequence number is committed before the PolicyInfo is
     * created, so an IOException later still leaves it stored while the method returns null.
     */
    public static PolicyInfo parseCallFilterPolicy(InputStream is, Context context) {
        if (is == null) return null;

        PolicyInfo policyInfo = null;

        try {
            IniParser iniParser = new IniParser(is);

            String callFilteringSyncSequenceNumber = iniParser.getValue("SyncFlag",
                    "CallFilterSequenceNumber");
            // The sequence number is committed in its own editor immediately, independent of the
            // returned call filter settings, which are not persisted here.
            if (callFilteringSyncSequenceNumber != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putString("CallFilteringSyncSequence", callFilteringSyncSequenceNumber);
                editor2.commit();
            }
            policyInfo = new PolicyInfo();

            String filterMode = iniParser.getValue("Call",
                    "Enable_Server_Control_Call_Anti_Spam");
            if (filterMode != null) {
                // Only "1" enables. "0", "true" or any other text sets false, and a missing key
                // leaves the field at PolicyInfo's initial value.
                policyInfo.enabled = filterMode.equals("1");
            }

            String isBlockListEnable = iniParser.getValue("Call",
                    "Call_Anti_Spam_Blocked_List_Enabled");
            if (isBlockListEnable != null) {
                policyInfo.blockListEnabled = isBlockListEnable.equals("1");
            }
            String isApprovedListEnable = iniParser.getValue("Call",
                    "Call_Anti_Spam_Approved_List_Enabled");
            if (isApprovedListEnable != null) {
                policyInfo.approvedListEnabled = isApprovedListEnable.equals("1");
            }
            // The blocked and approved lists are passed through as raw INI text, or null when the
            // key is missing. Splitting them is left to the caller.
            String blockList = iniParser.getValue("Call",
                    "Call_Anti_Spam_Blocked_List");
            policyInfo.blockList = blockList;
            String approvedList= iniParser.getValue("Call",
                    "Call_Anti_Spam_Approved_List");
            policyInfo.approvedList = approvedList;

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }

        return policyInfo;
    }

    /**
     * Returns "0" until parseCallFilterPolicy has stored a CallFilterSequenceNumber.
     */
    public static String getCallFilteringSyncSequence(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
            Context.MODE_PRIVATE);
        return preferences2.getString("CallFilteringSyncSequence", "0");
    }

    /**
     * Is_Enable_Unregister is written by saveGlobalPolicy only when the INI value is non-empty, so
     * it keeps its last state across policies that omit it.
     */
    public static boolean isEnableUnregister(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("Is_Enable_Unregister", false);
    }

    /**
     * Returns the SequenceNumber stored by saveGlobalPolicy, or "0". hasPolicyChanged compares
     * against the same key, but with "" as its default.
     */
    public static String getGlobalSyncFlag(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("GLOBAL_SYNC_FLAG", "0");

    }

    public static String getInternetAddress(Context context, boolean https) {
        SharedPreferences preferences = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);

        String ip = preferences.getString("internet_ip", "");
        // The host name is used only when the IP is missing or empty. saveGlobalPolicy removes
        // either key when the INI lacks it.
        if (ip == null || ip.length() == 0) {
            ip = preferences.getString("internet_host", "");
        }

        if (ip != null && ip.length() > 0) {
            // The port flag defaults to 0, which sets neither bit, so an address with no stored
            // flag produces null. The ports fall back to 8080 and 4343 only when their keys are
            // absent.
            int type = preferences.getInt("internet_port_flag", 0);
            int httpPort = preferences.getInt("internet_http_port", 8080);
            int httpsPort = preferences.getInt("internet_https_port", 4343);

            // Bit 2 allows HTTPS, and it is used only when the caller asks for it. With flag 2 and
            // https false, neither branch matches and the result is null.
            if ((type & 2) != 0 && https)
                return "https://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + httpsPort;

            // Bit 1 allows HTTP and also serves as the fallback when HTTPS was requested but not
            // allowed. For example, flag 1 and https true give an http URL.
            if ((type & 1) != 0) {
                return "http://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + httpPort;
            }
        }

        return null;
    }

    /**
     * Mirrors getInternetAddress over the intranet_* keys, with the same defaults and bit
     * meanings.
     */
    public static String getIntranetAddress(Context context, boolean https) {
        SharedPreferences preferences = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);

        String ip = preferences.getString("intranet_ip", "");
        if (ip == null || ip.length() == 0) {
            ip = preferences.getString("intranet_host", "");
        }

        if (ip != null && ip.length() > 0) {
            int type = preferences.getInt("intranet_port_flag", 0);
            int httpPort = preferences.getInt("intranet_http_port", 8080);
            int httpsPort = preferences.getInt("intranet_https_port", 4343);

            if ((type & 2) != 0 && https)
                return "https://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + httpsPort;

            if ((type & 1) != 0) {
                return "http://" + (ip.contains(":") ? "[" + ip + "]" : ip) + ":" + httpPort;
            }
        }

        return null;
    }

    /**
     * Each INTERNET and INTRANET value either overwrites or removes its key, so after a successful
     * call the stored connection set matches the INI exactly. A non-numeric http_type or port
     * throws NumberFormatException before any commit, so the whole parse is dropped, including the
     * AC code, RSA key and status values read after it.
     */
    public static void saveGlobalPolicy(InputStream is, Context context) {
        if (is == null) return;

        try {
            IniParser iniParser = new IniParser(is);
            SharedPreferences preferences2 = context.getSharedPreferences(
                    "POLICY_SHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();

            String internetIp = iniParser.getValue("INTERNET",
                    "ip");
            // Storing both the IP and the host lets the address getters fall back from one to the
            // other.
            if (internetIp != null) {
                editor2.putString("internet_ip", internetIp);
            } else {
                editor2.remove("internet_ip");
            }
            String internetHost = iniParser.getValue("INTERNET",
                    "host_name");
            if (internetHost != null) {
                editor2.putString("internet_host", internetHost);
            } else {
                editor2.remove("internet_host");
            }
            String intranetIp = iniParser.getValue("INTRANET",
                    "ip");
            if (intranetIp != null) {
                editor2.putString("intranet_ip", intranetIp);
            } else {
                editor2.remove("intranet_ip");
            }
            String intranetHost = iniParser.getValue("INTRANET",
                    "host_name");
            if (intranetHost != null) {
                editor2.putString("intranet_host", intranetHost);
            } else {
                editor2.remove("intranet_host");
            }
            // The sequence number is never removed, only overwritten, so a global INI without one
            // keeps the previous flag.
            String syncFlag = iniParser.getValue("SyncFlag", "SequenceNumber");
            if (syncFlag != null) {
                editor2.putString("GLOBAL_SYNC_FLAG", syncFlag);
            }

            String http_type = iniParser.getValue("INTERNET", "http_type");
            if (http_type != null) {
                // The flag is stored as an int. hasPolicyChanged compares it back as text, so "03"
                // in a later INI counts as a change from a stored 3.
                editor2.putInt("internet_port_flag", Integer.valueOf(http_type));
            } else {
                editor2.remove("internet_port_flag");
            }
            String http_port = iniParser.getValue("INTERNET", "http_port");
            if (http_port != null) {
                editor2.putInt("internet_http_port", Integer.valueOf(http_port));
            } else {
                editor2.remove("internet_http_port");
            }
            String https_port = iniParser.getValue("INTERNET", "https_port");
            if (https_port != null) {
                editor2.putInt("internet_https_port", Integer.valueOf(https_port));
            } else {
                editor2.remove("internet_https_port");
            }

            String http_type2 = iniParser.getValue("INTRANET", "http_type");
            if (http_type2 != null) {
                editor2.putInt("intranet_port_flag", Integer.valueOf(http_type2));
            } else {
                editor2.remove("intranet_port_flag");
            }
            String http_port2 = iniParser.getValue("INTRANET", "http_port");
            if (http_port2 != null) {
                editor2.putInt("intranet_http_port", Integer.valueOf(http_port2));
            } else {
                editor2.remove("intranet_http_port");
            }
            String https_port2 = iniParser.getValue("INTRANET", "https_port");
            if (https_port2 != null) {
                editor2.putInt("intranet_https_port", Integer.valueOf(https_port2));
            } else {
                editor2.remove("intranet_https_port");
            }

            // The AC code goes straight to the registration store, outside editor2. It is skipped
            // when missing or empty, so an empty value never clears a stored code.
            String ac = iniParser.getValue("AC", "AC_Code");
            if (ac != null && ac.length() != 0) {
                Log.d(TAG, "get AC in global.ini");
                RegisterSharedPreferencesHandler.setAcCode(context, ac);
            }

            String key = iniParser.getValue("SMS", "Public_RSA_Key");
            // An empty or missing RSA key leaves the stored key in place.
            if (!TextUtils2.isEmpty(key)) {
                RegisterSharedPreferencesHandler.setPublicRsaKey(context, key);
            }

            String ac_type = iniParser.getValue("ACStatus", "AC_Type");
            // AC_Type is only ever overwritten, never removed, so it survives policies that omit
            // it.
            if (!TextUtils2.isEmpty(ac_type)) {
                editor2.putString("AC_Type", ac_type);
            }

            String unregister = iniParser.getValue("UnregisterSettings", "Is_Enable_Unregister");
            if (! TextUtils2.isEmpty(unregister)) {
                // Any non-empty value other than "0" stores true; an absent value keeps the
                // earlier state.
                editor2.putBoolean("Is_Enable_Unregister", ! "0".equals(unregister));
            }

            // This first commit saves everything up to the unregister setting. AC_Status is then
            // added and written by a second commit on the same editor.
            editor2.commit();

            String ac_status = iniParser.getValue("ACStatus", "AC_Status");
            if (! TextUtils2.isEmpty(ac_status)) {
                // AC_Status follows the same rule: "0" stores false, any other non-empty text
                // stores true, and empty or missing leaves it unchanged.
                editor2.putBoolean("AC_Status", ! "0".equals(ac_status));
            }

            editor2.commit();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Stores ADMIN_DEACTIVE in POLICY_SHARED; isAdminDeactive reads it with a default of false.
     */
    public static void setAdminDeactive(Context context, boolean isDeactive) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("ADMIN_DEACTIVE", isDeactive);
        editor2.commit();
    }

    public static boolean isAdminDeactive(Context context) {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("ADMIN_DEACTIVE", false);
    }

    /**
     * Removes every key in POLICY_SHARED, including the sync flags, Knox settings and uninstall
     * protection, so every getter here falls back to its default, for example "0" for the sync
     * flags. TMMS_ENT_SETTINGS and share_preference are not touched.
     */
    public static void clearPolicy(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();

        editor2.clear();
        editor2.commit();
    }
    
    /**
     * Returns null for a null stream. The SMS sequence number is committed before parsing the
     * settings, and a non-numeric SMS_Anti_Spam_Option throws NumberFormatException, which is not
     * caught here.
     */
    public static IndividualSettings parseSmsFilterPolicy(InputStream is, Context context) {
        if (is == null) return null;

        IndividualSettings individualSettings = null;

        try {
            IniParser iniParser = new IniParser(is);

            String smsFilteringSyncSequenceNumber = iniParser.getValue("SyncFlag",
                    "SMSFilterSequenceNumber");
            if (smsFilteringSyncSequenceNumber != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putString("SMSFilterSyncSequence", smsFilteringSyncSequenceNumber);
                editor2.commit();
            }

            individualSettings = new IndividualSettings();

            String filterMode = iniParser.getValue("SMS",
                    "Enable_Server_Control_SMS_Anti_Spam");
            if (filterMode != null) {
                // Only "1" enables server-controlled SMS filtering; a missing key leaves the
                // setting as constructed.
                individualSettings.setEnabled(filterMode.equals("1"));
            }

            String filterType = iniParser.getValue("SMS",
                    "SMS_Anti_Spam_Option");
            if (filterType != null) {
                individualSettings.setFilterType(Integer.parseInt(filterType));
            }

            String blockList = iniParser.getValue("SMS",
                    "SMS_Anti_Spam_Blocked_List");
            // Both lists are passed on as raw INI text, null when the key is missing.
            individualSettings.setBlockList(blockList);
            String approvedList = iniParser.getValue("SMS",
                    "SMS_Anti_Spam_Approved_List");
            individualSettings.setApprovedList(approvedList);

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }

        return individualSettings;
    }

    /**
     * PcSettings is updated as each WTP value is read, before the preference commit. If a later
     * step throws, PcSettings can already hold new values that POLICY_SHARED does not.
     */
    public static PolicyNotice parseWtpPolicy(InputStream is, Context context) {
        if (is == null) return null;

        PolicyNotice policy = null;
        PcSettings settings = new PcSettings(context);

        try {
            IniParser iniParser = new IniParser(is);

            Log.d(TAG, "WTP POLICY : " + iniParser.toString());

            SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();

            // The WTP sequence number is queued on the same editor as the WTP settings and
            // committed with them, unlike the call, SMS and WAP push parsers, which commit theirs
            // first.
            String syncSequence = iniParser.getValue("SyncFlag",
                    "WTPSequenceNumber");
            if (syncSequence != null) {
                editor2.putString("WTPSyncSequence", syncSequence);
            }
            policy = new PolicyNotice();

            String wtpEnabled = iniParser.getValue("WTP",
                    "Enable_Server_Control_WTP");
            Log.d(TAG, "WTP_ENABLED : " + wtpEnabled);
            if (wtpEnabled != null) {
                // "1" enables WTP in three places at once: the returned notice, WTPServerEnabled,
                // and the web reputation flag in PcSettings. Any other value disables all three.
                policy.setEnabled(wtpEnabled.equals("1"));
                editor2.putBoolean("WTPServerEnabled", wtpEnabled.equals("1"));
                settings.setWrsEnabled(wtpEnabled.equals("1"));
            }

            String wtpProtectLevel = iniParser.getValue("WTP",
                    "WTP_Protect_Level");
            Log.d(TAG, "WTP_PROTECT_LEVEL : " + wtpProtectLevel);
            if (wtpProtectLevel != null) {
                // The level is parsed three times. A non-numeric level throws
                // NumberFormatException, which is not caught, after the enabled state has already
                // reached PcSettings.
                policy.setProtectLevel(Integer.parseInt(wtpProtectLevel));
                editor2.putInt("WTPServerProtectLevel", Integer.parseInt(wtpProtectLevel));
                settings.setWrsLevel(Integer.parseInt(wtpProtectLevel));
            }

            String wtpBlockedList = iniParser.getValue("WTP",
                    "WTP_Blocked_List");
            Log.d(TAG, "WTP_BLOCK_LIST : " + wtpBlockedList);
            policy.setBlockedList(wtpBlockedList);
            // A missing list is passed to putString as null, which SharedPreferences.Editor treats
            // as removing the key, so an absent list clears the stored one.
            editor2.putString("WTPServerBlockList", wtpBlockedList);

            String wtpApprovedList = iniParser.getValue("WTP",
                    "WTP_Approved_List");
            Log.d(TAG, "WTP_APPROVED_LIST : " + wtpApprovedList);
            policy.setApprovedList(wtpApprovedList);
            editor2.putString("WTPServerApprovedList", wtpApprovedList);

            editor2.commit();

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }

        return policy;
    }
  
    /**
     * Returns null for a null stream. The settings come from the SMS section of the INI, and only
     * the sequence number is saved here; a non-numeric option throws NumberFormatException to the
     * caller.
     */
    public static PasswordPolicy parseWapPushPolicy(InputStream is, Context context) {
        if (is == null) return null;

        PasswordPolicy passwordPolicy = null;

        try {
            IniParser iniParser = new IniParser(is);

            String syncSequence = iniParser.getValue("SyncFlag", "WapPushSequenceNumber");
            if (syncSequence != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putString("WapPushSyncSequence", syncSequence);
                editor2.commit();
            }

            passwordPolicy = new PasswordPolicy();

            String filterMode = iniParser.getValue("SMS",
                    "Enable_Server_Control_WAP_Push_Protection");
            if (filterMode != null) {
                // Only "1" enables WAP push protection.
                passwordPolicy.setEnabled(filterMode.equals("1"));
            }

            String filterType = iniParser.getValue("SMS",
                    "WAP_Push_Protection_Option");
            if (filterType != null) {
                passwordPolicy.setFilterType(Integer.parseInt(filterType));
            }

            String approvedList = iniParser.getValue("SMS",
                    "WAP_Push_Protection_Approved_List");
            passwordPolicy.setApprovedList(approvedList);

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }

        return passwordPolicy;
    }

    /**
     * Returns "0" until an SMS filter policy with a sequence number has been parsed.
     */
    public static String getSmsFilterSyncSequence(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        return preferences2.getString("SMSFilterSyncSequence", "0");
    }

    /**
     * Returns "0" until a WTP policy carried WTPSequenceNumber.
     */
    public static String getWtpSyncSequence(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        return preferences2.getString("WTPSyncSequence", "0");
    }

    /**
     * Returns "0" until a WAP push policy carried WapPushSequenceNumber.
     */
    public static String getWapPushSyncSequence(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
            Context.MODE_PRIVATE);
        return preferences2.getString("WapPushSyncSequence", "0");
    }

    /**
     * Returns null for a null stream. Update and anti-virus options go only into the returned
     * settings, while schedule scan values go to share_preference and scan type and network
     * blocking go to ScanSettings. Parse failures on the integer options throw
     * NumberFormatException to the caller.
     */
    public static PolicySettings parseGeneralPolicy(InputStream is, Context context) {
        if (is == null) return null;

        PolicySettings policySetting = null;

        try {
            IniParser iniParser = new IniParser(is);

            String syncSequence = iniParser.getValue("SyncFlag", "GeneralSequenceNumber");
            if (syncSequence != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                    Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putString("GeneralSyncSequence", syncSequence);
                editor2.commit();
            }

            policySetting = new PolicySettings();

            iniParser.getValue("Anti-Virus", "Enable_Real_Time_Scan");

            String enableUpdate = iniParser.getValue("Update", "Enable_Update");
            if (enableUpdate != null) {
                // Only "1" enables; any other value disables, and a missing key leaves the
                // settings default.
                policySetting.setUpdateEnabled(enableUpdate.equals("1"));
            }

            String updateInterval = iniParser.getValue("Update",
                    "Schedule_Interval");
            if (updateInterval != null) {
                policySetting.setUpdateInterval(Integer.parseInt(updateInterval));
            }

            String enableTriggerScan = iniParser.getValue("Anti-Virus",
                    "Enable_Trigger_Scan");
            if (enableTriggerScan != null) {
                policySetting.setTriggerScanEnabled(enableTriggerScan.equals("1"));
            }

            String enableSdVirusScan = iniParser.getValue("Anti-Virus",
                    "Enable_SD_Virus_Scan");
            if (enableSdVirusScan != null) {
                policySetting.setSdScanEnabled(enableSdVirusScan.equals("1"));
            }

            String scanOption = iniParser.getValue("Anti-Virus",
                    "SD_Scan_Options");
            if (scanOption != null) {
                policySetting.setSdScanOption(Integer.parseInt(scanOption));
            }

            String enableVirusScan = iniParser.getValue("Anti-Virus",
                    "Enable_Schedule_Scan");
            if (enableVirusScan != null) {
                policySetting.setScheduleScanEnabled(enableVirusScan.equals("1"));
            }
            // Each schedule scan value goes to the separate share_preference file with its own
            // commit. A missing key leaves the earlier value, and clearPolicy does not reset
            // these.
            String scheduleScanType = iniParser.getValue("Anti-Virus", "Schedule_Scan_Type");
            if (scheduleScanType != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putInt("Schedule_Scan_Type", Integer.parseInt(scheduleScanType));
                editor2.commit();
            }

            String scheduleScanValue1 = iniParser.getValue("Anti-Virus", "Schedule_Scan_Value1");
            if (scheduleScanValue1 != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putInt("Schedule_Scan_Value1", Integer.parseInt(scheduleScanValue1));
                editor2.commit();
            }

            String scheduleScanValue2 = iniParser.getValue("Anti-Virus", "Schedule_Scan_Value2");
            if (scheduleScanValue2 != null) {
                SharedPreferences preferences2 = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor2 = preferences2.edit();
                editor2.putInt("Schedule_Scan_Value2", Integer.parseInt(scheduleScanValue2));
                editor2.commit();
            }

            String enableFacebookScan = iniParser.getValue("Anti-Virus", "Is_Enable_Facebook_Scan");
            if (enableFacebookScan != null) {
                policySetting.setFacebookScanEnabled(enableFacebookScan.equals("1"));
            }

            // Scan type bit mask: bit 1 is always set, 2/4/8 are added per ini option
            String scanPrivacy = iniParser.getValue("Scan", "is_enable_scan_privacy");
            int scanFlags = 1;
            // "1" for privacy adds 2 and "1" for repack adds 8, giving 1 | 2 | 8 = 11. Any other
            // value, or a missing key, adds nothing.
            if (scanPrivacy != null && scanPrivacy.equals("1")) {
                scanFlags |= 2;
            }
            String scanVulnerability = iniParser.getValue("Scan", "is_enable_scan_vulnerability");
            if (scanVulnerability != null && scanVulnerability.equals("1")) {
                scanFlags |= 4;
            }
            String scanRepack = iniParser.getValue("Scan", "is_enable_scan_repack");
            if (scanRepack != null && scanRepack.equals("1")) {
                scanFlags |= 8;
            }

            ScanSettings scanSettings = new ScanSettings(context);
            String enableMitmProtect = iniParser.getValue("Scan", "block_network_on_mitm_attack");
            // Missing or non-"1" values turn MITM blocking off, so a policy that omits the key
            // clears an earlier true.
            if (enableMitmProtect != null && enableMitmProtect.equals("1")) {
                scanSettings.setMitmBlocked(true);
            } else {
                scanSettings.setMitmBlocked(false);
            }

            String rogueAp = iniParser.getValue("Scan", "block_network_on_rogue_access_point");
            // Rogue access point blocking follows the same rule: only "1" turns it on.
            if (rogueAp != null && rogueAp.equals("1")) {
                scanSettings.setRogueAccessBlocked(true);
            } else {
                scanSettings.setRogueAccessBlocked(false);
            }

            // The scan service is started with cmd 2 only when the last scan time string has at
            // least two characters and the new flags differ from the stored scan type. For
            // example, stored 1 and new 11 after an earlier scan triggers it, while no earlier
            // scan never does.
            String lastScanStatus = scanSettings.getLastScanTime();
            if (lastScanStatus != null && lastScanStatus.length() >= 2 &&
                    scanFlags != scanSettings.getScanType()) {
                Intent intent = new Intent(context, TmmsSuiteService.class);
                intent.putExtra("cmd", 2);
                context.startService(intent);
            }

            // The new flags are stored only after the comparison above, so the comparison always
            // sees the previous parse's value.
            scanSettings.setScanType(scanFlags);

        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }

        return policySetting;
    }

    /**
     * Returns "0" until a general policy carried GeneralSequenceNumber.
     */
    public static String getGeneralSyncSequence(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        return preferences2.getString("GeneralSyncSequence", "0");
    }

    /**
     * Writes to TMMS_ENT_SETTINGS and returns flags telling whether the inventory period in force
     * changed. The result object is created before parsing and returned even after an IOException
     * or NumberFormatException, in which case nothing from this parse is committed and enforced is
     * never set.
     */
    public static EnforcedFlags parseInventoryPolicy(InputStream is, Context context) {
        if (is == null) return null;

        EnforcedFlags result = new EnforcedFlags();
        int periodValue = 0;
        int roamingPeriodValue = 0;
        int samePeriodValue = 0;
        int sameRoamingPeriodValue = 0;

        try {
            IniParser iniParser = new IniParser(is);

            SharedPreferences preferences2 = context.getSharedPreferences(
                    "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();

            String minUIValue = iniParser.getValue("UI", "Lock_Option_UI");
            if (minUIValue != null) {
                // The stored flag is inverted: "0" stores true and any other value stores false.
                editor2.putBoolean("Lock_Option_UI", minUIValue.compareTo("0") == 0);
            } else {
                editor2.remove("Lock_Option_UI");
            }

            String minTotal = iniParser.getValue("UI", "Min_Total_Request_Time");
            if (minTotal != null) {
                // A missing minimum total or maximum interval removes its key rather than keeping
                // the old one.
                editor2.putInt("Min_Total_Request_Time", Integer.parseInt(minTotal));
            } else {
                editor2.remove("Min_Total_Request_Time");
            }

            String maxInterval = iniParser.getValue("UI", "Max_Interval_Request_Time");
            if (maxInterval != null) {
                editor2.putInt("Max_Interval_Request_Time", Integer.parseInt(maxInterval));
            } else {
                editor2.remove("Max_Interval_Request_Time");
            }

            String keepLongConn = iniParser.getValue("Command", "Keep_Http_Long_Connection");
            if (keepLongConn != null) {
                // Any value other than "0" stores true, and a missing key keeps the earlier
                // setting.
                editor2.putBoolean("Keep_Http_Long_Connection", keepLongConn.compareTo("0") != 0);
            }


            String period = iniParser.getValue("Inventory_Period", "Period");
            String key = null;
            if (period != null) {
                // The previous period is read through getAppInventoryPeriod before the new value
                // is committed. For example, stored 30 and INI 60 leave samePeriodValue at 30 for
                // the comparison below.
                periodValue = Integer.parseInt(period);
                samePeriodValue = getAppInventoryPeriod(context);
                key = "APP_INVENTORY_PERIOD";
                editor2.putInt(key, periodValue);
            }

            String roamingPeriod = iniParser.getValue("Inventory_Period", "Roaming_Period");
            if (roamingPeriod != null) {
                roamingPeriodValue = Integer.parseInt(roamingPeriod);
                // This reads the stored APP_INVENTORY_ROAMING_PERIOD. The editor has not been
                // committed yet, so the value read is the one from before this parse.
                sameRoamingPeriodValue = preferences2.getInt("APP_INVENTORY_ROAMING_PERIOD", 0);
                key = "APP_INVENTORY_ROAMING_PERIOD";
                editor2.putInt(key, roamingPeriodValue);
            }

            editor2.commit();

            // The home period is checked only when not roaming, and the roaming period only when
            // roaming. Stored period 30 with INI 60 while not roaming sets enforced. A key missing
            // from the INI leaves both of its values at 0, so it never triggers.
            if (periodValue != samePeriodValue && !DeviceInfoHelper.isRoaming(context)) {
                result.enforced = true;
            } else if (roamingPeriodValue != sameRoamingPeriodValue && DeviceInfoHelper.isRoaming(context)) {
                result.enforced = true;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }

        return result;
    }
    
    /**
     * Returns 0 when no period has been stored, or after resetAppInventoryPeriod.
     */
    public static int getAppInventoryPeriod(Context context) {
        return context.getSharedPreferences("TMMS_ENT_SETTINGS",
                Context.MODE_PRIVATE).getInt("APP_INVENTORY_PERIOD", 0);
    }

    /**
     * Setting the period to 0 makes the next inventory policy with any non-zero Period count as a
     * change when the device is not roaming.
     */
    public static void resetAppInventoryPeriod(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("TMMS_ENT_SETTINGS",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("APP_INVENTORY_PERIOD", 0);
        editor2.commit();
    }
    
    /**
     * Turns WTP off in POLICY_SHARED and in PcSettings, where both the web reputation and parental
     * control flags are cleared.
     */
    public static void disableWtp(Context context) {
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("WTPServerEnabled", false);
        editor2.commit();

        PcSettings settings = new PcSettings(context);
        settings.setWrsEnabled(false);
        settings.setPcEnabled(false);
    }


    /**
     * A NumberFormatException is caught here too, but this method parses no numbers. Protection
     * and password are written in one commit, and a missing password removes the stored one.
     */
    public static void saveUninstallPolicy(InputStream is, Context context){
        if (is == null) return;
        try {
            IniParser iniParser = new IniParser(is);
            SharedPreferences preferences2 = context.getSharedPreferences(
                    "POLICY_SHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();

            String uninstallProtection = iniParser.getValue("Installation", "Enable_Uninstall_Protection");
            Log.d(TAG, "UNINSTALL_PROTECTION_OPTION = " + uninstallProtection );
            if (uninstallProtection != null) {
                // Only the exact text "1" enables protection; "true" or "2" store false.
                editor2.putBoolean("Enable_Uninstall_Protection", ( uninstallProtection.compareTo("1") == 0 ));
            } else {
                editor2.remove("Enable_Uninstall_Protection");
            } 
            // When protection is off or missing, any lock screen currently shown is unlocked right
            // away, before the new values are committed.
            if (uninstallProtection == null || uninstallProtection.compareTo("1") != 0) {
                LockScreenActivity activity = LockScreenActivity.getInstance();
                if (activity != null) {
                    activity.unlock();
                }
            }

            String password = iniParser.getValue("Installation", "Uninstall_Password");
            if (password != null) {
                editor2.putString("Uninstall_Password", password);
            } else {
                editor2.remove("Uninstall_Password");
            }
            editor2.commit();

        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Removes only the protection flag and password and swallows any exception, so callers get no
     * signal of failure.
     */
    public static void clearUninstallProtection(Context context) {
        if (context == null) return;
        try {
            SharedPreferences preferences2 = context.getSharedPreferences(
                    "POLICY_SHARED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor2 = preferences2.edit();
            editor2.remove("Enable_Uninstall_Protection");
            editor2.remove("Uninstall_Password");
            editor2.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the current time as milliseconds since the epoch, written as a decimal string.
     */
    public static void saveLastSyncTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_sync_time", String.valueOf(new Date().getTime()));
        editor.commit();
    }

    /**
     * Returns "0" until saveLastSyncTime has run. clearPolicy does not reset it, because it lives
     * in TMMS_ENT_SETTINGS.
     */
    public static String getLastSyncTime(Context context) {
        return context.getSharedPreferences(
                "TMMS_ENT_SETTINGS", Context.MODE_PRIVATE).getString("last_sync_time", "0");
    }

     /**
      * The Knox setters below each write one POLICY_SHARED key. parseKnoxPolicy calls them, and
      * getKnoxPolicy reads them back.
      */
     public static void setKnoxEnableContainer(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_container", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnableContainer(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_container", false);
    }

   /**
    * Approved and blocked account lists are stored as the raw INI text; parseKnoxPolicy stores ""
    * when the key is missing.
    */
   public static void setKnoxAccountApproved(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_account_approved", value);
        editor2.commit();
    }

    public static String getKnoxAccountApproved(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_account_approved", "");
    }

   public static void setKnoxAccountBlocked(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_account_blocked", value);
        editor2.commit();
    }

    public static String getKnoxAccountBlocked(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_account_blocked", "");
    }

  public static void setKnoxAllowCamera(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_allow_camera", isEable);
        editor2.commit();
    }

    public static boolean isKnoxAllowCamera(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_allow_camera", false);
    }

    public static void setKnoxAllowDisplayShare(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_allow_display_share", isEable);
        editor2.commit();
    }

    public static boolean isKnoxAllowDisplayShare(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_allow_display_share", false);
    }

    public static void setKnoxEnableAutoFill(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_auto_fill", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnableAutoFill(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_auto_fill", false);
    }

    public static void setKnoxEnableCookies(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_cookies", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnableCookies(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_cookies", false);
    }

    public static void setKnoxEnableForceFraudWarning(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_force_fraud_warning", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnableForceFraudWarning(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_force_fraud_warning", false);
    }

   public static void setKnoxEnableJavascript(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_javascript", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnableJavascript(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_javascript", false);
    }

    public static void setKnoxEnablePopups(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_knox_enable_popups", isEable);
        editor2.commit();
    }

    public static boolean isKnoxEnablePopups(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_knox_enable_popups", false);
    }

    /**
     * The proxy enabled flag, server and port are written by parseKnoxPolicy on every parse, so
     * missing INI keys overwrite them with false or "".
     */
    public static void setHttpProxyEnabled(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_enable_http_proxy", isEable);
        editor2.commit();
    }

    public static boolean isHttpProxyEnabled(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_enable_http_proxy", false);
    }

   public static void setHttpProxyServer(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("http_proxy_server", value);
        editor2.commit();
    }

    public static String getHttpProxyServer(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("http_proxy_server", "");
    }

  public static void setHttpProxyPort(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("http_proxy_port", value);
        editor2.commit();
    }

    /**
     * Defaults to "80", but getKnoxPolicy reads the same key with a default of "". The two
     * disagree only while the key has never been written.
     */
    public static String getHttpProxyPort(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("http_proxy_port", "80");
    }


   public static void setPwdVisible(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("is_pwd_visible", isEable);
        editor2.commit();
    }

    public static boolean isPwdVisible(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("is_pwd_visible", false);
    }
  
    /**
     * Defaults to 10 when parseKnoxPolicy removed the key because the INI lacked it. getKnoxPolicy
     * uses the same default.
     */
    public static void setPwdMaxFailedAttempts(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_max_failed_attempts", value);
        editor2.commit();
    }

    public static int getPwdMaxFailedAttempts(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_max_failed_attempts", 10);
    }
    
   
   /**
    * Defaults to 2, the same default getKnoxPolicy applies.
    */
   public static void setPwdMinMutationOnChange(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_min_mutation_onchange", value);
        editor2.commit();
    }

    public static int getPwdMinMutationOnChange(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_min_mutation_onchange", 2);
    }
    
 
  /**
   * Defaults to 6 when no Knox policy has set a minimum length.
   */
  public static void setPwdMinLength(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_min_length", value);
        editor2.commit();
    }

    public static int getPwdMinLength(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_min_length", 6);
    }
   
   
   
   /**
    * Defaults to 600 when the key is absent; the unit is whatever the Knox INI supplies.
    */
   public static void setPwdMaxTimeToLock(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_max_time_to_lock", value);
        editor2.commit();
    }

    public static int getPwdMaxTimeToLock(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_max_time_to_lock", 600);
    }
   
  
   /**
    * Stored under pwd_pwd_history with a default of 2.
    */
   public static void setPwdHistory(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_pwd_history", value);
        editor2.commit();
    }

    public static int getPwdHistory(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_pwd_history", 2);
    }
        
 /**
  * No getter exists for this key in this class. getKnoxPolicy reads it directly with a default of
  * 0.
  */
 public static void setPwdQualityConfig(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_quality_config", value);
        editor2.commit();
    }
       
  /**
   * Defaults to 1 when the key is absent.
   */
  public static void setPwdMinComplexChars(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_min_complex_chars", value);
        editor2.commit();
    }

   public static int getPwdMinComplexChars(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_min_complex_chars", 1);
    }
 
   /**
    * getKnoxPolicy reads this value through the getter, so both use the default of 30.
    */
   public static void setPwdMaxPasswordAge(Context context, int value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putInt("pwd_max_password_age", value);
        editor2.commit();
    }

   public static int getPwdMaxPasswordAge(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getInt("pwd_max_password_age", 30);
    }
 
   /**
    * Disabled apps are kept as the raw INI string, "" when the INI omits them.
    */
   public static void setKnoxAppDisabled(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_app_disabled", value);
        editor2.commit();
    }

    public static String getKnoxAppDisabled(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_app_disabled", "");
    }

    public static void setKnoxAppInstallationApproved(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_app_installation_approved", value);
        editor2.commit();
    }

    public static String getKnoxAppInstallationApproved(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_app_installation_approved", "");
    }

   public static void setKnoxAppInstallationBlocked(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_app_installation_blocked", value);
        editor2.commit();
    }

    public static String getKnoxAppInstallationBlocked(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_app_installation_blocked", "");
    }
    
    /**
     * Defaults to false and is rewritten on every Knox parse.
     */
    public static void setAppUseBlockedList(Context context, boolean isEable) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putBoolean("app_use_blocked_list", isEable);
        editor2.commit();
    }

    public static boolean isAppUseBlockedList(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getBoolean("app_use_blocked_list", false);
    }
    
   /**
    * Holds the raw app_required value, a ';'-separated list of INI section names, or "" when the
    * policy lists none.
    */
   public static void setKnoxAppRequired(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_app_required", value);
        editor2.commit();
    }

    public static String getKnoxAppRequired(Context context)
    {
        return context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE).getString("knox_app_required", "");
    }
    
   
  /**
   * getKnoxPolicy reads this key with a default of "0". parseKnoxPolicy writes it only when the
   * INI has a sequence number.
   */
  public static void setKnoxSyncSequenceNumber(Context context, String value) {
        SharedPreferences preferences2 = context.getSharedPreferences(
                "POLICY_SHARED", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferences2.edit();
        editor2.putString("knox_sync_sequence_number", value);
        editor2.commit();
    }
   
    /**
     * Each boolean accepts "1" or a case-insensitive "true" and treats any other value as false.
     * Each value is committed as it is parsed, so a failure partway through leaves the earlier
     * values saved.
     */
    @SuppressLint("DefaultLocale")
    public static KnoxPolicy parseKnoxPolicy(InputStream is, Context context) {

        // Returns null only for a null stream. The lint suppression covers the toLowerCase()
        // calls, which use the default locale.
        if (is == null) return null;
        
        KnoxPolicy knoxPolicy = null;

        try {
            // The policy object is created before the parser, so after a logged IOException it is
            // non-null and the summary logging below can still read it.
            knoxPolicy = new KnoxPolicy();
            IniParser  iniParser = new IniParser(is);
            String is_enable_knox_container = iniParser.getValue("COMMON","is_enable_knox_container");
            // Container enabling is the one boolean here whose false case is not set on the
            // returned policy. The policy keeps its initial value, while false is still stored.
            if (is_enable_knox_container != null && (is_enable_knox_container.equals("1") || is_enable_knox_container.toLowerCase().equals("true"))) {
                knoxPolicy.setEnabled(true);
                setKnoxEnableContainer(context, true);
            }
            else{
               setKnoxEnableContainer(context, false);
            }
            
           String str_account_approved = iniParser.getValue("ACCOUNT","account_approved");
            // Missing text values are normalised to "" and stored, so an omitted list clears the
            // previous one instead of keeping it.
            if (str_account_approved == null) str_account_approved = "";
            knoxPolicy.setAccountApproved(str_account_approved);
            setKnoxAccountApproved(context, str_account_approved);
            
           String str_account_blocked = iniParser.getValue("ACCOUNT","account_blocked");
            if (str_account_blocked == null) str_account_blocked = "";
            knoxPolicy.setAccountBlocked(str_account_blocked);
            setKnoxAccountBlocked(context, str_account_blocked);
            

            boolean is_allow_camera = false;
            String str_is_allow_camera = iniParser.getValue("RESTRICTION","is_allow_camera");
            if (str_is_allow_camera != null) {
                if((str_is_allow_camera.equals("1") || str_is_allow_camera.toLowerCase().equals("true")))
                    is_allow_camera = true;
             }
            knoxPolicy.setAllowCamera(is_allow_camera);
            setKnoxAllowCamera(context, is_allow_camera);
            
            boolean is_allow_display_share = false;
            String str_is_allow_display_share = iniParser.getValue("RESTRICTION","is_allow_display_share");
            if (str_is_allow_display_share != null) {
                if((str_is_allow_display_share.equals("1") || str_is_allow_display_share.toLowerCase().equals("true")))
                    is_allow_display_share = true;
            }
            knoxPolicy.setAllowDisplayShare(is_allow_display_share);
            setKnoxAllowDisplayShare(context, is_allow_display_share);
            
            boolean is_enable_auto_fill = false;
            String str_is_enable_auto_fill = iniParser.getValue("BROWSER","is_enable_auto_fill");
            if (str_is_enable_auto_fill != null) {
                if((str_is_enable_auto_fill.equals("1") || str_is_enable_auto_fill.toLowerCase().equals("true")))
                    is_enable_auto_fill = true;
            }
            knoxPolicy.setEnableAutoFill(is_enable_auto_fill);
            setKnoxEnableAutoFill(context, is_enable_auto_fill);
            
            boolean is_enable_cookies = false;
            String str_is_enable_cookies = iniParser.getValue("BROWSER","is_enable_cookies");
            if (str_is_enable_cookies != null) {
                if((str_is_enable_cookies.equals("1") || str_is_enable_cookies.toLowerCase().equals("true")))
                    is_enable_cookies = true;
            }
            knoxPolicy.setEnableCookies(is_enable_cookies);
            setKnoxEnableCookies(context, is_enable_cookies);
            
            boolean is_enable_force_fraud_warning = false;
            String str_is_enable_force_fraud_warning = iniParser.getValue("BROWSER","is_enable_force_fraud_warning");
            if (str_is_enable_force_fraud_warning != null) {
                if((str_is_enable_force_fraud_warning.equals("1") || str_is_enable_force_fraud_warning.toLowerCase().equals("true")))
                    is_enable_force_fraud_warning = true;
            }
            knoxPolicy.setEnableForceFraudWarning(is_enable_force_fraud_warning);
            setKnoxEnableForceFraudWarning(context, is_enable_force_fraud_warning);
            
            boolean is_enable_javascript = false;
            String str_is_enable_javascript = iniParser.getValue("BROWSER","is_enable_javascript");
            if (str_is_enable_javascript != null) {
                if((str_is_enable_javascript.equals("1") || str_is_enable_javascript.toLowerCase().equals("true")))
                    is_enable_javascript = true;
            }
            knoxPolicy.setEnableJavascript(is_enable_javascript);
            setKnoxEnableJavascript(context, is_enable_javascript);
            
            boolean is_enable_popups = false;
            String str_is_enable_popups = iniParser.getValue("BROWSER","is_enable_popups");
            if (str_is_enable_popups != null) {
                if((str_is_enable_popups.equals("1") || str_is_enable_popups.toLowerCase().equals("true")))
                    is_enable_popups = true;
            }
            knoxPolicy.setEnablePopups(is_enable_popups);
            setKnoxEnablePopups(context, is_enable_popups);
            
            boolean is_enable_proxy = false;
            String str_is_enable_proxy = iniParser.getValue("BROWSER","is_enable_http_proxy");
            if (str_is_enable_proxy != null) {
                if((str_is_enable_proxy.equals("1") || str_is_enable_proxy.toLowerCase().equals("true")))
                    is_enable_proxy = true;
            }
            knoxPolicy.setEnableProxy(is_enable_proxy);
            setHttpProxyEnabled(context, is_enable_proxy);            
            
            String str_http_proxy_server = iniParser.getValue("BROWSER","http_proxy_server");
            if (str_http_proxy_server == null) str_http_proxy_server = "";
            knoxPolicy.setProxyServer(str_http_proxy_server);
            setHttpProxyServer(context, str_http_proxy_server);
            
            String str_http_proxy_port = iniParser.getValue("BROWSER","http_proxy_port");
            // A missing port is stored as "", which hides the "80" default of getHttpProxyPort.
            if (str_http_proxy_port == null) str_http_proxy_port = "";
            knoxPolicy.setProxyPort(str_http_proxy_port);
            setHttpProxyPort(context, str_http_proxy_port);
             
            
            boolean is_pwd_visible = false;
            String str_is_pwd_visible = iniParser.getValue("PASSWORD","pwd_is_visible");
            Log.d(TAG, "is_pwd_visible from the ini is " + str_is_pwd_visible );
            if (str_is_pwd_visible != null) {
                if((str_is_pwd_visible.equals("1") || str_is_pwd_visible.toLowerCase().equals("true")))
                    is_pwd_visible = true;
            }
            knoxPolicy.setPwdVisible(is_pwd_visible);
            setPwdVisible(context, is_pwd_visible); 
          
 
           String pwd_max_failed_attempts = iniParser.getValue("PASSWORD", "pwd_max_failed_attempts");
            // Each missing integer removes its key, so the getters fall back to their defaults:
            // 10, 2, 6, 600, 2, 0, 1 and 30 in the order parsed.
            if (pwd_max_failed_attempts == null) {
                Log.d(TAG, "no knox pwd_max_failed_attempts in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_max_failed_attempts");
                editor.commit();
            }else{
                int pwdMaxFailedAttempts;
                // Integer.valueOf throws NumberFormatException for text such as "ten", which
                // propagates to the caller. The integers after it and the app list sync are then
                // skipped, while everything earlier is already committed.
                pwdMaxFailedAttempts = Integer.valueOf(pwd_max_failed_attempts);
                knoxPolicy.setPwdMaxFailedAttempts(pwdMaxFailedAttempts);
                setPwdMaxFailedAttempts(context, pwdMaxFailedAttempts);
              }

            String pwd_min_mutation_onchange = iniParser.getValue("PASSWORD", "pwd_min_mutation_onchange");
            if (pwd_min_mutation_onchange == null) {
                Log.d(TAG, "no knox pwd_min_mutation_onchange in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_min_mutation_onchange");
                editor.commit();
           }else{
                int pwdMinMutationOnChange;
                pwdMinMutationOnChange = Integer.valueOf(pwd_min_mutation_onchange);
                knoxPolicy.setPwdMinMutationOnChange(pwdMinMutationOnChange);
                setPwdMinMutationOnChange(context, pwdMinMutationOnChange);
            }

            String pwd_min_length = iniParser.getValue("PASSWORD", "pwd_min_length");
            if (pwd_min_length == null) {
                Log.d(TAG, "no knox pwd_min_length in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_min_length");
                editor.commit();
           }else{
                int pwdMinLength;
                pwdMinLength = Integer.valueOf(pwd_min_length);
                knoxPolicy.setPwdMinLength(pwdMinLength);
                setPwdMinLength(context, pwdMinLength);
            }

            String pwd_max_time_to_lock = iniParser.getValue("PASSWORD", "pwd_max_time_to_lock");
            if (pwd_max_time_to_lock == null) {
                Log.d(TAG, "no knox pwd_max_time_to_lock in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_max_time_to_lock");
                editor.commit();
           }else{
                int pwdMaxTimeToLock;
                pwdMaxTimeToLock = Integer.valueOf(pwd_max_time_to_lock);
                knoxPolicy.setPwdMaxTimeToLock(pwdMaxTimeToLock);
                setPwdMaxTimeToLock(context, pwdMaxTimeToLock);
            }

            String pwd_pwd_history = iniParser.getValue("PASSWORD", "pwd_pwd_history");
            if (pwd_pwd_history == null) {
                Log.d(TAG, "no knox pwd_pwd_history in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_pwd_history");
                editor.commit();
           }else{
                int pwdPwdHistory;
                pwdPwdHistory = Integer.valueOf(pwd_pwd_history);
                knoxPolicy.setPwdHistory(pwdPwdHistory);
                setPwdHistory(context, pwdPwdHistory);
            }

            String pwd_quality_config = iniParser.getValue("PASSWORD", "pwd_quality_config");
            if (pwd_quality_config == null) {
                Log.d(TAG, "no knox pwd_quality_config in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_quality_config");
                editor.commit();
           }else{
                int pwdQualityConfig;
                pwdQualityConfig = Integer.valueOf(pwd_quality_config);
                knoxPolicy.setPwdQualityConfig(pwdQualityConfig);
                setPwdQualityConfig(context, pwdQualityConfig);
            }

            String pwd_min_complex_chars = iniParser.getValue("PASSWORD", "pwd_min_complex_chars");
            if (pwd_min_complex_chars == null) {
                Log.d(TAG, "no knox pwd_min_complex_chars in ini file");
               SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_min_complex_chars");
                editor.commit();
           }else{
                int pwdMinComplexChars;
                pwdMinComplexChars = Integer.valueOf(pwd_min_complex_chars);
                knoxPolicy.setPwdMinComplexChars(pwdMinComplexChars);
                setPwdMinComplexChars(context, pwdMinComplexChars);
            }

            String pwd_max_password_age = iniParser.getValue("PASSWORD", "pwd_max_password_age");
            if (pwd_max_password_age == null) {
                Log.d(TAG, "no knox str_pwd_max_password_age in ini file");
                SharedPreferences preferences = context.getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.remove("pwd_max_password_age");
                editor.commit();
            }else{
                int pwdMaxPasswordAge;
                pwdMaxPasswordAge = Integer.valueOf(pwd_max_password_age);
                knoxPolicy.setPwdMaxPasswordAge(pwdMaxPasswordAge);
                setPwdMaxPasswordAge(context, pwdMaxPasswordAge);
            }
            
             
           String str_app_disabled = iniParser.getValue("APP","app_disabled");
            if (str_app_disabled == null) str_app_disabled = "";
            knoxPolicy.setAppDisabled(str_app_disabled);
            setKnoxAppDisabled(context, str_app_disabled);
            
            
           String str_app_installation_approved = iniParser.getValue("APP","app_installation_approved");
            if (str_app_installation_approved == null) str_app_installation_approved = "";
            knoxPolicy.setAppInstallationApproved(str_app_installation_approved);
            setKnoxAppInstallationApproved(context, str_app_installation_approved);
            
           String str_app_installation_blocked = iniParser.getValue("APP","app_installation_blocked");
            if (str_app_installation_blocked == null) str_app_installation_blocked = "";
            knoxPolicy.setAppInstallationBlocked(str_app_installation_blocked);
            setKnoxAppInstallationBlocked(context, str_app_installation_blocked);
            
            boolean app_use_blocked_list = false;
            String str_app_use_blocked_list = iniParser.getValue("APP","app_use_blocked_list");
            if (str_app_use_blocked_list != null) { 
                if((str_app_use_blocked_list.equals("1") || str_app_use_blocked_list.toLowerCase().equals("true")))
                    app_use_blocked_list = true;
             }
            knoxPolicy.setAppUseBlockedList(app_use_blocked_list);
            setAppUseBlockedList(context, app_use_blocked_list);
            

            // app_required names INI sections; each section supplies PackageName, Version and File
            // for one app to be pushed.
            String iniValue = iniParser.getValue("APP", "app_required");

            AppPushDatabase database = AppPushDatabase.getInstance(context);
            // The previous entries are loaded once, before any change, so the removal pass below
            // compares against the pre-parse database contents.
            List<AppPushDatabase.PushEntry> previousEntries = database.getKnoxApps();

            List<String> packageNames = new ArrayList<String>();
            List<String> deletedCanUseFiles = new ArrayList<String>();


            if (iniValue != null) {
                // Splits on ';' and trims. For example, "app1; app2" gives sections "app1" and
                // "app2".
                List<String> index = Utils.splitTrimmed(iniValue, ";");
                String localPackage, localVersion, localFile;
                for (String i : index) {
                    localPackage = iniParser.getValue(i, "PackageName");
                    localVersion = iniParser.getValue(i, "Version");
                    localFile = iniParser.getValue(i, "File");

                    packageNames.add(localPackage);

                    // A new package is saved; a package whose version differs is deleted and
                    // re-saved, and its old file is queued for deletion. For example, stored A
                    // version 1 with INI A version 2 replaces the entry and queues A's old file.
                    AppPushDatabase.PushEntry entry = AppPushDatabase.findEntryByPackage(previousEntries, localPackage);
                    if (entry == null) {
                        database.saveKnoxApp(localFile, localPackage, localVersion);
                    } else if (! entry.version.equals(localVersion)) {
                        database.deleteKnoxApp(localPackage);
                        database.saveKnoxApp(localFile, localPackage, localVersion);
                        deletedCanUseFiles.add(entry.locate);
                    }
                }

                // Packages stored before but not listed now are deleted and their files queued.
                // Stored B with an INI listing only A and C removes B.
                for (AppPushDatabase.PushEntry entry : previousEntries) {
                    if (! packageNames.contains(entry.packageName)) {
                        database.deleteKnoxApp(entry.packageName);
                        deletedCanUseFiles.add(entry.locate);
                    }
                }

            } else {
                // With no required apps, every stored Knox app is cleared and all their files are
                // queued. The stored and returned list becomes "".
                iniValue = "";
                database.clearKnoxApps();
                for (AppPushDatabase.PushEntry entry : previousEntries) {
                    deletedCanUseFiles.add(entry.locate);
                }
            }

            knoxPolicy.setAppRequired(iniValue);
            setKnoxAppRequired(context, iniValue);

            // The database is closed before the files are deleted, so file removal happens only
            // after all database changes are done.
            database.close();

            for (String file : deletedCanUseFiles) {
                // Entries with an empty path are skipped, and only files that still exist are
                // deleted. A failed delete is not reported.
                if (file.length() > 0) {
                    File f = new File(file);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
            
            // Without a sequence number, the stored Knox sync flag keeps its previous value.
            String syncFlag = iniParser.getValue("SyncFlag", "SequenceNumber");
           if (syncFlag != null) {
               knoxPolicy.setSyncFlag(syncFlag);
               setKnoxSyncSequenceNumber(context, syncFlag);
           }
           
            
        } catch (IOException e1) {
            Log.d(TAG, e1.toString());
            e1.printStackTrace();
        }
        
        // These log lines run after the try block for both a normal parse and a logged
        // IOException, but not when a NumberFormatException propagates.
        Log.d(TAG, "++++++++ Knox Policy begins ++++++++++++++++++");
        Log.d(TAG, "Is_enable_knox_container = " + knoxPolicy.getEnabled() );
        Log.d(TAG, "Account_approved = " + knoxPolicy.getAccountApproved() );
        Log.d(TAG, "Account_blocked = " + knoxPolicy.getAccountBlocked() );
        Log.d(TAG, "Is_allow_camera = " + knoxPolicy.getAllowCamera() );
        Log.d(TAG, "Is_allow_display_share = " + knoxPolicy.getAllowDisplayShare() );
        Log.d(TAG, "Is_enable_auto_fill = " + knoxPolicy.getEnableAutoFill() );
        Log.d(TAG, "Is_enable_cookies = " + knoxPolicy.getEnableCookies() );
        Log.d(TAG, "Is_enable_force_fraud_warning = " + knoxPolicy.getEnableForceFraudWarning() ); 
        Log.d(TAG, "Is_enable_javascript = " + knoxPolicy.getEnableJavascript() );
        Log.d(TAG, "Is_enable_popups = " + knoxPolicy.getEnablePopups() );  
        Log.d(TAG, "Is_enable_proxy = " + knoxPolicy.getEnableProxy() ); 
        Log.d(TAG, "proxy Server = " + knoxPolicy.getProxyServer() );
        Log.d(TAG, "proxy port = " + knoxPolicy.getProxyPort() ); 
        Log.d(TAG, "is_pwd_visible = " + knoxPolicy.getPwdVisible() );
        Log.d(TAG, "pwd_max_failed_attempts = " + knoxPolicy.getPwdMaxFailedAttempts() );
        Log.d(TAG, "pwd_min_mutation_onchange = " + knoxPolicy.getPwdMinMutationOnChange() );
        Log.d(TAG, "pwd_min_length = " + knoxPolicy.getPwdMinLength() );
        Log.d(TAG, "pwd_max_time_to_lock = " + knoxPolicy.getPwdMaxTimeToLock() );
        Log.d(TAG, "pwd_pwd_history = " + knoxPolicy.getPwdHistory() );
        Log.d(TAG, "pwd_quality_config = " + knoxPolicy.getPwdQualityConfig() ); 
        Log.d(TAG, "pwd_min_complex_chars = " + knoxPolicy.getPwdMinComplexChars() ); 
        Log.d(TAG, "pwd_max_password_age = " + knoxPolicy.getPwdMaxPasswordAge() );
        Log.d(TAG, "App_disabled = " + knoxPolicy.getAppDisabled() );
        Log.d(TAG, "App_use_blocked_list = " + knoxPolicy.getAppUseBlockedList() ); 
        Log.d(TAG, "App_installation_approved = " + knoxPolicy.getAppInstallationApproved() );
        Log.d(TAG, "App_installation_blocked = " + knoxPolicy.getAppInstallationBlocked() ); 
        Log.d(TAG, "App_required = " + knoxPolicy.getAppRequired() ); 
        Log.d(TAG, "Syncflag_sequence_number = " + knoxPolicy.getSyncFlag() ); 
        Log.d(TAG, "++++++++ Knox Policy end ++++++++++++++++++");


        return knoxPolicy;
    }
    
    
    /**
     * Rebuilds a Knox policy only from POLICY_SHARED. Defaults apply only to keys never written or
     * removed by parseKnoxPolicy.
     */
    public static KnoxPolicy getKnoxPolicy(Context context) {
        KnoxPolicy knoxPolicy = new KnoxPolicy();
        SharedPreferences preferences2 = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        
        knoxPolicy.setSyncFlag(preferences2.getString("knox_sync_sequence_number", "0"));
        
        knoxPolicy.setEnabled( preferences2.getBoolean("is_knox_enable_container", false) );
        knoxPolicy.setAccountApproved( preferences2.getString("knox_account_approved", "") );
        knoxPolicy.setAccountBlocked( preferences2.getString("knox_account_blocked", "") );
        knoxPolicy.setAllowCamera( preferences2.getBoolean("is_knox_allow_camera", false) );
        knoxPolicy.setAllowDisplayShare( preferences2.getBoolean("is_knox_allow_display_share", false) );
        knoxPolicy.setEnableAutoFill( preferences2.getBoolean("is_knox_enable_auto_fill", false));
        knoxPolicy.setEnableCookies( preferences2.getBoolean("is_knox_enable_cookies", false) );
        knoxPolicy.setEnableForceFraudWarning( preferences2.getBoolean("is_knox_enable_force_fraud_warning", false ));
        // JavaScript defaults to true here, while isKnoxEnableJavascript defaults to false. The
        // two differ only before any Knox policy has been parsed.
        knoxPolicy.setEnableJavascript( preferences2.getBoolean("is_knox_enable_javascript", true));
        knoxPolicy.setEnablePopups( preferences2.getBoolean("is_knox_enable_popups", false) );
        knoxPolicy.setEnableProxy( preferences2.getBoolean("is_enable_http_proxy", false) );
        knoxPolicy.setProxyServer( preferences2.getString("http_proxy_server", "") );
        // The proxy port defaults to "" here but to "80" in getHttpProxyPort.
        knoxPolicy.setProxyPort(preferences2.getString("http_proxy_port", ""));
        knoxPolicy.setPwdVisible(preferences2.getBoolean("is_pwd_visible", false));
        knoxPolicy.setPwdMaxFailedAttempts(preferences2.getInt("pwd_max_failed_attempts", 10));
        knoxPolicy.setPwdMinMutationOnChange(preferences2.getInt("pwd_min_mutation_onchange", 2));
        knoxPolicy.setPwdMinLength(preferences2.getInt("pwd_min_length", 6));
        knoxPolicy.setPwdMaxTimeToLock(preferences2.getInt("pwd_max_time_to_lock", 600));
        knoxPolicy.setPwdHistory(preferences2.getInt("pwd_pwd_history", 2));
        knoxPolicy.setPwdQualityConfig(preferences2.getInt("pwd_quality_config", 0));
        knoxPolicy.setPwdMinComplexChars(preferences2.getInt("pwd_min_complex_chars", 1));
        knoxPolicy.setPwdMaxPasswordAge(getPwdMaxPasswordAge(context));
        knoxPolicy.setAppDisabled(preferences2.getString("knox_app_disabled", ""));
        knoxPolicy.setAppInstallationApproved(preferences2.getString("knox_app_installation_approved", ""));
        knoxPolicy.setAppInstallationBlocked(preferences2.getString("knox_app_installation_blocked", ""));
        knoxPolicy.setAppUseBlockedList( preferences2.getBoolean("app_use_blocked_list", false) );
        knoxPolicy.setAppRequired(preferences2.getString("knox_app_required", ""));
      
        return knoxPolicy;
    }

    /**
     * Reports whether a global INI differs from what saveGlobalPolicy last stored, checking the
     * same fields in the same order and returning at the first difference. A key missing from the
     * INI never counts as a change. Any exception, including a failed parse, yields false.
     */
    public static boolean hasPolicyChanged(InputStream is, Context context) {
        if (is == null) return false;

        try {
            IniParser iniParser = new IniParser(is);
            SharedPreferences preferences

            = context.getSharedPreferences("POLICY_SHARED",
                    Context.MODE_PRIVATE);

            // The int fields are compared as text. A missing stored int reads -1, so an INI value
            // such as "8080" counts as changed even though getInternetAddress would default to the
            // same port.
            int originValue = -1;

            String newObjectString = iniParser.getValue("INTERNET",
                "ip");
            // A missing stored IP reads "". A new non-null IP that differs from it, including the
            // first IP ever received, is a change.
            String oldObjectString = preferences.getString("internet_ip", "");

            if (newObjectString != null && ! newObjectString.equals(oldObjectString)) {
                return true;
            }

            newObjectString = iniParser.getValue("INTERNET",
                    "host_name");
            oldObjectString = preferences.getString("internet_host", "");
            if (newObjectString != null && ! newObjectString.equals(oldObjectString)) {
                return true;
            }
            
            newObjectString = iniParser.getValue("INTERNET",
                    "http_type");
            // For example, INI "3" against a stored 3 is equal. INI "03" against a stored 3
            // differs because "03" is not "3", so it reports a change.
            originValue = preferences.getInt("internet_port_flag", -1);
            if (newObjectString != null && 
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }

            newObjectString = iniParser.getValue("INTERNET",
                    "http_port");
            originValue = preferences.getInt("internet_http_port", -1);
            if (newObjectString != null && 
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }
            
            newObjectString = iniParser.getValue("INTERNET",
                    "https_port");
            originValue = preferences.getInt("internet_https_port", -1);
            if (newObjectString != null &&
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }

            newObjectString = iniParser.getValue("INTRANET",
                    "ip");
            oldObjectString = preferences.getString("intranet_ip", "");
            if (newObjectString != null && ! newObjectString.equals(oldObjectString)) {
                return true;
            }

            newObjectString = iniParser.getValue("INTRANET",
                    "host_name");
            oldObjectString = preferences.getString("intranet_host", "");
            if (newObjectString != null && ! newObjectString.equals(oldObjectString)) {
                return true;
            }
            
            newObjectString = iniParser.getValue("INTRANET",
                    "http_type");
            originValue = preferences.getInt("intranet_port_flag", -1);
            if (newObjectString != null && 
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }

            newObjectString = iniParser.getValue("INTRANET",
                    "http_port");
            originValue = preferences.getInt("intranet_http_port", -1);
            if (newObjectString != null && 
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }
            
            newObjectString = iniParser.getValue("INTRANET",
                    "https_port");
            originValue = preferences.getInt("intranet_https_port", -1);
            if (newObjectString != null &&
                ! newObjectString.equals(String.valueOf(originValue))) {
                return true;
            }            
        
            String syncFlag = iniParser.getValue("SyncFlag", "SequenceNumber");
            // The default here is "", not the "0" that getGlobalSyncFlag uses, so any sequence
            // number counts as new when none is stored.
            oldObjectString = preferences.getString("GLOBAL_SYNC_FLAG", "");
            if (syncFlag != null && ! syncFlag.equals(oldObjectString)) {
                return true;
            }

            String ac =  iniParser.getValue("AC", "AC_Code");
            oldObjectString = RegisterSharedPreferencesHandler.getAcCode(context);
            // An empty AC code is ignored, matching saveGlobalPolicy, which never stores an empty
            // code.
            if (ac != null && ac.length() != 0 && ! ac.equals(oldObjectString)) {
                return true;
            }


            String key = iniParser.getValue("SMS", "Public_RSA_Key");
            oldObjectString = RegisterSharedPreferencesHandler.getPublicRsaKey(context);
            // The RSA key is compared only when non-empty, the same condition under which
            // saveGlobalPolicy stores it.
            if (! TextUtils2.isEmpty(key) && ! key.equals(oldObjectString)) {
                return true;
            }

            String ac_type =  iniParser.getValue("ACStatus", "AC_Type");
            oldObjectString = preferences.getString("AC_Type", "");
            if (! TextUtils2.isEmpty(ac_type) && ! ac_type.equals(oldObjectString)) {
                return true;
            }

            String regiserValue = iniParser.getValue("UnregisterSettings", "Is_Enable_Unregister");
            boolean oldBooleanValue = preferences.getBoolean("Is_Enable_Unregister", false);
            if (! TextUtils2.isEmpty(regiserValue) ) {
                // This is a change only when the INI's boolean meaning differs from the stored
                // one. "0" against stored true, or any other value against stored false, returns
                // true.
                if (regiserValue.equals("0") && oldBooleanValue) {
                    return true;
                } else if (! regiserValue.equals("0") && ! oldBooleanValue) {
                    return true;
                }
            }

            String statusValue = iniParser.getValue("ACStatus", "AC_Status");
            oldBooleanValue = preferences.getBoolean("AC_Status", false);
            if (! TextUtils2.isEmpty(statusValue) ) {
                // AC_Status uses the same rule. Because the stored default is false, a first "1"
                // counts as a change while a first "0" does not.
                if (statusValue.equals("0") && oldBooleanValue) {
                    return true;
                } else if (! statusValue.equals("0") && ! oldBooleanValue) {
                    return true;
                }
            }

        } catch (IOException e1) {
            // Both catch blocks fall through to return false, so an unreadable INI is treated as
            // unchanged.
            e1.printStackTrace();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        return false;
    }


}
