/*
 * Shows and cancels one notification that opens a given URL with ACTION_VIEW. Both methods share
 * notificationId 1014, so a new show replaces the current notification and cancel removes it.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.R;

public class Notification4PMAC {
	
	public final static String TAG = ServiceConstants.logTag(Notification4PMAC.class);
	public static int notificationId = 1014;
    
	public static void showNotification(Context context, String text, String URL) {
		
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(Intent.ACTION_VIEW, Uri.parse(URL)), PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context)
        		.setTicker(text)
                .setContentTitle(context.getString(R.string.notification_ongoing))
                .setContentText(text)
                .setSmallIcon(R.drawable.ico_notification_list_ongoing)
                .setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .build();
        
        // Plain assignment replaces every flag the builder set, leaving only auto-cancel, so
        // tapping the notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
		nm.notify(notificationId, notification);
	}

	public static void cancelNotification(Context context) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(notificationId);
	}
	
}
