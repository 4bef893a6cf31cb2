/*
 * Keeps the set of scan-whitelisted package names in a volatile static field. loadWhiteList splits
 * a semicolon-separated string and deletes stored MARS results and detected-virus records for
 * every listed package, then publishes a new set. isWhiteListed loads the set from the
 * "SystemSettingPolicy" preferences on first use.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;

import java.util.HashSet;
import java.util.Set;

public class WhiteListUtil {

    private final static String LOG_TAG = LogTagUtil.getLogTag(WhiteListUtil.class);

    public static volatile Set<String> whiteList = null;

    public static void loadWhiteList(String newWhiteList, Context context) {

        Set<String> loaded = new HashSet<String>();

        // A fresh set is built and then published, so a null list leaves an empty whitelist instead of
        // the previous one.
        if(newWhiteList == null) {
            whiteList = loaded;
            return;
        }

        // Empty pieces are skipped, so "a;;b" yields the packages a and b.
        String[] whiteStrArray = newWhiteList.split(";");

        for(String appPackage : whiteStrArray)
        {
            if(!TextUtils.isEmpty(appPackage)) {
                // Delete MARS result
                MarsResultDataHelper.getInstance(context).deleteByPackageName(appPackage);
                // Delete detected virus records
                DetectedVirusDateHelper.getInstance(context).deleteRecordByPackage(appPackage);
                loaded.add(appPackage);
            }
        }
        whiteList = loaded;

        return;
    }

    public static void loadWhiteListFromPrefs(Context context) {

        String whiteListStr = null;
        SharedPreferences pref = context.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
        // A missing key gives null, which loadWhiteList turns into an empty set.
        whiteListStr = pref.getString("android_scan_white_list", null);
        loadWhiteList(whiteListStr, context);
        return;
    }

    public static boolean isWhiteListed(String appPackage, Context context) {

        // loadWhiteList always assigns the field, so it is non-null on the next line; this first
        // load also runs the record deletions for each listed package.
        if(whiteList == null)
            loadWhiteListFromPrefs(context);

        return whiteList.contains(appPackage);
    }
}
