/*
 * Schedules and cancels the app's repeating AlarmManager broadcasts: an app inventory upload at a
 * configured interval, and daily product update, app scan result upload, pattern update and
 * certificate download checks. Each alarm is a broadcast PendingIntent keyed by its action, the
 * package name as category and its own request code, so a cancel call must rebuild the same three
 * to match. The daily alarms share one random time of day that genRandomTime stores in
 * "share_preference", and buildAlarmTime turns it into the first trigger. Registration is skipped
 * when the license is expired, and for the daily alarms also when EOSKEY is set.
 */
package com.pelsavio.tmmssuite.update;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.EnterpriseSettings;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Calendar;
import java.util.Random;

public class AlarmCheckHelp {	
	public static final String TAG = LogTagUtil.getLogTag(AlarmCheckHelp.class);
	private static final int ONE_MINUTE = 60 * 1000;
	/**
	 * 1,800,000 ms, the lowest interval registerAppInfoUploadAlarm will schedule.
	 */
	private static final long THIRTY_MINUTES = 30 * ONE_MINUTE;

	/**
	 * Registers the repeating inventory upload alarm, first firing one full interval from now
	 * rather than at once.
	 */
	public synchronized static void registerAppInfoUploadAlarm(Context context) {
		if (LicenseStatus.isLicenseExpired(context)) {
			Log.d(TAG, "License expired, do not register alarm for app info upload.");
			return;
		}
		Intent intent = new Intent("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 280;
        // FLAG_CANCEL_CURRENT cancels any existing PendingIntent with this request code and intent
        // before creating a new one.
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
        
        int inventoryPeriod = EnterpriseSettings.getInventoryPeriod(context);
        // A zero or negative period is treated as invalid and no alarm is set.
        if (inventoryPeriod <= 0) {
        	Log.e(TAG, "App inventory period is invalid.");
        	return;
        }
        
        // inventory period is given in minutes
        long taskInterval = (long) inventoryPeriod * ONE_MINUTE; 
        // Example: a period of 10 minutes gives 600,000 ms, below 1,800,000, so the interval is
        // raised to 30 minutes; the long cast on the previous line keeps large minute values from
        // overflowing int arithmetic.
        if (taskInterval < THIRTY_MINUTES) {
        	taskInterval = THIRTY_MINUTES;
        	Log.d(TAG, "Application info upload task interval has been reset to half an hour.");
        }

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = Calendar.getInstance();
        am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis() + taskInterval,
                        taskInterval, sender);  
        Log.d(TAG, "Application info upload task set successfully. task interval:" + taskInterval);
		
	}
	
	/**
	 * Cancels the inventory upload alarm; 0x118 is 280, the request code used at registration, and
	 * the action and category are rebuilt the same way so the PendingIntent matches.
	 */
	public synchronized static void cancelAppInfoUploadAlarm(Context context) {
	    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 0x118;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
        Log.d(TAG, "Application info upload task canceled successfully.");
	}
	
