/*
 * Gives static access to flags and values in the "share_preference" preferences file: wipe, lock
 * and SIM flags, the first-scan alert, a pattern-update marker, counts, schedule results and
 * downloaded-package data. init(Context) must run before any accessor, because preferences starts
 * null and every method uses it. Each setter opens its own editor and commits synchronously. No
 * method here takes a lock. ScanSettings writes other keys into the same file.
 */
package com.pelsavio.tmmssuite.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class SharedFileControl 
{

    private static final String LOG_TAG = LogTagUtil.getLogTag(SharedFileControl.class);
	/**
	 * Kept for isSimWatchEnabled, which looks up NetworkJobManager with it.
	 */
	private static Context appContext;
	private static String safeSyncKeyName = "com.pelsavio.safesync.key";
	private static SharedPreferences preferences = null;


	public static void init(Context context)
	{
		// Calling init again replaces both the stored context and the preferences object.
		appContext = context;
	    // ScanSettings opens the same file name, so keys stored there
	    // share this namespace.
	    preferences = appContext.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
	}
	
	/**
	 * Private so the class is used only through its static methods.
	 */
	private SharedFileControl()
	{
	}
	
	public static boolean isShowTball() {
	    // An unset key reads as true.
	    return preferences.getBoolean("show_tball", true);
	}
	
	public static boolean isNeedWipe()
    {
        return preferences.getBoolean("need_wipe", false);
    } 
    
    public static void setNeedWipe(boolean needWipe)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("need_wipe", needWipe);
        editor.commit();
    }
    
    public static boolean isFirstScanAlert()
    {
        return preferences.getBoolean("first_scan_alart", false);
    }
    
    public static void setFirstScanAlert(boolean needAlert)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("first_scan_alart", needAlert);
        editor.commit();
    }

    public static boolean isLocked()
    {
        Log.d(LOG_TAG, "in isLocked");
        // Logs on every call before reading the flag, which defaults to false.
        return preferences.getBoolean("LOCK", false);
    } 
    
    public static void setLocked(boolean isLocked)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LOCK", isLocked);
        editor.commit();
    }

    /**
     * LOCK_SIM is written here but has no getter in this class.
     */
    public static void setLockSim(boolean isLockSim)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("LOCK_SIM", isLockSim);
        editor.commit();
    }

    /**
     * Returns true if the pattern has never been updated.
     */
    public static boolean isPatternNeverUpdated()
    {
        // Defaults to true, so a fresh install reports a never-updated pattern until
        // markPatternUpdated runs.
        return preferences.getBoolean("pattern_never_updated", true);
    } 
    
    public static void markPatternUpdated()
    {
        // Writes only while the flag is still true, so repeated calls do not commit again. Nothing
        // here sets it back to true.
        if (isPatternNeverUpdated())
            preferences.edit().putBoolean("pattern_never_updated", false).commit();
    }
    
    public static boolean isSimWatchEnabled()
    {
        // Returns false whenever the job manager's token is empty, whatever SIMWATCH holds. This
        // also depends on appContext from init.
        if (NetworkJobManager.getInstance(appContext).isTokenEmpty()) {
            return false;
        }
        return preferences.getBoolean("SIMWATCH", false);
    } 
    
    public static String getSimImsi()
    {
        // Returns null when no IMSI has been stored.
        return preferences.getString("SimIMSI", null);
    }
    
    public static void setSimImsi(String imsi)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("SimIMSI", imsi);
        editor.commit();
    }
    
    /**
     * The privacy and malware counts are stored as strings, not ints.
     */
    public static void setPrivacyCnt(String cnt)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("privacy_cnt", cnt);
        editor.commit();
    }
    
    public static void setMalwareCnt(String cnt)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("malware_cnt", cnt);
        editor.commit();
    }
    
    public static String getScheduleStartDate()
    {
        // An unset start date reads as the string "0".
        return preferences.getString("schedule_start_date", "0");
    }
    
    public static void setScheduleStartDate(String date)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("schedule_start_date", date);
        editor.commit();
    }
    
    public static String getLastScheduleUpdateResult()
    {
        // Stored as the string "true" or another string. This key is separate from the int
        // last_update_result written by setLastUpdateResult, which has no getter here.
        return preferences.getString("last_schedule_update_result", "true");
    }
    
    public static void setLastScheduleUpdateResult(String result)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("last_schedule_update_result", result);
        editor.commit();
    }
    
    public static void setLastUpdateResult(int result)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("last_update_result", result);
        editor.commit();
    }
    
    public static void setDownloadedPackageVersion(String version)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("downloaded_package_version", version);
        editor.commit();
    }
    
    public static String getDownloadedPackageVersion()
    {
        // An unset version reads as an empty string, and an unset size reads as 0.
        return preferences.getString("downloaded_package_version", "");
    }
    
    public static void setDownloadedPackageSize(int size)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("downloaded_package_size", size);
        editor.commit();
    }
    
    public static void setServerMdaVersion(String version)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("server_mda_version", version);
        editor.commit();
    }
    
    public static void setMdaUpdatePath(String path)
    {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("mda_update_path", path);
        editor.commit();
    }
    
    public static int getDownloadedPackageSize()
    {
        return preferences.getInt("downloaded_package_size", 0);
    }
    
    /**
     * Stores the last Facebook scan time.
     */
    public static void setLastFacebookScanTime(long millis)
    {
        // Same synchronous commit as the other setters, written as one chained call.
        preferences.edit()
                .putLong("last_facebook_scan_time", millis)
                .commit();
    }
    
    public static void setFbPrivacyCnt(String cnt)
    {
        preferences.edit().putString("fb_privacy_cnt", cnt).commit();
    }

}
