/*
 * Posts and removes a single upgrade-needed notification under a fixed ID. Tapping the
 * notification opens the activity named by mainEntryClassName and dismisses it.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.R;

public class NotificationHelper {

	/**
	 * This is the explicit target class of the tap intent. The field is public and writable, so
	 * changing it redirects the tap.
	 */
	public static String mainEntryClassName = "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry";

	public static boolean notificationVisible = false;
	
	/**
	 * The show and cancel methods share this ID. Cancelling removes what showing posted, and
	 * showing again replaces the notification rather than adding another.
	 */
	private static final int NOTIFICATION_ID = 50000;
	
	// the flag is not evaluated; the upgrade-needed message is always shown
	@SuppressWarnings("deprecation")
    public static void showUpgradeNotification(Context context, int upgradeVersionFlag) {
 		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
 		Intent intent = new Intent();
 		intent.setClassName( context, mainEntryClassName );
 		intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
 		// Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
 		// its extras instead of creating a new one.
 		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        Notification notification = new NotificationCompat.Builder(context)
        .setTicker(context.getString(R.string.upgrade_needed_notification))
        .setContentTitle(context.getString(R.string.notification_ongoing))
        .setContentText(context.getString(R.string.upgrade_needed_notification))
        .setSmallIcon(R.drawable.ico_notification_list_eos)
        .setContentIntent(pendingIntent)
        .setWhen(0).build(); 
        // This assignment overwrites every flag the builder set, leaving only auto-cancel, so a
        // tap clears the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify( NOTIFICATION_ID , notification );
 	}
	
    public static void cancelUpgradeNotification(Context context) {
    	NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    	notificationManager.cancel(NOTIFICATION_ID);
    }
}