	/**
	 * Registers the daily product update check at the stored random time; isReset forces a new
	 * random time and pushes the first trigger to tomorrow.
	 */
	public synchronized static void registerUpdateAlarm(final Context context, boolean isReset) {
		if (LicenseStatus.isLicenseExpired(context)) {
			Log.d(TAG, "License expired, do not register alarm for product update.");
			return;
		}
		//if EOS = true, do not register alarm.
		SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", 0);
		if(prefs!=null && prefs.getBoolean("EOSKEY", false)){
			Log.e(TAG, "meet EOS error! do not register alarm again!");
			return;
		}
        Log.d(TAG, "setAlarmCheck");

        // genRandomTime runs first so RandomHour and RandomMinute exist before they are read; the
        // defaults below only apply if a stored value is missing.
        genRandomTime(context, isReset);
        
        SharedPreferences settings = context.getSharedPreferences("share_preference",  Context.MODE_PRIVATE);
        int hour = settings.getInt("RandomHour", 15);
        int minute = settings.getInt("RandomMinute", 0);
        
        Log.d(TAG, "RANDOM_HOUR = " + hour + ", RANDOM_MINUTE = " + minute);
        Calendar calendar = buildAlarmTime(hour, minute, isReset);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 279;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        // Repeats every INTERVAL_DAY from the computed time, under request code 279.
        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        sender);
        Log.d(TAG, "Update timed task set successfully.");
    }
	
	/**
	 * Follows the same flow as registerUpdateAlarm for the app scan result upload, but also
	 * records today's weekday as RandomWeek. TimeTaskReceiver acts on this daily alarm only when
	 * the current weekday equals RandomWeek, so the upload runs on the weekday of the latest
	 * registration.
	 */
	public synchronized static void registerUploadAppScanAlarm(final Context context, boolean isReset) {
		if (LicenseStatus.isLicenseExpired(context)) {
			Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
			return;
		}
		//if EOS = true, do not register alarm.
		SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", 0);
		if(prefs!=null && prefs.getBoolean("EOSKEY", false)){
			Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
			return;
		}
        Log.d(TAG, "setAlarmCheck");

        genRandomTime(context, isReset);
        
        SharedPreferences settings = context.getSharedPreferences("share_preference",  Context.MODE_PRIVATE);
        int hour = settings.getInt("RandomHour", 9);
        int minute = settings.getInt("RandomMinute", 10);
        
        Calendar calendar = buildAlarmTime(hour, minute, isReset);
        
        SharedPreferences.Editor sh = settings.edit();
        // This is taken from the current date, not from the computed trigger. Trace: registering
        // on Monday with isReset stores 1, the first fire on Tuesday (2) is skipped, and the next
        // matching fire is the following Monday.
        sh.putInt("RandomWeek", currentWeekDay());
        sh.commit();
        Log.d(TAG, "schedule upload app scan result RANDOM_HOUR = " + hour + ", RANDOM_MINUTE = " + minute + " ,RANDOM_WEEK = " + currentWeekDay());
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 281;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        sender);
        Log.d(TAG, "Update upload app information timed task set successfully.");
    }
	
	
	/**
	 * Daily alarm for the marssdk pattern update under request code 282; it uses the same shared
	 * random time, so it fires at the same time of day as the other daily alarms.
	 */
	public synchronized static void registerMarsPatternAlarm(final Context context, boolean isReset) {
		if (LicenseStatus.isLicenseExpired(context)) {
			Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
			return;
		}
		//if EOS = true, do not register alarm.
		SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", 0);
		if(prefs!=null && prefs.getBoolean("EOSKEY", false)){
			Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
			return;
		}
        Log.d(TAG, "setAlarmCheck");

        genRandomTime(context, isReset);
        
        SharedPreferences settings = context.getSharedPreferences("share_preference",  Context.MODE_PRIVATE);
        int hour = settings.getInt("RandomHour", 9);
        int minute = settings.getInt("RandomMinute", 10);
        
        Calendar calendar = buildAlarmTime(hour, minute, isReset);
        
        Log.d(TAG, "schedule update marssdk pattern result RANDOM_HOUR = " + hour + ", RANDOM_MINUTE = " + minute);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 282;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        sender);
        Log.d(TAG, "Update marssdk pattern information timed task set successfully.");
    }
	
	/**
	 * Daily alarm for the mitm certificate download under request code 283; otherwise identical to
	 * registerMarsPatternAlarm.
	 */
	public synchronized static void registerMitmCertAlarm(final Context context, boolean isReset) {
		if (LicenseStatus.isLicenseExpired(context)) {
			Log.d(TAG, "License expired, do not register alarm for upload app infomation.");
			return;
		}
		//if EOS = true, do not register alarm.
		SharedPreferences prefs = context.getSharedPreferences("NETWORK_PREF", 0);
		if(prefs!=null && prefs.getBoolean("EOSKEY", false)){
			Log.e(TAG, "meet EOS error! do not register upload app alarm again!");
			return;
		}
        Log.d(TAG, "setAlarmCheck");

        genRandomTime(context, isReset);
        
        SharedPreferences settings = context.getSharedPreferences("share_preference",  Context.MODE_PRIVATE);
        int hour = settings.getInt("RandomHour", 9);
        int minute = settings.getInt("RandomMinute", 10);
        
        Calendar calendar = buildAlarmTime(hour, minute, isReset);
        
        Log.d(TAG, "schedule download mitm cert result RANDOM_HOUR = " + hour + ", RANDOM_MINUTE = " + minute);
        
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 283;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

        am.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                        sender);
        Log.d(TAG, "Update download mitm cert information timed task set successfully.");
    }
	
	/**
	 * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this returns 0 to 6 with
	 * Sunday as 0.
	 */
	public static int currentWeekDay() {
		Calendar calendar = Calendar.getInstance();
		return calendar.get(Calendar.DAY_OF_WEEK) - 1;
	}
	
	public static int getRandomWeek(Context context) {
		SharedPreferences settings = context.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
		// Defaults to 0, Sunday, when no scan upload alarm has stored a weekday yet.
		int value = settings.getInt("RandomWeek", 0);
		return value;
	}
		
	/**
	 * Cancels the product update alarm; 0x117 is 279, matching registerUpdateAlarm's request code,
	 * action and category.
	 */
	public synchronized static void cancelUpdateAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		Intent intent = new Intent("com.pelsavio.tmmssuite.DO_PRODUCT_UPDATE_CHECK");
        intent.addCategory(context.getPackageName());
        
        int requestCode = 0x117;
        PendingIntent sender = PendingIntent.getBroadcast(context, requestCode,
                        intent, PendingIntent.FLAG_UPDATE_CURRENT);
        am.cancel(sender);
        Log.d(TAG, "Update timed task canceled successfully.");
	}
	
	/**
	 * Picks and stores the shared time of day only when none is stored yet (either key still -1)
	 * or isReset is true; otherwise the stored time is kept, so all daily alarms stay on one time.
	 */
	public static void genRandomTime(Context context, boolean isReset) {
		Log.d(TAG, "In genRandomTime, isReset = " + isReset);
		
		Random random = new Random();
		int min_h = 9;
		int max_h = 18;
		int min_m = 0;
		int max_m = 60;

		SharedPreferences settings = context.getSharedPreferences(
				"share_preference", Context.MODE_PRIVATE);
		int value = settings.getInt("RandomHour", -1);
		int mins = settings.getInt("RandomMinute", -1);

		if (value == -1 || mins == -1 || isReset) {
			SharedPreferences.Editor sh = settings.edit();
			// nextInt(9) + 9 gives hours 9 to 17 and nextInt(60) gives minutes 0 to 59, so times
			// run from 09:00 to 17:59; max_h itself is never produced.
			value = random.nextInt(max_h - min_h) + min_h ;
			mins = random.nextInt(max_m - min_m) + min_m;
			sh.putInt("RandomHour", value);
			sh.putInt("RandomMinute", mins);
			sh.commit();
		}
	}
	
	/**
	 * Returns the next trigger at value:mins with seconds and milliseconds zeroed, moved to
	 * tomorrow when isReset is set or that time is not later than now.
	 */
	static Calendar buildAlarmTime(int value, int mins, boolean isReset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		
		int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = calendar.get(Calendar.MINUTE);
	
		// Example at 14:30: 16:00 stays today, while 14:30 itself and 10:05 move to tomorrow; with
		// isReset even 16:00 moves to tomorrow. The day is added before hour and minute are set,
		// so month and year boundaries are handled by Calendar.
		if (isReset || value < currentHour
				|| (value == currentHour && mins <= currentMinute))
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		
		calendar.set(Calendar.HOUR_OF_DAY, value);
		calendar.set(Calendar.MINUTE, mins);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return calendar;
	}
	
}
