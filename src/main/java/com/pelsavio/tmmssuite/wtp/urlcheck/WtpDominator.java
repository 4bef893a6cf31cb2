/*
 * Applies the web-threat policy stored in the "POLICY_SHARED" preferences: an enable flag, a
 * protect level, and space-separated block and approved URL lists. Each getInstance call reloads
 * those values into the singleton and then replaces PatternSync list types 5 and 4 with the parsed
 * lists, so calling it again is how a changed policy takes effect. The static isEnabled and
 * getProtectLevel report the last loaded values, or false and -1 before the first load. While
 * loading, it posts a notification that opens the accessibility settings if the policy is enabled,
 * WTPService reports SDK support and the stored accessibility flag is off.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.blocklogic.PatternSync;
import com.pelsavio.tmmssuite.wtp.browseroper.WTPService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WtpDominator {
    private static final String LOG_TAG = LogTagUtil.getLogTag(WtpDominator.class);

    /**
     * Created on the first getInstance call; isEnabled and getProtectLevel only read it and never
     * create it.
     */
    private static WtpDominator instance = null;

    private boolean enabled;

    private String blockList;

    private String approvedList;

    private int protectLevel = -1;

    public static WtpDominator getInstance(Context context) {
        if (instance == null) {
            Log.d(LOG_TAG, "init WtpDominator");
            instance = new WtpDominator();
        }
        // The config is reloaded and the lists are pushed on every call, not only on creation.
        // Each call therefore replaces PatternSync's server lists and may post the accessibility
        // notification again.
        instance.loadConfig(context);

        instance.pushLists();
        return instance;
    }

    public static void update(Context context) {
        Log.d(LOG_TAG, "update WtpDominator");
        getInstance(context);
        // the accessibility checks keep the server lists in their own database
        if (WtpHelper.getAppContext() != null) {
            com.pelsavio.tmmssuite.wtp.action.WtpDominator.updateConfig(context, true);
        }
    }

    public static boolean isEnabled() {
        return (instance != null) && (instance.enabled);
    }

    public static int getProtectLevel() {
        return (instance != null) ? instance.protectLevel : -1;
    }

    private void loadConfig(Context context) {
        SharedPreferences settings = context.getSharedPreferences("POLICY_SHARED",
                Context.MODE_PRIVATE);
        enabled = settings.getBoolean("WTPServerEnabled", false);
        protectLevel = settings.getInt("WTPServerProtectLevel", -1);
        blockList = settings.getString("WTPServerBlockList", null);
        approvedList = settings.getString("WTPServerApprovedList", null);

        SharedPreferences sp = context.getSharedPreferences("MISC_CONFIGURE",
                Context.MODE_PRIVATE);
        Boolean isAccessibilityOn = sp.getBoolean("is_accessibility_on", false);
        Log.d(LOG_TAG, "Read Accessibility Status: " + isAccessibilityOn);

        // Nothing is posted while the policy is disabled, whatever the accessibility flag says.
        if (this.enabled && WTPService.isSdkSupported() && !isAccessibilityOn) {
            showAccessibilityNotification(context);
        }

        Log.d(LOG_TAG, "load config [onWorking:" + this.enabled + ", wrsLevel:"
                + this.protectLevel + ", bls:" + blockList + ", wls:" + approvedList + "]");
    }

    /**
     * A null or empty stored list becomes an empty list, and submitting it still replaces the
     * matching PatternSync list. A missing key therefore clears whatever list type 5 or 4 held
     * before.
     */
    private void pushLists() {
        // if nodes not exist, load empty lists
        List<String> blackList =
                ((blockList == null) || (blockList.length() <= 0)) ? new ArrayList<String>()
                        : instance.parseList(blockList);
        List<String> whiteList =
                ((approvedList == null) || (approvedList.length() <= 0)) ? new ArrayList<String>()
                        : instance.parseList(approvedList);

        // 5: server black list, 4: server white list
        submitList(blackList, 5);
        submitList(whiteList, 4);

        // getInstance always runs loadConfig before this method, so the next push reads fresh
        // values rather than these.
        blockList = null;
        approvedList = null;
    }

    private void submitList(List<String> urls, int list_type) {
        // every entry gets version 0
        Integer[] versions = new Integer[urls.size()];
        for (int i = 0; i < versions.length; i++) {
            versions[i] = 0;
        }
        PatternSync.getInstance().replacePatterns(list_type, urls, Arrays.asList(versions));
    }

    /**
     * Splits on single spaces only. "a.com b.com" gives ["a.com", "b.com"], and a double space
     * between them adds an empty entry. Arrays.asList returns a fixed-size list backed by the
     * split array.
     */
    private List<String> parseList(String buff) {
        String[] urlList = buff.split(" ");
        List<String> resultList = Arrays.asList(urlList);

        return resultList;
    }

    /**
     * Any exception while building or posting the notification is caught and logged, so loadConfig
     * still goes on to its final log line.
     */
    private void showAccessibilityNotification(Context context) {
        try {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start from a Context that need not
            // be an Activity. EXCLUDE_FROM_RECENTS keeps the screen out of the recent tasks list.
            final Intent notificationIntent =
                    new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
                            .setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT with request code 0 reuses one PendingIntent across loads
            // instead of creating another.
            final PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            final NotificationManager manager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // Because the id is fixed, a repeated load replaces the same notification rather than
            // adding another one.
            final int id = 100000;

            final Notification notification =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.ico_notification_administration)
                            .setContentText(
                                    context.getString(R.string.wtp_enable_accessibility_content))
                            .setContentIntent(intent)
                            .setContentTitle(
                                    context.getString(R.string.wtp_enable_accessibility_title))
                            .setWhen(System.currentTimeMillis()).setAutoCancel(true).build();

            manager.notify(id, notification);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "Failed to set the enable accessibility service notification.");
        }
    }
}
