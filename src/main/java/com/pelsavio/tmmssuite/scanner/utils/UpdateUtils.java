package com.pelsavio.tmmssuite.scanner.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.scan.ScanConfig;
import com.pelsavio.tmmssuite.service.EosChecker;

/**
 * Update state flags and gating for scheduled signature updates.
 */
public class UpdateUtils {

    private static final String LOG_TAG = "MarsSdkUpdateManager";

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
     * Scheduled updates need real-time update enabled, a license that has not expired, and no
     * end-of-support state. The checks run in that order and stop at the first failure.
     */
    public static boolean canStartScheduledUpdate(Context context) {
        if (!ScanConfig.isRtUpdate()) {
            Log.d(LOG_TAG, "isRtUpdate = false, return");
            return false;
        }

        if (LicenseStatus.isExpired(context)) {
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
     * FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. The extra key
     * "network status" contains a space.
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
}
