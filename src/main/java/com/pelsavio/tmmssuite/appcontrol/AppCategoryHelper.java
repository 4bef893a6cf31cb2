/*
 * Resolves a package's category as a two-item list, behaviour category then content category, but
 * only while the loaded AppPolicy is enabled in category mode. resolveCategory tries a static
 * in-memory map first, then the app database, then a remote scan, and can write a found result
 * back to the database. cacheAllCategories and resetCategories fill that map from every database
 * row, and the scan path also adds its own results to it. All map access goes through synchronized
 * static methods, while resolveCategory and scanCategoryWithMars are not synchronized themselves.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanResult;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.tmmi.TmmiClient;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppCategoryHelper {

    private static final String LOG_TAG = "AppCategoryHelper";

    /**
     * Keyed by package name; each value holds the behaviour category at index 0 and the content
     * category at index 1, the layout used by both the database and scan paths.
     */
    private static Map<String, ArrayList<String>> categoryCache = new HashMap<String, ArrayList<String>>();

    /**
     * Returns null when the policy is off or not in category mode. Otherwise each source is tried
     * only when the one before gave null or an empty list, so the result can be an empty list when
     * all three find nothing. With scan true, a non-empty result is saved to the database even
     * when it came from the cache or the database.
     */
    public static ArrayList<String> resolveCategory(PackageInfo packageInfo, Context context, boolean scan) {
        ArrayList<String> category = null;
        
        AppPolicy appPolicy = AppPolicy.load(context);
        if (!appPolicy.enabled || appPolicy.controlType != AppPolicy.ControlMode.ENABLE_CATAGORY) {
            return category;
        }

        category = getCachedCategory(packageInfo.packageName);
        if (category == null || category.isEmpty()) {
            category = loadCategoryFromDatabase(context, packageInfo.packageName);
        }

        if (category == null || category.isEmpty()) {
            category = scanCategoryWithMars(packageInfo, context);
        }
        if (category != null && !category.isEmpty() && scan) {
            AppControlDatabase.getInstance(context).saveAppCategory(context, packageInfo, category);
        }
        Log.d(LOG_TAG, "packageName=" + packageInfo.packageName + " category=" + category);

        return category;
    }

    /**
     * Walks every row of the category query and caches [BehaviourCategory, ContentCategory] under
     * PackageName; a later row for the same package replaces an earlier one. Any exception stops
     * the walk and is only printed, leaving the rows read so far cached, and the cursor is closed
     * in every case.
     */
    public static synchronized void cacheAllCategories(Context context) {
        Cursor cursor = AppControlDatabase.getInstance(context).queryAppCategories();

        try {
            while (cursor != null && cursor.moveToNext()) {
                ArrayList<String> category = new ArrayList<String>();
                category.add(cursor.getString(cursor.getColumnIndex("BehaviourCategory")));
                category.add(cursor.getString(cursor.getColumnIndex("ContentCategory")));
                putCachedCategory(cursor.getString(cursor.getColumnIndex("PackageName")), category);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Drops the cached categories and reads them again from the database.
     */
    public static synchronized void resetCategories(Context context) {
        categoryCache.clear();
        cacheAllCategories(context);
    }

    /**
     * Only the first matching row is read; with no row or a null cursor the result is an empty
     * list rather than null, which resolveCategory treats as a miss. Unlike the scan path, this
     * does not add the result to the cache.
     */
    public static synchronized ArrayList<String> loadCategoryFromDatabase(Context context, String packageName) {
        ArrayList<String> category = new ArrayList<String>();
        Cursor cursor = AppControlDatabase.getInstance(context).queryAppByPackage(packageName);
        if (cursor != null && cursor.moveToFirst()) {
            category.add(cursor.getString(cursor.getColumnIndex("BehaviourCategory")));
            category.add(cursor.getString(cursor.getColumnIndex("ContentCategory")));
        }

        if (cursor != null) {
            cursor.close();
        }

        return category;
    }

    public static synchronized ArrayList<String> getCachedCategory(String packageName) {
        // Gives null both when nothing has been cached yet and when this package has no entry.
        return categoryCache.isEmpty() ? null : categoryCache.get(packageName);
    }

    public static synchronized void putCachedCategory(String packageName, ArrayList<String> category) {
        categoryCache.put(packageName, category);
    }

    /**
     * The two keys are read from the scan result separately, so an exception on one still keeps
     * the value of the other.
     */
    public static ArrayList<String> scanCategoryWithMars(PackageInfo pkg, Context context) {
        ArrayList<String> category = new ArrayList<String>();
        TmmiClient.setDebug(true);
        new TmmiClient(context.getString(R.string.mars_server_url),
                context.getString(R.string.mars_server_username),
                context.getString(R.string.mars_server_pwd), 1);

        try {
            ScanEngine.ScanTaskInfo task = new ScanEngine.ScanTaskInfo(pkg.applicationInfo.sourceDir, pkg.packageName,
                    true, null, false, null);
            ScanResult result = MarsSdkEngineManager.queryScan(task, 2);

            String behaviourCategory;
            try {
                behaviourCategory = result.getValueByKey("8601");
            } catch (Exception e) {
                behaviourCategory = null;
                e.printStackTrace();
            }
            String contentCategory;
            try {
                contentCategory = result.getValueByKey("8602");
            } catch (Exception e) {
                contentCategory = null;
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "behaviourCategory:" + behaviourCategory + " contentCategory:" + contentCategory);
            // If either key gave a value, both slots are filled, with an empty string for the
            // missing one: behaviour "X" and no content gives ["X", ""]. If both are null the list
            // stays empty.
            if (behaviourCategory != null || contentCategory != null) {
                category.add(0, behaviourCategory == null ? "" : behaviourCategory);
                category.add(1, contentCategory == null ? "" : contentCategory);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getCategoryFromMars: TMMIException happened.");
            e.printStackTrace();
        }

        // Only non-empty results are cached, so a package with no scan result is looked up in the
        // database and scanned again on the next resolve.
        if (!category.isEmpty()) {
            putCachedCategory(pkg.packageName, category);
        }

        return category;
    }
}
