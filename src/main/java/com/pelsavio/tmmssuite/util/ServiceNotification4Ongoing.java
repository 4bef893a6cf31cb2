/*
 * Posts or removes one ongoing status notification under the fixed id 30000.
 * showOngoingNotification posts only once network sync is ready and
 * SharedFileControl.isShowTball() allows it, and tapping the notification opens either the
 * scanning screen or the main tab. cancelOngoingNotification clears the same id.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.SharedFileControl;

/**
 * Ongoing Enterprise Notification Helper Class
 */
public class ServiceNotification4Ongoing {
    public static final String TAG = LogTagUtil.getLogTag(ServiceNotification4Ongoing.class);

    /**
     * Show the enterprise notification ongoing status in notification area
     *
     * @param context
     * @param ongoingType 1 opens the scanning screen, any other value the main tab
     * @return true if ongoing notification posted.
     */
    public static boolean showOngoingNotification(Context context, int ongoingType) {
        // Returns false before touching the notification manager, so nothing is posted until sync
        // is ready.
        if (!NetworkJobManager.getInstance(context).isSyncReady()) {
            Log.w(TAG, "Still not login!");
            return false;
        }
        if (!SharedFileControl.isShowTball()) {
            Log.w(TAG, "Settings not allow!");
            return false;
        }

        final NotificationManager mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Intent intent = new Intent();
        if(ongoingType == 1){
            intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
        }else{
            intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
        }
        // NEW_TASK lets a non-activity context start the screen; CLEAR_TOP brings an existing
        // instance forward and closes screens above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
        // refreshes its extras instead of creating another.
        PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification note = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setContentText(context.getString(R.string.notification_ongoing_desc))
                .setTicker(context.getString(R.string.notification_ongoing))
                .setContentIntent(pi)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.notification_ongoing))
                .build();
        // Posting again with the same id replaces the shown notification rather than adding a
        // second one.
        mn.notify(30000, note);
        return true;
    }

    /**
     * Cancel the enterprise notification for ongoing status
     *
     * @param context
     */
    public static void cancelOngoingNotification(Context context) {
        final NotificationManager mn = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must use the same id as showOngoingNotification; cancelling when nothing is shown has no
        // effect.
        mn.cancel(30000);
    }

}
