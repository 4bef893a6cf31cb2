/*
 * Decides whether to post a license-expiry reminder and posts it as a status-bar notification that
 * opens the tracked launcher. showLicenseNotification reads account info from NetworkJobManager,
 * turns the expiry timestamp into whole days left through getDaysToExpire, and picks a message
 * only for 10, 5, 1, 0 or negative days. The action word depends on the job type that
 * getDaysToExpire stores in the static bizType, so that call must come before the message is
 * built. For showType 2, isExpireDayRecorded keeps the last day count in shared preferences so the
 * same count is not posted twice in a row.
 */
package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.tracker.TrackedLauncher;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Notification4License {

    private static final String LOG_TAG = LogTagUtil.getLogTag(Notification4License.class);
    /**
     * Set by getDaysToExpire and read by showLicenseNotification right after that call.
     */
    private static String bizType = null;
    /**
     * Reassigned on every isExpireDayRecorded call.
     */
    private static SharedPreferences prefs = null;

    /**
     * Starts at -1 and is set to 1 each time a notification is posted; nothing in this class sets
     * it back.
     */
    public static int notifyState = -1;
    /**
     * jobKey is treated as seconds, and appending "000" turns it into milliseconds. Days left are
     * truncated toward zero, so 23 hours remaining gives 0 and 49 hours gives 2, and any past time
     * gives -1. A non-numeric jobKey throws NumberFormatException.
     */
    private static int getDaysToExpire(NetworkJobManager.JobInfo jobInfo) {
        bizType = jobInfo.jobType;
        Date today = new Date();
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US);
        cal.setTimeInMillis(Long.valueOf(jobInfo.jobKey + "000"));
        long factor = 86400000L; // milliseconds per day
        long difftime = cal.getTime().getTime() - today.getTime();
        int daysleft = difftime < 0 ? -1 : Integer.valueOf(Long.toString(difftime / factor)).intValue();
        return daysleft;
    }

    /**
     * showType is passed to the launcher as the "showtype" extra, and the value 2 turns on
     * de-duplication of repeated day counts.
     */
    public static void showLicenseNotification(Context ctx, int showType) {
        NetworkJobManager jobManager = NetworkJobManager.getInstance(ctx);
        if (!jobManager.isSyncReady()) {
            Log.w(LOG_TAG, "Still not login!");
            return;
        }
        NetworkJobManager.JobInfo jobInfo = jobManager.getAccountInfo();
        // Accounts whose job name equals this fixed number get no reminder.
        if (String.valueOf(95000515).equals(jobInfo.jobName)) {
            Log.w(LOG_TAG, "No license!");
            return;
        }
        int daysToExpire = getDaysToExpire(jobInfo);
        String tickerText = "";
        // Ten and five days share one format string that takes the count and the action word. A
        // "T" job type gets the buy wording, "F" gets the renew wording, and any other type logs
        // an error and falls back to buy.
        if (daysToExpire == 10 || daysToExpire == 5) {
            tickerText = ctx.getString(R.string.notification_license_desc);
            if (bizType.equals("T")) {
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_buy));
            } else if (bizType.equals("F")){
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_renew));
            } else {
                Log.e(LOG_TAG, "Notification4License: Unknow Biztype !!!");
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_buy));
            }
        } else if (daysToExpire == 1) {
            tickerText = ctx.getString(R.string.notification_license_desc_one_day);
            if (bizType.equals("T")) {
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_buy));
            } else if (bizType.equals("F")){
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_renew));
            } else {
                Log.e(LOG_TAG, "Notification4License: Unknow Biztype !!!");
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_buy));
            }
        } else if (daysToExpire == 0) {
            tickerText = ctx.getString(R.string.notification_license_desc_today);
            if (bizType.equals("T")) {
                tickerText = String.format(tickerText, ctx.getString(R.string.notification_buy));
            } else if (bizType.equals("F")){
                tickerText = String.format(tickerText, ctx.getString(R.string.notification_renew));
            } else {
                Log.e(LOG_TAG, "Notification4License: Unknow Biztype !!!");
                tickerText = String.format(tickerText, ctx.getString(R.string.notification_buy));
            }
        } else if (daysToExpire < 0) {
            tickerText = ctx.getString(R.string.notification_license_expire_desc);
            if (bizType.equals("T")) {
                tickerText = String.format(tickerText, ctx.getString(R.string.notification_buy));
            } else if (bizType.equals("F")) {
                tickerText = String.format(tickerText, ctx.getString(R.string.notification_renew));
            } else {
                Log.e(LOG_TAG, "Notification4License: Unknow Biztype !!!");
                tickerText = String.format(tickerText, daysToExpire, ctx.getString(R.string.notification_buy));
            }
        } else {
            // Day counts of 2 to 4, 6 to 9 and above 10 post nothing.
            return;
        }

        if (showType == 2) {
            // isExpireDayRecorded also stores the count, so the first call with a new count
            // returns false and posts, while a repeat of that count returns true.
            if (isExpireDayRecorded(ctx, daysToExpire)) {
                Log.d(LOG_TAG, "You have obstructed user!");
                return;
            }
        }
        NotificationManager notificationMgr = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        notifyState = 1;
        String title = ctx.getString(R.string.notification_ongoing);
        Intent redirectIntent = new Intent(ctx, TrackedLauncher.class);
        redirectIntent.putExtra("showtype", showType);
        redirectIntent.putExtra(TrackedLauncher.TRIGGER_EXTRA_KEY, TrackedLauncher.TRIGGER_EXPIRED_ALERT);
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent and overwrites
        // its extras with the latest showtype.
        PendingIntent pi = PendingIntent.getActivity(ctx, 5, redirectIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(ctx)
        .setTicker(tickerText)
        .setContentTitle(title)
        .setContentText(tickerText)
        .setSmallIcon(R.drawable.icon_notification_warning)
        .setContentIntent(pi)
        .setWhen(System.currentTimeMillis())
        .build();
        // Plain assignment replaces any flags the builder set, leaving only auto-cancel so a tap
        // dismisses the notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // A fixed notification ID makes each post replace the previous reminder.
        notificationMgr.notify(40000, notification);
    }

    /**
     * Returns true when value equals the stored last count; otherwise it stores value with a
     * synchronous commit and returns false. The default Integer.MAX_VALUE never equals a real
     * count, so the first call always stores. Class-level synchronization keeps two callers from
     * both treating the same new count as unrecorded.
     */
    private synchronized static boolean isExpireDayRecorded(Context ctx, int value) {
        prefs = ctx.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE);
        int lastExpireDay = prefs.getInt("last_expire_day", Integer.MAX_VALUE);
        Log.d(LOG_TAG, "last expire day: " + lastExpireDay + ", this: " + value);
        if (lastExpireDay == value) {
            return true;
        }
        prefs.edit().putInt("last_expire_day", value).commit();
        return false;
    }

}
