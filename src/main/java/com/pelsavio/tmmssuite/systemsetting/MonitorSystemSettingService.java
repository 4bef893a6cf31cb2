/*
 * Android service that owns the single monitor thread for system settings protection.
 * updateMonitoring starts the service when the policy is enabled, and creating the service starts
 * the thread. When the policy is disabled, it stops the thread and then the service.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MonitorSystemSettingService extends Service {

	private static final String LOG_TAG = "MonitorSystemSettingService";

	/**
	 * Static so that only one monitor thread runs across service instances; stopMonitor clears it.
	 */
	private static boolean started = false;
	private ActivityManager activityManager = null;
	private static MonitorSystemSettingApp monitor = null;
	
	public static void updateMonitoring(Context c) {
		SystemSettingPolicy policy = SystemSettingPolicy.getInstance(c);
		Intent service = new Intent(c, MonitorSystemSettingService.class);
		if (policy.isEnabled()) {
			c.startService(service);
		} else {
			MonitorSystemSettingService.stopMonitor();
			c.stopService(service);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		startMonitor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sticky, so the system recreates the service after killing it, which runs onCreate and
		// starts the monitor again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// The monitor thread is not stopped here; only updateMonitoring with a disabled policy
		// stops it.
		super.onDestroy();
	}

	private void startMonitor() {
		if (!started) {
			started = true;
			Log.d(LOG_TAG, "startThread");
			activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			monitor = new MonitorSystemSettingApp(
					activityManager, getApplicationContext());
			new Thread(monitor).start();
		}
	}

	private static void stopMonitor() {
		if (monitor != null) {
			monitor.stop();
			monitor = null;
			started = false;
		}
	}
}
