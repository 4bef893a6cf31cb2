/*
 * Lists installed packages, turns each one into an AppDetail through FullAppAnalyser, and then
 * either records the blocked ones in AppControlDatabase or compares them with a snapshot kept in a
 * private file. scanBlockedApps empties the blocked-app table and refills it from a fresh package
 * scan. showBlockScreen can follow, through refreshAppBlocks. compareInventory pairs
 * collectInstalledApps with loadInventory, which reads the AppDetailHolder that saveInventory
 * wrote under CACHE_MAP_NAME. loadInventory falls back to converting an AppRecordHolder when the
 * stored object has that older type.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Scans the installed applications for the ones blocked by the policy and
 * compares the installed applications with the saved inventory.
 */
public class AppInventory {
    /**
     * Private file name that is written by saveInventory and read back by loadInventory, so both
     * must keep using the same value.
     */
    private static final String CACHE_MAP_NAME="APP_INVENTORY_MAP";
    private static final String LOG_TAG = "AppInventory";
    private Context context = null;
    String knoxWorkspaceExistedKey = "KNOX_WORKSPACE_EXISTED";
    String knoxContainerIdKey = "KNOX_CONTAINER_ID";
    private final SharedPreferences policyPrefs;

    public AppInventory(Context context) {
        this.context = context;
        policyPrefs = this.context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
    }

    /**
     * Returns null only when context is null; otherwise returns a map keyed by package name,
     * possibly empty, built from one PackageManager query.
     */
    private HashMap<String, AppDetail> collectInstalledApps() {
        HashMap<String, AppDetail> result = null;
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
        } else {
            result = new HashMap();
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_SIGNATURES
                    | PackageManager.GET_PERMISSIONS);
            AppPolicy policy = AppPolicy.load(context);

