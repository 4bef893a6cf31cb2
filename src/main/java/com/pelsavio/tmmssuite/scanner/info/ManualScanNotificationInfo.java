/*
 * Builds the notification shown for a manual security scan and keeps the latest one in the static
 * notification field. buildScanNotification picks the target screen, title and text from the scan
 * status and scan type, and wraps the target in a PendingIntent. When a scan has finished, it also
 * reads the stored overall result from ScanResultDatabaseHelper. getNotification builds the
 * "scanning" form and, from Android O, registers the low-importance channel that every form uses.
 */
package com.pelsavio.tmmssuite.scanner.info;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;

import com.pelsavio.tmmssuite.enterprise.R;

public class ManualScanNotificationInfo {
    private static final String TAG = "ManualScanNotificationInfo";
    /**
     * Each buildScanNotification call overwrites this, so getNotification returns whatever the
     * last call built.
     */
    public static Notification notification;
    public static final String SCAN_TYPE_TAG = "SCAN_TYPE_TAG";

    /**
     * FLAG_UPDATE_CURRENT makes a repeated request code reuse the existing PendingIntent but take
     * the new extras, such as a new file count. FLAG_IMMUTABLE is added only from API 23, where
     * the constant exists.
     */
    private final static int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT
            | ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);

    public static Notification getNotification(Context context) {
        // Builds the scanning form: 0 files, status 0, scanType 1 (not a privacy scan).
        buildScanNotification(context, 0, 0, 1);
        NotificationManager notificationManager
                = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists updates that channel rather than adding
            // another, so repeated calls keep one channel.
            NotificationChannel manual_scan_channel = new NotificationChannel(
                    "manual_scan_notification_channel", "Manual scan notification",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(manual_scan_channel);
        }
        return notification;
    }

    // status: 0 scanning, 1 finished, 2 interrupted; scanType 2 is a privacy scan
    public static void buildScanNotification(Context context, int fileNumber, int status, int scanType) {
        //create pending intent
        PendingIntent pdIntent = null;
        Intent intent = new Intent();
        // Finished and interrupted scans open the result screen with the file count, and a scan in
        // progress opens the scanning screen. Any other status leaves the intent with no target
        // class and both title and content null.
        if (status == 1 || status == 2) {
            intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.security.SecurityScanResultActivity");
            intent.putExtra("SCAN_FILE_NUMBER", fileNumber);
        } else if (status == 0) {
            intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target screen. NEW_TASK lets
        // the activity start from a notification, outside any activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String title = null;
        String content = null;
        // Ended scans that are not privacy scans switch to 71, which keeps their PendingIntent
        // apart from the one used while scanning and for privacy scans. For example, status 1 with
        // scanType 1 uses 71, while status 1 with scanType 2 keeps 7.
        int requestCode = 7;

        String status_prefix = context.getString(R.string.security_status_prefix);

        AppLogger.log(
                TAG,
                "scanStatus: " + status + ", scanType: " + scanType);

        if (status == 0) {
            title = context.getString(R.string.scan_notification_ongoing_title);
            if (scanType == 2) {
                content = context.getString(R.string.notification_privacy_risk_scanning);
            } else {
                content = context.getString(R.string.scan_notification_ongoing_content);
            }
        } else if (status == 1) {
            title = context.getString(R.string.scan_notification_result_title);
            if (scanType != 2) {
                requestCode = 71;
            }
            // The stored result maps 3 to dangerous, 2 to risky and 1 to looking good. Any other
            // value leaves content unset before the append below.
            int scanStatus = ScanResultDatabaseHelper.getInstance(context).getScanStatus();
            if (scanStatus == 3) {
                content = status_prefix + context.getString(R.string.dangerous);
            } else if (scanStatus == 1) {
                content = status_prefix + context.getString(R.string.looking_good);
            } else if (scanStatus == 2) {
                content = status_prefix + context.getString(R.string.risky);
            }
            content = new StringBuffer().append(content).toString();
        } else if (status == 2) {
            if (scanType != 2) {
                requestCode = 71;
            }
            title = context.getString(R.string.scan_notification_result_title);
            content = status_prefix;
            content += context.getString(R.string.scan_interrupt);
        }

        pdIntent = PendingIntent.getActivity(context, requestCode, intent, pendingIntentFlags);

        // From Android O a notification needs a channel id to show. The compat builder on older
        // versions accepts the id but has no channel to use it with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(context,
                    "manual_scan_notification_channel")
                    .setSmallIcon(R.drawable.ico_notification_list_scan)
                    .setContentText(content)
                    .setContentIntent(pdIntent)
                    .setContentTitle(title)
                    .setAutoCancel(true);
            notification = notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, "manual_scan_notification_channel")
                            .setSmallIcon(R.drawable.ico_notification_list_scan)
                            .setContentText(content)
                            .setContentIntent(pdIntent)
                            .setContentTitle(title)
                            .setAutoCancel(true);
            notification = notificationBuilder.build();
        }
    }

}
