/*
 * Checks the foreground app every 500 ms and, while system settings protection is locked, covers
 * any settings screen with the password activity. The Android version decides how the foreground
 * package is found: the top task before API 21, the foreground process on API 21, and usage
 * statistics from API 22 on. shouldBlock decides from the package and, before API 21, from the
 * activity class name. The loop runs on its own thread until stop is called, and unlock state is
 * shared with SysSettingBlockActivity through setUnlocked.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.UsageStatistics;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class MonitorSystemSettingApp implements Runnable{
	
	private static final String LOG_TAG = "MonitorSystemSettingApp";
	
	/**
	 * The unlock state is static, so every instance shares it. Each instance has its own
	 * stop flag.
	 */
	private volatile boolean stopped = false;
	private static boolean unlocked = false;
	private ActivityManager activityManager = null;
	private Context context = null;
	private static List<ActivityManager.RunningAppProcessInfo> runningProcesses = null;
	

	public MonitorSystemSettingApp(ActivityManager a, Context c) {
		activityManager = a;
		context = c;
		stopped = false;
	}
	
	/**
	 * Synchronized on the class, because both the block activity and the monitor thread call it.
	 */
	public static synchronized void setUnlocked(boolean u) {
		unlocked = u;
	}

	@Override
	public void run() {
		if (activityManager == null || context == null) {
			return;
		}
		
		while (!stopped) {
			
			String currentClass = "";
			String currentPkg = "";
			// Before API 21 the class name of the top activity is also known, and shouldBlock uses
			// it there.
			if(Build.VERSION.SDK_INT < 21) {
				List<ActivityManager.RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
				ActivityManager.RunningTaskInfo foregroundTaskInfo = runningTasks.get(0);
				ComponentName componentInfo = foregroundTaskInfo.topActivity;
				currentClass  = componentInfo.getShortClassName();
				currentPkg = componentInfo.getPackageName();
			} else if (Build.VERSION.SDK_INT < 22){
				// On API 21 only the package is known: the first package of the first process
				// marked foreground. currentClass stays empty.
				for (ActivityManager.RunningAppProcessInfo rapi : activityManager.getRunningAppProcesses()) {
		            if (rapi.importance == (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)) {
		                currentPkg = rapi.pkgList[0];
		                break;
		            }
		        }
				currentClass = "";
			} else {
				try {
					PackageManager packageManager = context.getPackageManager();
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
					AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
				    int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
				            applicationInfo.uid, applicationInfo.packageName);
				    // Without usage access the package stays empty for this pass. The user is sent
				    // to the usage access settings screen through ForResultActivity, unless
				    // ForResultActivity.isMonitorRunning returns true.
				    if (mode != AppOpsManager.MODE_ALLOWED) {
		                Log.d(LOG_TAG, "the mode is " + mode);
						if (!ForResultActivity.isMonitorRunning()){
							Intent parentIntent = new Intent();
				            parentIntent.putExtra("EXTRA_REQ", 108);
				            parentIntent.setClass(context.getApplicationContext(), ForResultActivity.class);
				                
				            Intent intent = new Intent();
				            intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				            parentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				            parentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                		parentIntent.putExtra("isFromAntiTheft", false);
		                    parentIntent.putExtra("EXTAR_INTENT", intent);
		                    context.startActivity(parentIntent);
						}
				     } else {
	        			List<UsageStats> usageStats = UsageStatistics.queryRecentUsage(context);
		        		if (usageStats != null) {
	        			// The map is keyed by last-used time, so lastKey gives the most recently
	        			// used app. Two apps with the same time keep only the later one in the
	        			// list.
	        			SortedMap<Long, UsageStats> statsMap = new TreeMap<Long, UsageStats>();
			        		for (UsageStats stats : usageStats ) {
			        			statsMap.put(stats.getLastTimeUsed(), stats);
			        		}
			        		
			        		if (statsMap != null && !statsMap.isEmpty()) {
			        			UsageStats appUsageStatus = statsMap.get(statsMap.lastKey());
			        			currentPkg = appUsageStatus.getPackageName();
			        			Log.d(LOG_TAG, "according to UsageStatistics, currentPkg = " + currentPkg);
			        		}
			        		statsMap.clear();
		        		}
				     }
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		
			// This check repeats on every pass, so the block activity is started again every 500
			// ms while a protected screen stays in front and the state is locked.
			if (currentPkg != null && shouldBlock(currentPkg, currentClass)) {
				if(!unlocked) {
					// block this app.
					Intent in = new Intent(context, SysSettingBlockActivity.class);
					in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					context.startActivity(in);
				}
			} else {
				// leaving the protected screens for another app locks the settings again
				if (!currentPkg.equals(context.getPackageName())) {
					setUnlocked(false);
				}
			}
			
			try {
				// An interruption only ends the sleep early; the loop ends only when stop sets the
				// flag.
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes effect at the next loop check, so one more pass of about 500 ms may still run.
	 */
	public void stop() {
		stopped = true;
	}
	
	/**
	 * Returns true only for a settings package other than this app. For example, on API 21 and
	 * later any package containing com.android.settings is blocked. Below that, the class name
	 * must also contain setting in any case, so .Settings is blocked and .WifiPicker is not.
	 */
	private boolean shouldBlock(final String pkg, final String classname) {
		boolean block = false;
		if(context == null) {
                        Log.d(LOG_TAG, "Context is null.");
			return block;
		}
		
		// bypass ourself.
		if(!pkg.equals(context.getPackageName())) {
			PackageInfo pkgInfo = null;
			try {
				// An unknown or uninstalled package is never blocked.
				pkgInfo = context.getPackageManager().getPackageInfo(pkg,
						PackageManager.GET_PERMISSIONS);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
				return block;
			}
			
			// System launchers and the system package installer are never blocked; the same names
			// from a non-system package fall through to the settings check.
			if(pkg.contains("launcher") || "com.android.packageinstaller".equals(pkg)) {
				// if system app
			        if(pkgInfo == null) {
                                        Log.d(LOG_TAG, "PackageInfo is null");
			            return block;
			        }
				
				if((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
					// bypass.
					return block;
				}
			}
			
			if(Build.VERSION.SDK_INT >= 21){
                if(pkg.contains("com.android.settings")){
					block = true;
				}
			}else{
				if(pkg.contains("com.android.settings")) {
            	   if(classname.toLowerCase().contains("Setting".toLowerCase())) {
					   block = true;
				   }
            	}
			}
		}
		return block;
	}

}
