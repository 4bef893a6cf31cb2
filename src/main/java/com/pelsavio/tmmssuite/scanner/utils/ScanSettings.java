package com.pelsavio.tmmssuite.scanner.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.android.base.util.AppContextHolder;

/**
 * The "Running"/"Quit" states of the manual scan, the real-time scan and the pattern update, in
 * the "SCAN_AU_SHARED" preferences the screens read to keep scans and updates apart.
 */
public class ScanSettings {
    private static final String PREFS = "SCAN_AU_SHARED";
    private static final String KEY_MANUAL_SCAN = "KEY_MANUAL_SCAN_STATUS";
    private static final String KEY_REALTIME_SCAN = "KEY_REALTIME_SCAN_STATUS";
    private static final String KEY_UPDATE = "KEY_AU_STATUS";

    private static SharedPreferences prefs() {
        return AppContextHolder.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String getScanStatus() {
        return prefs().getString(KEY_MANUAL_SCAN, "N/A");
    }

    public static void setScanStatus(String status) {
        prefs().edit().putString(KEY_MANUAL_SCAN, status).commit();
    }

    /** The status of the scan the system starts by itself (real-time scan). */
    public static String getScheduledScanStatus() {
        return prefs().getString(KEY_REALTIME_SCAN, "N/A");
    }

    public static String getUpdateStatus() {
        return prefs().getString(KEY_UPDATE, "N/A");
    }

    public static void setUpdateStatus(String status) {
        prefs().edit().putString(KEY_UPDATE, status).commit();
    }
}
