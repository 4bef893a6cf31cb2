/*
 * Runs an EnforceChecker's check on a Timer once a minute while the device is in use. It pauses on
 * screen off and resumes on unlock or boot completion. start registers the screen receiver, starts
 * the checker and starts the timer; stop undoes all three. The started flag turns repeated calls
 * of either method into no-ops. The null timer fields are what stops a second schedule: startTimer
 * does nothing while a timer exists, and stopTimer nulls both fields so that a new Timer can be
 * made.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SavePowerChecker {
	private static final String TAG = "SavePowerChecker";
	/**
	 * 60 seconds
	 */
	private static long checkIntervalMs = 1 * 60 * 1000;
	private Timer timer = null;
	private CheckTask timerTask = null;
	protected Context context = null;
	private boolean started = false;
	private EnforceChecker checker = null;
	
	public SavePowerChecker(Context context, EnforceChecker checker) {
		this.context = context;
		this.checker = checker;
	}
	
	private void startTimer() {
		if (timer == null && timerTask == null) {
			timer = new Timer();
			timerTask = new CheckTask(this.checker);	
			// A delay of 0 runs the first check at once, then every checkIntervalMs, on the
			// Timer's own background thread rather than the main thread.
			timer.schedule(timerTask, 0, checkIntervalMs);
		} 	
	}
	
	private void stopTimer() {
		if (timer != null && timerTask != null) { 
			// A cancelled Timer cannot be scheduled again, so both objects are dropped here and
			// recreated on the next startTimer.
			timerTask.cancel();
			timer.cancel();
			timer.purge();
			timerTask = null;
			timer = null;
		}
	}

	public void start() {
		if (!started) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_USER_PRESENT);
			filter.addAction(Intent.ACTION_BOOT_COMPLETED);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			this.context.registerReceiver(screenReceiver, filter);
			this.checker.start();
			startTimer();
			this.started = true;
		}
	}
	
	public void stop() {
		if (started) {
			this.context.unregisterReceiver(screenReceiver);
			this.checker.stop();
			stopTimer();
			this.started = false;
		}
			
	}
	
	private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
	private static final String TAG = "SavePowerReceiver";
		@Override
		public void onReceive(Context context, Intent intent) {
			
			String action = intent.getAction();
			Log.d(TAG, "receiver action " + action);
			
			if (Intent.ACTION_BOOT_COMPLETED.equals(action) 
					|| Intent.ACTION_USER_PRESENT.equals(action)) {			
				startTimer();				
			}
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				stopTimer();
			}
			
		}
	};
	private class CheckTask extends TimerTask{
		private EnforceChecker checker = null;
		public CheckTask(EnforceChecker checker) {
			this.checker = checker;
		}
		@Override
		public void run() {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd  hh:mm:ss");
			Log.d(TAG, dateFormat.format( new Date() ) + " TimerChecker starts to run");			
			checker.check();
		}	
	}

}
