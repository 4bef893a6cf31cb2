/*
 * Posts and cancels the notification that reports how many calls were blocked. The count comes
 * from the DBOperImpl singleton's countCalls, and nothing is posted when that singleton is null or
 * the count is zero. Tapping the notification opens TrackedLauncher with the call-blocked trigger.
 * Both methods use notification id 20002, so a new show replaces the shown one and cancel removes
 * it.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

public class PhoneRecordNotifier {

	public static void showUnreadCallNotification(Context ctx, int callstate) {
    	StringBuffer desBuf = new StringBuffer();
    	String sampleDes = "";
    	ContactDao dbHelper = DBOperImpl.getInstance();
    	if (dbHelper != null) {
        	int currHot = dbHelper.countCalls();
        	if (currHot != 0) {
        		sampleDes = ctx.getString(R.string.unread_phonerecord);
        		// The unread_phonerecord string is a format pattern that receives the count; with
        		// 3 blocked calls its placeholder is filled with 3.
        		desBuf.append(String.format(sampleDes, currHot));
	        	String tickerText = ctx.getString(R.string.notification4call);
	        	NotificationManager notiMgr = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
	        	
				Intent launchIntent = new Intent(ctx, TrackedLauncher.class);
				launchIntent.putExtra(TrackedLauncher.TRIGGER_EXTRA_KEY, TrackedLauncher.TRIGGER_CALL_BLOCKED);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String current;
				// A callstate of 1 puts "1" after the ticker text instead of the stored total.
				if (callstate==1)
					current = "1";
				else
					current = String.valueOf(currHot);
	        	String title = ctx.getString(R.string.notification_block_phone);
				String text = desBuf.toString();
				// Request code 1 differs from the 2 used by SmsRecordNotifier, so the two
				// PendingIntents for TrackedLauncher stay distinct and FLAG_UPDATE_CURRENT on one
				// never overwrites the other's trigger extra.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 1, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx);
				Notification notiCall = builder
						.setTicker(tickerText + current)
						.setContentTitle(title)
						.setContentText(text)
						.setSmallIcon(R.drawable.ico_notification_list_call_filter)
						.setContentIntent(contentIntent)
						.setWhen(System.currentTimeMillis())
						.build();
		        // This is an assignment, so it replaces whatever flags build() set; with
		        // auto-cancel the notification is dismissed when tapped.
		        notiCall.flags = Notification.FLAG_AUTO_CANCEL;
				notiMgr.notify(20002, notiCall);
        	}
    	}
	}
    
	 public static void cancelUnreadCallNotification(Context ctx) {
		 NotificationManager notiMgr = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
		 notiMgr.cancel(20002);
	 }

}
