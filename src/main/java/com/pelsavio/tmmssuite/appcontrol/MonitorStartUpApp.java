/*
 * Polls the foreground package about once a second and opens AppBlockActivity over any package
 * that AppControlDatabase lists as blocked. Below Lollipop it reads the top running task. From
 * Lollipop on it needs usage-stats access: while access is missing, it sends the user to the
 * settings screen through ForResultActivity; otherwise it takes the most recently used package.
 * The loop runs on its own thread until requestStop sets the volatile flag.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * NewApi lint is suppressed because the API 21 calls in run sit behind the SDK check.
 */
@SuppressLint("NewApi")
public class MonitorStartUpApp implements Runnable {
    private static final String LOG_TAG = "MonitorStartUpApp";

    private ActivityManager activityManager = null;
    private Context context = null;
    /**
     * This flag belongs to each monitor, so constructing a new monitor leaves any pending stop
     * request on the old one in place.
     */
    private volatile boolean stopRequested = false;

    public MonitorStartUpApp(ActivityManager am, Context cnt) {
        activityManager = am;
        context = cnt;
        stopRequested = false;
    }

    public void requestStop() {
        stopRequested = true;
    }

    @Override
    public void run() {
        if (activityManager == null || context == null) {
            Log.w(LOG_TAG, "ActivityManager is null or context is null.");
            return;
        }

        while (!stopRequested) {

            // An empty currentPkg at the end of a pass means detection failed, and nothing is
            // blocked that pass.
            String currentPkg = "";

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                List<ActivityManager.RunningTaskInfo> taskList = activityManager.getRunningTasks(1);
                // getRunningTasks(1) returns at most the single foreground task.
                currentPkg = taskList.get(0).topActivity.getPackageName();
            } else {
                try {
                    ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                            context.getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid,
                            applicationInfo.packageName);
                    // Without usage access no package is detected. The settings prompt is skipped
                    // while ForResultActivity reports it is already running, so it is not reopened
                    // every second.
                    if (mode != AppOpsManager.MODE_ALLOWED) {
                        Log.d(LOG_TAG, "the mode is " + mode);
                        if (!ForResultActivity.isMonitorRunning()) {
                            Intent intent = new Intent();
                            // The settings intent travels in the EXTAR_INTENT extra, next to
                            // request code 108 in EXTRA_REQ.
                            intent.putExtra("EXTRA_REQ", 108);
                            intent.setClass(context.getApplicationContext(), ForResultActivity.class);

                            Intent realIntent = new Intent();
                            realIntent.setAction(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);

                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("isFromAntiTheft", false);
                            intent.putExtra("EXTAR_INTENT", realIntent);

                            context.startActivity(intent);
                        }
                    } else {
                        UsageStatistics.logRecentUsage(context);
                        List<UsageStats> recentList = UsageStatistics.queryRecentUsage(context);
                        if (recentList != null) {
                            // Keyed by lastTimeUsed, so lastKey gives the newest entry; entries
                            // with the same time keep the later one in list order.
                            SortedMap<Long, UsageStats> map = new TreeMap<Long, UsageStats>();
                            for (UsageStats usageStats : recentList) {
                                map.put(usageStats.getLastTimeUsed(), usageStats);
                            }
                            if (map != null && !map.isEmpty()) {
                                UsageStats usageStats = map.get(map.lastKey());
                                currentPkg = usageStats.getPackageName();
                                Log.d(LOG_TAG, "currentPkg = " + currentPkg);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure in this branch is logged, and the pass continues with no
                    // package.
                    e.printStackTrace();
                }
            }

            if (!currentPkg.isEmpty()) {
                if (shouldBlock(currentPkg)) {
                    Log.d(LOG_TAG, "currentPkg = " + currentPkg);
                    Intent blockIntent = new Intent(context, AppBlockActivity.class);
                    blockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    blockIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    context.startActivity(blockIntent);

                    try {
                        // With the regular sleep below, the next check comes about 1.5 s after the
                        // block screen is launched.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            try {
                // An interrupt only cuts a sleep short; the loop ends only through requestStop.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Never blocks this app itself or a package that cannot be found. Packages whose name contains
     * "launcher", and the package installer, are exempt when they are system apps. Any other
     * package is blocked only if AppControlDatabase lists it, and RealtimeAppChecker adds entries
     * to that list.
     */
    private boolean shouldBlock(String pkgName) {
        if (context == null) {
            Log.d(LOG_TAG, "Context is null.");
            return false;
        }
        if (pkgName.equals(context.getPackageName())) {
            return false;
        }

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = context.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        if (pkgName.contains("launcher") || "com.android.packageinstaller".equals(pkgName)) {
            if (pkgInfo == null) {
                Log.d(LOG_TAG, "PackageInfo is null");
                return false;
            }
            if ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                return false;
            }
        }

        AppControlDatabase mDb = AppControlDatabase.getInstance(context.getApplicationContext());
        if (mDb.isBlocked(pkgName)) {
            return true;
        } else {
            return false;
        }
    }

}
