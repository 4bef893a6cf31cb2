package com.pelsavio.tmmssuite.enterprise.notification.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.security.MessageLog;

/**
 * Shows a logged message in the notification bar; tapping it opens the message log. A new message
 * of the same type replaces the previous notice.
 */
public class MessageNotifier {
    private static final int NOTIFICATION_ID_BASE = 60100;

    public static void showNotification(Context context, String message, int type) {
        if (context == null || message == null) {
            return;
        }
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent logIntent = new Intent(context, MessageLog.class);
        logIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, type, logIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(context)
                .setTicker(message)
                .setContentTitle(context.getText(R.string.message_notification_title))
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .build();
        notificationManager.notify(NOTIFICATION_ID_BASE + type, notification);
    }
}