            for (PackageInfo info : apps) {
                ApplicationInfo appInfo = info.applicationInfo;
                // A system app is kept only when the policy is both enabled and blocks system
                // apps; with blockSystemApp true but enabled false, system apps are still skipped.
                if (!(policy.blockSystemApp && policy.enabled)
                        && (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    // skip system applications unless the policy blocks them
                    continue;
                }
                FullAppAnalyser fullAppAnalyser = new FullAppAnalyser(info,context);
                AppDetail tempAppDetail =fullAppAnalyser.getAppInfo();
                // Overwrites the permissions field that the analyser filled with whatever
                // resolveCategory returns for the analyser's target package, passing false as its
                // last argument.
                tempAppDetail.permissions=AppCategoryHelper.resolveCategory(
                        fullAppAnalyser.getTargetPackage(), context, false);

                result.put(info.packageName,tempAppDetail);
            }
        }
        return result;
    }

    /**
     * Refresh current blocked application list and display the block
     * application screen in order.
     *
     * @param displayScreen - True to display block screen automatically
     */
    public void refreshAppBlocks(boolean displayScreen) {
        // The scan runs before the screen is launched, so the activity starts only after the
        // blocked-app table has been rebuilt.
        scanBlockedApps();
        if (displayScreen) {
            showBlockScreen(context);
        }
    }

    /**
     * Does nothing but log when context is null; otherwise the blocked table ends up holding only
     * the packages this scan finds blocked.
     */
    public void scanBlockedApps() {
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
        } else {
            AppPolicy policy = AppPolicy.load(context);

            // UPDATE CACHE TABLE WITHOUT CLEARING
            AppCategoryHelper.cacheAllCategories(context.getApplicationContext());

            // CLEAR THE BLOCKAPP TABLE
            AppControlDatabase.getInstance(context.getApplicationContext()).clearBlockedApps();

            // SCAN AND UPDATE BLOCKAPP TABLE
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> apps = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS);
            for (PackageInfo info : apps) {
                ApplicationInfo appInfo = info.applicationInfo;
                // Unlike collectInstalledApps, this checks only blockSystemApp and not
                // policy.enabled, so a disabled policy with blockSystemApp true still analyses
                // system apps here.
                if (policy.blockSystemApp || (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                    FullAppAnalyser analyzer = new FullAppAnalyser(info, context);

                    if (analyzer.isBlocked()) {
                        AppDetail appDetail = analyzer.getAppInfo();
                        // A blocked package whose detail is null is not added to the table, and it
                        // is not logged either.
                        if (appDetail != null) {
                            AppControlDatabase.getInstance(context)
                                    .addBlockedApp(appDetail.appName, appDetail.packageName);
                            Log.d(LOG_TAG, "blockedApp list put packageName:  " +
                                    appDetail.appName);
                        }
                    }
                }

            }
        }
    }

    private void showBlockScreen(Context context) {
        Intent intent = new Intent(context, AppBlockActivity.class);
        // Starting an activity from a context that is not an Activity requires NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // CLEAR_TOP clears any activities above an existing instance of the block screen in its
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // EXCLUDE_FROM_RECENTS keeps the block screen out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    /**
     * Saves the app inventory map.
     *
     * @param appInventory the app inventory
     */
    public void saveInventory(HashMap<String, AppDetail> appInventory ) {
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return;
        }
        FileOutputStream outputStream = null;
        ObjectOutputStream out = null;
        // The map is wrapped in AppDetailHolder because loadInventory casts the stored object to
        // that type; a bare map would not pass that cast.
        AppDetailHolder cachedAppHoler = new AppDetailHolder(appInventory);
        try {
            // MODE_PRIVATE replaces any earlier snapshot instead of appending to it.
            outputStream = context.openFileOutput(CACHE_MAP_NAME, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(outputStream);
            out.writeObject(cachedAppHoler);
            outputStream.flush();
        } catch (FileNotFoundException esc) {
                esc.printStackTrace();
        } catch (IOException IOexcp) {
                IOexcp.printStackTrace();
        }
        finally {
            // Closing the object stream first lets it write out its buffered data to the file
            // stream before that stream is closed.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap<String, AppDetail> loadInventory() {
        // This null result is the case that makes compareInventory skip the comparison.
        if (context == null) {
            Log.w(LOG_TAG, "context is empty, so return");
            return null;
        }
        // Stays empty when the file is missing or cannot be read, so every installed package then
        // compares as added rather than the comparison being skipped.
        HashMap<String, AppDetail> cacheInventory= new HashMap();
        FileInputStream fileInputStream = null;
        ObjectInputStream in = null;
        Object storedData = null;
        AppDetailHolder cachedApps = null;
        try {
            fileInputStream = context.openFileInput(CACHE_MAP_NAME);
            in = new ObjectInputStream(fileInputStream);
            storedData = in.readObject();
            // Fails with ClassCastException when the stored object is not an AppDetailHolder;
            // storedData already holds the object at that point, so the catch below can convert
            // it.
            cachedApps = (AppDetailHolder) storedData;
        } catch (FileNotFoundException e) {
                e.printStackTrace();
        } catch (StreamCorruptedException e) {
                e.printStackTrace();
        } catch (IOException e) {
                e.printStackTrace();
        } catch (ClassNotFoundException e) {
                e.printStackTrace();
        } catch (ClassCastException e){
            // the stored data has the old record format, convert it
            cacheInventory = toCacheMap(storedData);
        }finally {
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // cachedApps is set only when both the read and the cast succeed, so in that case the map
        // from the holder replaces whatever the catch blocks produced.
        if(cachedApps != null){
            cacheInventory =cachedApps.getAppDetails();
        }
        return cacheInventory;
    }

    // converts the map of the old record format to the current one
    private HashMap<String, AppDetail> toCacheMap(Object data){
        HashMap<String, AppDetail> tmpDetailHandler = new HashMap<>();
        try {
            // If data is not an AppRecordHolder, or is null, the exception is caught below and an
            // empty map is returned; a failure partway through keeps the entries already
            // converted.
            HashMap<String,AppRecord> migratedApp =((AppRecordHolder)data).getAppRecords();
            for ( Map.Entry<String, AppRecord> entry : migratedApp.entrySet())
            {
                // The map key is used as the key here, not tempApp.packageName, so the two could
                // differ if the stored record disagreed with its key.
                String packageName = entry.getKey();
                AppRecord tempApp = entry.getValue();
                AppDetail temporyData = new AppDetail();
                temporyData.packageName=tempApp.packageName;
                temporyData.appName = tempApp.appName;
                temporyData.versionName = tempApp.versionName;
                // The old record's first-use and last-use times are carried into the install and
                // update time fields.
                temporyData.firstInstallTime = tempApp.firstUseTime;
                temporyData.lastUpdateTime = tempApp.lastUseTime;// last update time
                temporyData.permissions = tempApp.permissions;
                temporyData.categoryIds=tempApp.categoryIds;
                tmpDetailHandler.put(packageName,temporyData);
            }
        }catch (Exception e){
            Log.e(LOG_TAG, "error in the generate migration list function");
            e.printStackTrace();
        }
        return tmpDetailHandler;
    }

    /**
     * Compare inventory. Compares the installed applications with the saved
     * inventory; the result holds 0 - the current map, 1 - added map,
     * 2 - changed map, 3 - removed map.
     *
     * @return the array list
     */
    public ArrayList<HashMap<String, AppDetail>> compareInventory() {
        // Only system apps that are not skipped by the policy appear here, so a change in policy
        // settings can by itself make packages show up as added or removed.
        HashMap<String, AppDetail> current = collectInstalledApps();
        HashMap<String, AppDetail> old = loadInventory();
        ArrayList<HashMap<String, AppDetail>> result = new ArrayList();
        HashMap<String, AppDetail> added = new HashMap();
        HashMap<String, AppDetail> changed = new HashMap();
        HashMap<String, AppDetail> removed = new HashMap();
        //if either data is null, nothing is compared.
        if ((null == current || null == old)) {
        } else {
            Iterator<Map.Entry<String, AppDetail>> iter = current.entrySet().iterator();
            //compare the current info and old info
            while (iter.hasNext()) {
                Map.Entry<String, AppDetail> entry = iter.next();
                String pkg = entry.getKey();
                AppDetail detail = entry.getValue();
                if (!old.containsKey(pkg)) {
                    added.put(pkg, detail);
                    continue;
                }
                // containsValue searches every stored value with AppDetail.equals, not only the
                // entry for pkg, so a detail equal to another package's entry also counts as
                // unchanged. With n current and m stored apps this makes up to n·m comparisons.
                if (!old.containsValue(detail)) {
                    changed.put(pkg, detail);
                }
            }

            //find the packages missing from the current data, treat as removed
            iter = old.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, AppDetail> entry = iter.next();
                String pkg = entry.getKey();
                AppDetail detail = entry.getValue();
                if (!current.containsKey(pkg)) {
                    removed.put(pkg, detail);
                }
            }
        }
        //start to generate the compare result
        result.add(current);
        result.add(added);
        result.add(changed);
        result.add(removed);
        return result;
    }
}
