/*
 * Tracks the pattern-update status kept in ScanSettings and decides whether a scheduled update may
 * start. It also opens the update result screen and records results and version data after an
 * update. Engine and pattern versions and the pattern age go into AppContextHolder's version map
 * under MarsEngine, MarsPattern and PatternAge. Success, time and pattern version go to
 * PatternStatus and ScanSettings.
 */
package com.pelsavio.tmmssuite.scanner.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.scan.PatternStatus;
import com.pelsavio.tmmssuite.scan.ScanConfig;
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager;
import com.pelsavio.tmmssuite.service.EosChecker;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class UpdateUtils {

    private static final String LOG_TAG = "MarsSdkUpdateManager";

    /**
     * Compares with "Running" only, so "Quit" or any other value reads as not running.
     */
    public static boolean isUpdateRunning() {
        return ScanSettings.getUpdateStatus().equals("Running");
    }

    public static void markUpdateQuit() {
        if (ScanSettings.getUpdateStatus().equals("Running")) {
            ScanSettings.setUpdateStatus("Quit");
        }
    }

    public static void markUpdateRunning() {
        if (!ScanSettings.getUpdateStatus().equals("Running")) {
            ScanSettings.setUpdateStatus("Running");
        }
    }

    /**
     * Checks, in order, the real-time update config, license expiry and the EosChecker. Returns
     * false at the first check that blocks, and later checks are skipped.
     */
    public static boolean canStartScheduledUpdate(Context context) {
        if (!ScanConfig.isRtUpdate()) {
            Log.d(LOG_TAG, "isRtUpdate = false, return");
            return false;
        }

        if (LicenseStatus.isLicenseExpired(context)) {
            Log.d(LOG_TAG, "onStart, TMMSSUITE_ENTERPRISE License expired!");
            return false;
        }
        if (EosChecker.getInstance(context).isEos()) {
            Log.d(LOG_TAG, "schedule check EOS = true, do not do schedule update!");
            return false;
        }
        return true;
    }

    /**
     * The extras are keyed "logresult" and "network status", space included, and the dialog must
     * read these exact keys. NEW_TASK lets a non-activity caller start it.
     */
    public static void showUpdateResult(Context context, boolean showNetworkStatus, String logResult) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("logresult", logResult);
        intent.putExtra("network status", showNetworkStatus);
        intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.security.UpdateResultDialog");
        context.startActivity(intent);
    }

    /** Keeps the engine and pattern versions the engine reports after an update. */
    public static void checkEngineVersions() {
        // With no engine yet, nothing is recorded and the earlier map values stay.
        ScanEngine engine = MarsEngineManager.INSTANCE.getEngine();
        if (engine == null) {
            return;
        }
        String patternVersion = engine.getPatternVersion();
        PatternStatus.recordVersion(patternVersion);
        AppContextHolder.getVersionMap().put("MarsEngine", String.valueOf(engine.getEngineVersion()));
        // String.valueOf turns a null pattern version into the text "null".
        AppContextHolder.getVersionMap().put("MarsPattern", String.valueOf(patternVersion));
        Log.d(LOG_TAG, "engine " + engine.getEngineVersion() + ", pattern " + patternVersion);
    }

    /**
     * Stores the result of a background update: its success for the schedule and, for the screens,
     * the update time and the pattern version.
     */
    public static void saveUpdateResult(Context context, boolean success, String message) {
        Log.d(LOG_TAG, "update result: " + success + ", " + message);
        PatternStatus.setScheduleUpdateResult(success);
        if (success) {
            ScanSettings settings = new ScanSettings(context);
            // Only successful updates change the shown time and version. The date uses the
            // US-locale month/day/year pattern.
            settings.setLastUpdateTime(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()));
            settings.setLastPatternVersion(PatternStatus.currentVersion());
        }
    }

    /** A background update may start: the scheduled-update gate passes and no update runs. */
    public static boolean checkPatternUpdateStatus(Context context) {
        // isUpdateRunning is read only when the gate passes.
        return canStartScheduledUpdate(context) && !isUpdateRunning();
    }

    /** Keeps the age of the pattern, in days since the last update, with the versions. */
    public static void updatePatternAge() {
        // -1 marks an unknown age: no stored time, or one that cannot be parsed.
        long days = -1;
        try {
            String last = PatternStatus.getLastUpdateTime();
            if (!last.isEmpty()) {
                Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(last);
                // Integer division rounds down: 36 hours, which is 129,600,000 ms, divided by
                // 86,400,000 gives 1 day.
                days = (System.currentTimeMillis() - date.getTime()) / (24L * 60 * 60 * 1000);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        AppContextHolder.getVersionMap().put("PatternAge", String.valueOf(days));
    }
}
