/*
 * Keeps the lock screen in front while the shared canLeave flag is false, polling every 200 ms on
 * whatever thread runs it. Each pass first marks the device locked when the lock came from an
 * uninstall and device admin is inactive. It then exits once canLeave is true, or else relaunches
 * LockScreenActivity unless an emergency call is in progress; LockScreenActivity sets canLeave
 * back to true when it unlocks.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.reciver.LockReceiver;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class LockPhone implements Runnable {

	private static final String LOG_TAG = LogTagUtil.getLogTag(LockPhone.class);
	/**
	 * Volatile so that a write from the activity's UI thread is seen by the polling thread on its
	 * next pass.
	 */
	public static volatile boolean canLeave = true;
	Context context = null;

	public LockPhone(Context context ){
		this.context = context;
	}

	@Override
	public void run() {
		while (true) {

			if (LockReceiver.lockFromUninstall) {
				try {
					if (!FeatureLockerFactory.create(context).isAdminActive()) {
						SharedFileControl.setLocked(true);
					}
				} catch (FeatureLockerException e) {
					e.printStackTrace();
				}
			}
			
			if (canLeave) {
				Log.d(LOG_TAG, "canLeave:" + canLeave + " ," + (AppConfig.getFallbackMode() == 1 ? "ja" : "global"));
				break;
			} else {
				if (!LockScreenActivity.emergencyCallActive) {
					Intent startIntent = new Intent(context, LockScreenActivity.class);
					// NEW_TASK is required because the context here need not be an Activity, and
					// starting an activity from a non-activity context without it throws.
					startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(startIntent);
				}
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

}
