/*
 * Posts and removes one status-bar notification that, when tapped, opens UpdatingProcessActivity
 * carrying the patch download URL and version. Both methods use notification id 10003, so showing
 * again replaces the earlier notification and cancelling removes it.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.enterprise.R;

public class UpdateNotifier {
    public static void showUpdateNotification(Context context, String downloadUrl, String updateVersion) {
        Intent notificationIntent = new Intent(context, UpdatingProcessActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extra keys must match the ones UpdatingProcessActivity.prepareDownload reads, or
        // the activity receives null URL and version.
        notificationIntent.putExtra("Patch_Download_Url", downloadUrl);
        notificationIntent.putExtra("Patch_Update_Version", updateVersion);
        // With request code 0 and FLAG_UPDATE_CURRENT, a pending intent already posted is reused
        // and given the new URL and version extras instead of keeping the old ones.
        PendingIntent contentIntent = PendingIntent.getActivity(
                context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.update_title);
        String contentText = context.getString(R.string.update_msg);
        // Auto-cancel removes the notification once the user taps it and the activity starts.
        Notification notification = new NotificationCompat.Builder(
                context).setContentText(contentText).setContentTitle(title)
                    .setSmallIcon(R.drawable.icon_notification_app)
                    .setContentIntent(contentIntent).setAutoCancel(true).build();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(10003, notification);
    }

    public static void cancelUpdateNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(10003);
    }
}
