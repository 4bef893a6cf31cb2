/*
 * Enforces policies stored in PolicySharedPreference while the feature-locker switch is on. Under
 * the tethering lock it turns off USB, Wi-Fi hotspot and Bluetooth tethering. Under the debug-mode
 * lock, with development settings on, it calls the shared FeatureLocker's clearLock. Intent
 * command 3 starts a background EnforceRunnable that repeats the check, 4 pauses it, and any other
 * value runs one pass. onCreate sets the context, FeatureLocker and first runnable that
 * handleCommand relies on.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class PolicyEnforceService extends Service {
	private static final String LOG_TAG = LogTagUtil.getLogTag(PolicyEnforceService.class);

	private Context context;

	private FeatureLocker featureLocker;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		// The FeatureLocker is shared through AppConfig: an existing one is reused, otherwise a
		// new one is created and stored for other users of AppConfig.
		featureLocker = AppConfig.getFeatureLocker();
		if (featureLocker == null) {
			featureLocker = FeatureLockerFactory.create(context);
			AppConfig.setFeatureLocker(featureLocker);
		}
		enforcer = new EnforceRunnable();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY makes the system restart the service after it is killed, usually with a
		// null intent, which handleCommand reads as command 0 and so runs one enforcement pass.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (enforcer != null) {
			enforcer.pause();
		}
		super.onDestroy();
	}

	private void handleCommand(Intent intent) {
		int command = intent != null ? intent.getIntExtra("command", 0) : 0;
		Log.d(LOG_TAG, "command:" + command);
		switch (command) {
			case 3:
				// Pausing first makes a previously running loop exit at its next check. A fresh
				// runnable then lets the new thread run.
				enforcer.pause();
				enforcer = new EnforceRunnable();
				Thread t = new Thread(enforcer);
				enforcer.resume();
				t.start();
				break;
			case 4:
				enforcer.pause();
				break;
			default:
				if (PolicySharedPreference.getFeatureLockerSwitch(context)) {
					enforcePolicies();
				}
				break;
		}
	}

	private void enforcePolicies() {
		if (PolicySharedPreference.getTetheringLock(context)) {
			if (DeviceInfoHelper.isUsbTethered(context)) {
				int ret = DeviceInfoHelper.setUsbTethering(context, false);
				Log.d(LOG_TAG, "Disable usb tethering ret:" + ret);
			}
			if (DeviceInfoHelper.isWifiApEnabled(context)) {
				boolean ret = DeviceInfoHelper.setWifiApEnabled(context, false);
				Log.d(LOG_TAG, "Disable wifi tethering ret:" + ret);
			}
			if (DeviceInfoHelper.isBluetoothTetheringOn(context)) {
				DeviceInfoHelper.setBluetoothTethering(false);
			}
		}

		if (DeviceInfoHelper.isDevelopmentSettingsEnabled(context)
				&& PolicySharedPreference.getDebugModeLock(context)) {
			featureLocker.clearLock();
		}
	}

	EnforceRunnable enforcer = null;

	private class EnforceRunnable implements Runnable {
		/**
		 * volatile so a pause from the main thread is seen by the loop thread; the loop checks it
		 * only after its current 5 or 30 second sleep, so stopping is not immediate.
		 */
		private volatile boolean stopped = false;

		public void resume() {
			this.stopped = false;
		}

		public void pause() {
			this.stopped = true;
		}

		@Override
		public void run() {
			// Polls every 5 seconds while the switch is on and every 30 seconds while it is off,
			// so switching it on takes effect within about 30 seconds.
			while (!this.stopped) {
				if (PolicySharedPreference.getFeatureLockerSwitch(context)) {
					enforcePolicies();
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else {
					try {
						Thread.sleep(30000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
}
