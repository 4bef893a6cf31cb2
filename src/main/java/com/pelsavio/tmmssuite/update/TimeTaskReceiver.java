/*
 * Handles the broadcasts from the alarms set by AlarmCheckHelp, along with the product update
 * cancel action. Each action is dispatched to one task: a scheduled product update, a weekly app
 * scan result upload, a marssdk pattern update, a mitm certificate download or an app inventory
 * upload. The scheduled update and scan upload paths re-register their alarm after running, asking
 * for a fresh random time and a next-day start when no network is available. The product update
 * path shares state with updateRunnable through the handler and the appContext field.
 */
package com.pelsavio.tmmssuite.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.UploadManager;
import com.pelsavio.tmmssuite.cert.DownloadMitmCertThread;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.updateproduct.UpdateProductService;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.Notification4License;
import com.pelsavio.tmmssuite.util.NetworkChecker;
import com.pelsavio.tmmssuite.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class TimeTaskReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = LogTagUtil.getLogTag(TimeTaskReceiver.class);

	/**
	 * Created with the constructing thread's Looper; updateRunnable is posted to it, either at
	 * once or five minutes later.
	 */
	private Handler handler = new Handler();
	Context appContext = null;
	static {
		try {
			System.loadLibrary("tmms-au-jni");
			Log.d(LOG_TAG, "load tmms-au-jni library success");
		} catch (UnsatisfiedLinkError e) {
			Log.e(LOG_TAG, "load tmms-au-jni library failed", e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "onReceive, action = " + action);

		if (action == null || action.trim().length() == 0) {
			Log.d(LOG_TAG, "onReceive, invalid action");
			return;
		}
		else if("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK".endsWith(action))
        {
            Log.d(LOG_TAG, "start schedule update");
            startScheduledUpdate(context);

        } else if("com.pelsavio.tmmssuite.DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT".equals(action)){
        	
        	// The alarm fires daily, but the upload runs only on the weekday stored when the alarm
        	// was last registered.
        	if (AlarmCheckHelp.currentWeekDay() == AlarmCheckHelp.getRandomWeek(context)) {
				Log.d(LOG_TAG, "start schedule upload app scan result");
				handleScanResult(context);
			}

		} else if ("com.pelsavio.tmmssuite.DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT".equals(action)) {
			Log.d(LOG_TAG,
					"start schedule update marssdk pattern result");
			updateMarsPattern(context);
			
		} else if ("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT".equals(action)) {
			Log.d(LOG_TAG,
					"start schedule download mitm cert result");
			downloadMitmCert(context);
			
		}else if ("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK".equals(action)) {
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
		    NetworkInfo info = cm.getActiveNetworkInfo();
		    boolean roaming = false;
		    // With no active network info, roaming stays false.
		    if (info != null) roaming = info.isRoaming();
			Log.d(LOG_TAG, "Get app info upload action, start app inventory upload.");
			UploadManager.uploadIfDue(context, false, roaming);
			
		} else if ("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING".equals(action)) {
		    UpdateProductService.cancelUpdate(context);
		}

	}
	
	/**
	 * Uploads the scan result with the current time in milliseconds as a string, then re-registers
	 * the alarm. Without network isReset is true, which picks a new random time and starts from
	 * tomorrow; both cases store today as the new upload weekday.
	 */
	private void handleScanResult(Context context) {
		NetworkJobManager njManager = NetworkJobManager.getInstance(context);
		njManager.uploadAppScanResult(false,
				String.valueOf(System.currentTimeMillis()));
		NetworkChecker checker = new NetworkChecker(context);
		if (checker.isNetworkAvailable()) {
			AlarmCheckHelp.registerUploadAppScanAlarm(context, false);
		} else {
			AlarmCheckHelp.registerUploadAppScanAlarm(context, true);
		}
	}
	
	private void updateMarsPattern(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getActiveNetworkInfo();
		// Check if wifi or mobile network is available or not. If any of them is
		// available, continue else return.
		if (mWifi != null && mWifi.isConnected()) {
			// Runs the pattern update on a new thread, started only when some active network is
			// connected, whatever its type.
			new Thread() {
				public void run() {
					MarsSdkEngineManager.updatePattern();
					String version = MarsSdkEngineManager.getPatternVersion();
					Log.d(LOG_TAG,
							"update complete, last pattern version is "
									+ version);
				}
			}.start();
		} else {
			Log.d(LOG_TAG, "no network connected, skip update marssdk pattern");
		}
	}
	
	private void downloadMitmCert(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Unlike updateMarsPattern, only a connected Wi-Fi network counts here; mobile data alone
		// skips the download.
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Check if wifi network is available or not.
		if (mWifi != null && mWifi.isConnected()) {
			String serverUrl = Utils.getServerUrl(context);
			DownloadMitmCertThread downLoadTask = new DownloadMitmCertThread(
					context, serverUrl);
			downLoadTask.start();
		} else {
			Log.d(LOG_TAG, "no network connected, skip download mitm cert");
		}
	}
   

	/**
	 * Only in default mode 1 does this check for a product update; it reads appContext, which
	 * startScheduledUpdate sets before posting it.
	 */
	private Runnable updateRunnable = new Runnable() {

		@Override
		public void run() {
			if(AppConfig.getDefaultMode() == 1){
				UpdateProductService.checkProductUpdate(appContext);
			}
		}
	};

	private void startScheduledUpdate(Context context) {
        TmmsAntiMalwareJni.setAppPath(context);
        // Saved for updateRunnable, which runs later on the handler and has no context of its own.
        appContext = context;
		// when start update service, start push service
		if(AppConfig.getDefaultMode() == 2){
			// Mode 2 starts the push service; other modes show the license notification instead.
			AppPushService.startPush(appContext);
		} else {
            Log.d(LOG_TAG, "Check setNotification for license");
            Notification4License.showLicenseNotification(
                    context, 2);
        }
		
		// When the pattern update service is started, the product check runs 5 * 60 * 1000 =
		// 300,000 ms later; otherwise it is posted right away.
		if (checkPatternUpdate(context)) { // update pattern task started
			Intent serviceIntent = new Intent();
			serviceIntent
					.setClassName(context, "com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService");
			context.startService(serviceIntent);
			handler.postDelayed(updateRunnable, 5 * 60 * 1000);
		} else {
			handler.post(updateRunnable);
		}
		
		NetworkChecker checker = new NetworkChecker(appContext);
		// Re-registers the daily update alarm; with no network isReset is true, so a new random
		// time is drawn and the next run is tomorrow.
		if (checker.isNetworkAvailable()) {
			AlarmCheckHelp.registerUpdateAlarm(context, false);
		} else {
			AlarmCheckHelp.registerUpdateAlarm(context, true);
		}
	}


	/**
	 * Check pattern update.
	 * 
	 * @return true if need to start pattern update service, or else return
	 *         false.
	 */
	private boolean checkPatternUpdate(Context context) {
		// Returns true only when every check passes: real-time update enabled in ScanSettings, the
		// license not expired under fallback mode 1 or 3 or default mode 2, EOSKEY unset, and
		// UpdatePatternService.checkScheduleUpdate returning true.
		boolean startPatUpdate = false;
		boolean isRtUpdate = (new ScanSettings(context)).isRtUpdate();
		if (!isRtUpdate) {
			Log.e(LOG_TAG, "UpdatePatternService onStart, isRtUpdate = false, return");
		} else if ((AppConfig.getFallbackMode() == 1
				|| AppConfig.getFallbackMode() == 3)
				&& LicenseStatus.isLicenseExpired(context)) {
			Log.d(LOG_TAG, "onStart, JP_VERSION License expired!");
		} else if (AppConfig.getDefaultMode() == 2
				&& LicenseStatus.isLicenseExpired(context)) {
			Log.d(LOG_TAG, "onStart, TMMSSUITE_ENTERPRISE License expired!");
		} else {
			// if EOS = true, do not update.
			SharedPreferences prefs = context.getSharedPreferences(
					"NETWORK_PREF", 0);
			if (prefs.getBoolean("EOSKEY", false)) {
				Log.d(LOG_TAG,
						"schedule check EOS = true, do not do schedule update!");
			} else if (UpdatePatternService.checkScheduleUpdate(context)) {
				Log.d(LOG_TAG,
						"in checkPatternUpdate, checkScheduleUpdate return true");
				startPatUpdate = true;
			} else {
				Log.d(LOG_TAG,
						"in checkPatternUpdate, checkScheduleUpdate return false");
			}
		}
		return startPatUpdate;
	}

}
