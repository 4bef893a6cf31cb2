/*
 * Holds the server policy read from the POLICY_SHARED preferences in a singleton and drives two
 * side effects from it. Every getInstance call, including those made through updateConfig and
 * refreshConfig, reloads the policy. When the server switch is on but the accessibility service is
 * off for user 0, it posts a notification that opens accessibility settings; cancelNotification
 * removes it by the same id. When a sync is requested, the space-separated block and approved
 * lists are split and pushed through WtpListUploader clients of types 12 and 10.
 */
package com.pelsavio.tmmssuite.wtp.action;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.client.WtpLogClient;
import com.pelsavio.tmmssuite.wtp.list.WtpListUploader;

import com.pelsavio.tmmssuite.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WtpDominator {
    private static final String LOG_TAG = LogTagUtil.getTag(WtpDominator.class);
    /**
     * FLAG_IMMUTABLE exists from API 23 and is needed from API 31 on, where every PendingIntent
     * must declare whether it is mutable.
     */
    private static final int notificationFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;

    /**
     * Stays -1 when the preference is absent; here it is only logged.
     */
    private int protectLevel = -1;
    private boolean serverEnabled;
    private String blockList;
    private String approvedList;
    private WtpListUploader wtpListUploader;
    private static WtpDominator instance;

    /**
     * The instance is created once, but the config is reloaded on every call, so each call can
     * also post the accessibility notification.
     */
    public static WtpDominator getInstance(Context context, boolean needSyncList) {
        if (null == instance) {
            Log.d(LOG_TAG, "init WtpDominator");

            instance = new WtpDominator();
        }

        instance.loadConfig(context);
        if (needSyncList) {
            instance.uploadPendingLists(context);
        }

        return instance;
    }

    public static void updateConfig(Context context, boolean needSyncList) {
        Log.d(LOG_TAG, "update WtpDominator");
        getInstance(context, needSyncList);
    }

    public static boolean isServerEnabled(Context context) {
        // Reads the preference directly, without loading or creating the singleton.
        return context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getBoolean("WTPServerEnabled", false);
    }

    public static void showAccessibilityNotification(Context context) {
        try {
            Intent i = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
            PendingIntent pi = PendingIntent.getActivity(context, 0, i, notificationFlags);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "wtp_notification_channel";
                String channelName = "WTP notification";
                // Creating the channel on every call is harmless, because an existing channel with
                // this id is kept.
                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
                nm.createNotificationChannel(notificationChannel);
                Notification.Builder builder = new Notification.Builder(context, channelId).setSmallIcon(R.drawable.ico_notification_administration)
                        .setContentText(context.getString(R.string.wtp_enable_accessibility_content))
                        .setContentIntent(pi).setContentTitle(context.getString(R.string.wtp_enable_accessibility_title))
                        .setWhen(System.currentTimeMillis()).setAutoCancel(false);
                // Id 100000 is the one cancelNotification removes; posting again replaces the
                // notification rather than adding a second one.
                nm.notify(100000, builder.build());
            } else {
                // Before API 26 the channel id is ignored, and priority takes the place of channel
                // importance.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "wtp_notification_channel").setSmallIcon(R.drawable.ico_notification_administration)
                        .setContentText(context.getString(R.string.wtp_enable_accessibility_content))
                        .setContentIntent(pi).setContentTitle(context.getString(R.string.wtp_enable_accessibility_title))
                        .setWhen(System.currentTimeMillis()).setPriority(Notification.PRIORITY_HIGH)
                        .setAutoCancel(false);
                nm.notify(100000, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Failed to set the enable accessibility service notification.");
        }

    }

    public static void refreshConfig(Context context) {
        Log.d(LOG_TAG, "update WtpDominator");
        getInstance(context, true);
    }

    private void uploadPendingLists(Context context) {
        // Null or empty strings become empty lists, but pushList still runs begin() for them.
        List<String> blockItems = (null != blockList && blockList.length() > 0) ? instance.splitList(blockList) : new ArrayList<String>();
        List<String> approvedItems = (null != approvedList && approvedList.length() > 0) ? instance.splitList(approvedList) : new ArrayList<String>();
        // 12: block list, 10: approved list
        pushList(context, blockItems, 12);
        pushList(context, approvedItems, 10);

        // Only the fields are cleared; the preferences are left as they are. The next sync reloads
        // them and pushes the same lists again.
        blockList = null;
        approvedList = null;
    }

    private void loadConfig(Context context) {
        SharedPreferences sf = context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);

        serverEnabled = sf.getBoolean("WTPServerEnabled", false);
        protectLevel = sf.getInt("WTPServerProtectLevel", -1);
        blockList = sf.getString("WTPServerBlockList", null);
        approvedList = sf.getString("WTPServerApprovedList", null);
        Log.e(LOG_TAG, "initConfigure KEY_SERVER_WTP_ENABLED: " + serverEnabled);

        SharedPreferences preferences = context.getSharedPreferences("MISC_CONFIGURE", Context.MODE_PRIVATE);
        // Queries the live service state instead of the is_accessibility_on flag that
        // A11yStatusReceiver stores.
        Boolean isAccessibilityOn = TmA11yService.isAccessibilityServiceEnabled(context);
        Log.e(LOG_TAG, "Read Accessibility Status: " + isAccessibilityOn);

        try {
            if(serverEnabled && !isAccessibilityOn) {
                // Reaches the hidden UserHandle.myUserId by reflection. Any failure is swallowed,
                // and then no notification is posted.
                Method myUserIdMethodUser = Class.forName("android.os.UserHandle").getDeclaredMethod("myUserId");
                int curr_user = (Integer) myUserIdMethodUser.invoke(null);
                Log.d(LOG_TAG, "user id: " + curr_user);
                // Only user 0 gets the prompt; other device users are skipped.
                if(curr_user == 0) {
                    showAccessibilityNotification(context);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(LOG_TAG,
                "load config [onWorking:" + serverEnabled
                        + ", wrsLevel:" + protectLevel
                        + ", bls:" + blockList
                        + ", wls:" + approvedList
                        + "]");
    }

    private void pushList(Context context, List<String> itemList, int type) {
        // The field is overwritten on each call, so after a sync it holds the type 10 uploader.
        wtpListUploader = WtpLogClient.getClient(context, type);
        // begin() runs before any add, even for an empty list.
        wtpListUploader.begin();
        for(String item : itemList) {
            // Each item is passed as both arguments.
            wtpListUploader.add(item, item);
        }
    }

    private List<String> splitList(String list) {
        // Splits on single spaces, so "a.com  b.com" yields a.com, an empty string and b.com.
        // Trailing empty strings are dropped, and the returned list has a fixed size.
        return Arrays.asList(list.split(" "));
    }

    public static void cancelNotification(Context context) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes the notification that showAccessibilityNotification posts under the same id.
            nm.cancel(100000);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Failed to cancel accessibility service notification.");
        }
    }
}
