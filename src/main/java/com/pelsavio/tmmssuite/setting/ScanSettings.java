package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.defaults.AntimalwareIni;
import com.pelsavio.tmmssuite.defaults.AntimalwareSettings;

/**
 * This class stores configs for antimalware module.
 */
public class ScanSettings {

    /**
     * The static field is overwritten by each new instance, so all instances read the most
     * recently opened handle.
     */
    private static SharedPreferences scanPreferences = null;
    private SharedPreferences sharePreferences = null;
    /**
     * Shares the same monitor as every other user of the interned "scan_preference" literal.
     */
    private String scanTypeKey = "security_scan_type";
    private String mitmBlockKey = "block_network_for_mitm";
    private String rogueAccessBlockKey = "block_network_for_rogue_access";

    private AntimalwareSettings defaults;

    public ScanSettings(Context context) {
        scanPreferences = context.getSharedPreferences("scan_preference", Context.MODE_PRIVATE);
        // Some settings live in "share_preference", the file SharedFileControl uses, and not in
        // the scan file.
        sharePreferences = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        defaults = AntimalwareSettings.getInstance(AntimalwareIni.getInstance(), context);
    }

    /**
     * Set the time of last scan job.
     */
    public void setLastScanTime(String sLastScanTime) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putString("lastscantime", sLastScanTime);
            editor.commit();
        }
    }

    /**
     * Set the scanType of last scan job.
     */
    public void setLastScanType(int scanType) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putInt("lastScanType", scanType);
            editor.commit();
        }
    }

    /**
     * Set the file count of last scan job.
     */
    public void setLastScanFileCount(int nCount) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putInt("lastScanFileCount", nCount);
            editor.commit();
        }
    }

    /**
     * Set if the last scan was succeed.
     */
    public void setLastScanSuccess(boolean isSuccess) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean("lastScanSuccess", isSuccess);
            editor.commit();
        }
    }

    /**
     * Get the scanType of last scan job.
     * 
     * @return return the scanType of last scan job, if no last scan job,
     *         return -1.
     */
    public int getLastScanType() {
        synchronized ("scan_preference") {
            // Returns -1 when no scan has been recorded.
            return scanPreferences.getInt("lastScanType", -1);
        }
    }

    /**
     * Get the file count of last scan job.
     * 
     * @return return the scan file count of last scan job, or -1 if none.
     */
    public int getLastScanFileCount() {
        synchronized ("scan_preference") {
            return scanPreferences.getInt("lastScanFileCount", -1);
        }
    }

    /**
     * Get if the last scan was succeed.
     * 
     * @return Default is true.
     */
    public boolean isLastScanSuccess() {
        synchronized ("scan_preference") {
            // Defaults to true, so the absence of any scan reads as success.
            return scanPreferences.getBoolean("lastScanSuccess", true);
        }
    }

    /**
     * Get the last scan time.
     */
    public String getLastScanTime() {
        synchronized ("scan_preference") {
            // Values not yet stored fall back to the antimalware ini defaults.
            return scanPreferences.getString("lastscantime", defaults.getLastScanTime());
        }
    }
    
    /**
     * Get Last Update Time.
     */    
    public String getLastUpdateTime() {
        synchronized ("scan_preference") {
            return scanPreferences.getString("lastupdatetime", defaults.getLastUpdateTime());
        }
    }
    
    /**
     * Set Last Update Time.
     */
    public void setLastUpdateTime(String strUpdateTime) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putString("lastupdatetime", strUpdateTime);
            editor.commit();
        }
    }    

    /**
     * Get scan pattern version.
     */
    public String getLastPatternVersion() {
        synchronized ("scan_preference") {
            return scanPreferences.getString("lastPatternVer", defaults.getPatternVersion());
        }
    }

    /**
     * Set scan pattern version.
     */
    public void setLastPatternVersion(String strPatternVer) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putString("lastPatternVer", strPatternVer);
            editor.commit();
        }
    }

    /**
     * @return Update AU address.
     */
    public String getAuAddress() {
        synchronized ("scan_preference") {
            return scanPreferences.getString("auAddress", defaults.getAuAddress());
        }
    }

    /**
     * Set schedule scan enabled state.
     * 
     * @param isEnable enabled or not.
     */
    public void setScheduleScanEnabled(boolean isEnable) {
        // Written to the shared file while holding the scan_preference lock. SharedFileControl
        // does not take that lock when it writes the same file.
        synchronized ("scan_preference") {
            Editor editor = sharePreferences.edit();
            editor.putBoolean("Enable_Schedule_Scan", isEnable);
            editor.commit();
        }
    }

    /**
     * @return Cloud Service enabled or not.
     */
    public boolean isCloudScan() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean("cloudScan", defaults.isCloudScan());
        }
    }

    public boolean isMitmBlocked() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean(mitmBlockKey, false);
        }
    }

    public void setMitmBlocked(boolean blockenable) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean(mitmBlockKey, blockenable);

            editor.commit();
        }
    }

    public boolean isRogueAccessBlocked() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean(rogueAccessBlockKey, false);
        }
    }

    public void setRogueAccessBlocked(boolean blockenable) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean(rogueAccessBlockKey, blockenable);

            editor.commit();
        }
    }
    
    public void setSdcardApkOption(int ison) {
        synchronized ("scan_preference") {
            Editor editor = sharePreferences.edit();
            editor.putInt("sdcard_apk_option", ison);
            editor.commit();
        }
    }

    public int getSdcardApkOption() {
        synchronized ("scan_preference") {
            // Defaults to 2 when the option has never been set.
            return sharePreferences.getInt("sdcard_apk_option",2);
        }
    }

    public boolean isAutoScan() {
        synchronized ("scan_preference") {
            // Auto scan is on unless it has been explicitly turned off.
            return sharePreferences.getBoolean("auto_scan", true);
        }
    }

    public void setAutoScan(boolean isAuto) {
        synchronized ("scan_preference") {
            Editor editor = sharePreferences.edit();
            editor.putBoolean("auto_scan", isAuto);
            editor.commit();
        }
    }

    public void setSdcardSwitch(boolean ischecked) {
        synchronized ("scan_preference") {
            Editor editor = sharePreferences.edit();
            editor.putBoolean("sdcard_switch", ischecked);
            editor.commit();
        }
    }

    public boolean isSdcardSwitch() {
        synchronized ("scan_preference") {
            return sharePreferences.getBoolean("sdcard_switch", false);
        }
    }

    /**
     * Set real-time update enable / disable.
     * @param useRtScan RtUpdate enable, disable.
     */
    public void setRtUpdate(boolean useRtScan) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean("rtUpdate", useRtScan);
            editor.commit();
        }
    }

    /**
     * @return Real-time update enable / disable.
     */
    public boolean isRtUpdate() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean("rtUpdate", defaults.isRealtimeUpdate());
        }
    }  
    
    /**
     * @return Privacy real-time scan enable / disable.
     */
    public boolean isPrivacyRtScan() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean("privacyRTScan", defaults.isPrivacyRtScan());
        }
    }
    
    /**
     * @param enable Privacy real-time scan enable / disable.
     */
    public void setPrivacyRtScan(boolean enable) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean("privacyRTScan", enable);
            editor.commit();
        }
    }
    
    /**
     * @return Need to scan Facebook.
     */
    public boolean isFacebookScan() {
        synchronized ("scan_preference") {
            // Defaults to false and does not consult the defaults object.
            return scanPreferences.getBoolean("facebookScan", false);
        }
    }
    
    /**
     * @param enable Whether to scan Facebook.
     */
    public void setFacebookScan(boolean enable) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean("facebookScan", enable);
            editor.commit();
        }
    }
    
    /**
     * @return Sdcard Privacy Scan enable / disable.
     */
    public boolean isPrivacySdcardScan() {
        synchronized ("scan_preference") {
            return scanPreferences.getBoolean("privacySDCardScan", defaults.isPrivacySdcardScan());
        }
    }
    
    /**
     * Set Sdcard Privacy Scan enable / disable.
     * @param enable enable / disable
     */
    public void setPrivacySdcardScan(boolean enable) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putBoolean("privacySDCardScan", enable);
            editor.commit();
        }
    }

    /**
     * @return Update interval.
     */
    public int getUpdateInterval() {
        synchronized ("scan_preference") {
            return scanPreferences.getInt("updateInterval", defaults.getInterval());
        }
    }

    /**
     * Set update interval value.
     * @param nInterval update interval value.
     */
    public void setUpdateInterval(int nInterval) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putInt("updateInterval", nInterval);
            editor.commit();
        }
    }
    
    /**
     * @return Return Mars Thread Number. 
     */
    public int getMarsThreadNumber() {
        synchronized ("scan_preference") {
            return scanPreferences.getInt("marsThreadNumber", defaults.getMarsThreadNumber());
        }
    }
    
    /**
     * Set the scan type in scan activity.
     * 
     * @param scanType
     */
    public void setScanType(int scanType) {
        synchronized ("scan_preference") {
            Editor editor = scanPreferences.edit();
            editor.putInt(scanTypeKey, scanType);
            editor.commit();
        }
    }

    public int getScanType() {
        synchronized ("scan_preference") {
            // Defaults to 15 when no scan type has been stored.
            return scanPreferences.getInt(scanTypeKey, 15);
        }
    }

    /**
     * Scan and update states ("Running", "Quit") shared with the AU side in "SCAN_AU_SHARED"; a
     * state never written reads as "N/A".
     */
    public static String getScanStatus() {
        return getAuState("KEY_MANUAL_SCAN_STATUS");
    }

    public static void setScanStatus(String status) {
        setAuState("KEY_MANUAL_SCAN_STATUS", status);
    }

    public static String getScheduledScanStatus() {
        return getAuState("KEY_REALTIME_SCAN_STATUS");
    }

    public static String getUpdateStatus() {
        return getAuState("KEY_AU_STATUS");
    }

    public static void setUpdateStatus(String status) {
        setAuState("KEY_AU_STATUS", status);
    }

    private static String getAuState(String key) {
        synchronized ("SCAN_AU_SHARED") {
            return AppContextHolder.getContext().getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE)
                    .getString(key, "N/A");
        }
    }

    private static void setAuState(String key, String status) {
        synchronized ("SCAN_AU_SHARED") {
            Editor editor = AppContextHolder.getContext().getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE).edit();
            editor.putString(key, status);
            editor.commit();
        }
    }
}
