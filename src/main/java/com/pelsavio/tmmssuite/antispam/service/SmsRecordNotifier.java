/*
 * Posts and cancels the notification that reports how many text messages were blocked. The count
 * comes from the DBOperImpl singleton's countSms, and nothing is posted when that singleton is
 * null or the count is zero. Tapping the notification opens TrackedLauncher with the text-blocked
 * trigger. Both methods use notification id 20001, which differs from the 20002 used for calls, so
 * the two notifications are shown side by side.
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

public class SmsRecordNotifier {

	public static void showUnreadSmsNotification(Context ctx, int callstate) {
    	StringBuffer desBuf = new StringBuffer();
    	String sampleDes = "";
    	ContactDao dbHelper = DBOperImpl.getInstance();
    	if (dbHelper != null) {
        	int currHot = dbHelper.countSms();
        	if (currHot != 0) {
        		sampleDes = ctx.getString(R.string.unread_smsrecord);

        		
        		// The unread_smsrecord pattern receives the count; with 2 blocked messages its
        		// placeholder is filled with 2.
        		desBuf.append(String.format(sampleDes, currHot));
	        	String tickerText = ctx.getString(R.string.notification4sms);
	        	NotificationManager notiMgr = (NotificationManager) ctx
						.getSystemService(Context.NOTIFICATION_SERVICE);
	        	
				Intent launchIntent = new Intent(ctx, TrackedLauncher.class);
				launchIntent.putExtra(TrackedLauncher.TRIGGER_EXTRA_KEY, TrackedLauncher.TRIGGER_TEXT_BLOCKED);
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				
				String current;
				// A callstate of 1 puts "1" after the ticker text instead of the stored total.
				if (callstate==1)
					current = "1";
				else
					current = String.valueOf(currHot);
	        	String title = ctx.getString(R.string.notification_block_sms);
				String text = desBuf.toString();
				// Request code 2 keeps this PendingIntent apart from the call notifier's, which
				// uses 1 for the same launcher activity.
				PendingIntent contentIntent = PendingIntent.getActivity(ctx, 2, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				Notification notiSms = new NotificationCompat.Builder(ctx)
						.setTicker(tickerText + current)
						.setContentTitle(title)
						.setContentText(text)
						.setSmallIcon(R.drawable.ico_notification_list_sms_filter)
						.setContentIntent(contentIntent)
						.setWhen(System.currentTimeMillis())
						.build();
				notiMgr.notify(20001, notiSms);
        	}
    	}
	}
    
	 public static void cancelUnreadSmsNotification(Context ctx) {
		 NotificationManager notiMgr = (NotificationManager) ctx
					.getSystemService(Context.NOTIFICATION_SERVICE);
		 notiMgr.cancel(20001);
	 }
}
