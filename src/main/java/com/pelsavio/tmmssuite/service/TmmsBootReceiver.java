/*
 * Reacts to boot and other system broadcasts, for the primary user only. On BOOT_COMPLETED it sets
 * up anti-spam defaults, calls the unread call and SMS notifiers, prepares lock options in mode 2,
 * initializes shared file control for an unexpired license and starts the anti-malware service.
 * Every action then reaches the enterprise section, which runs only in mode 2 and only after the
 * app has been opened. That section starts the enterprise and policy services. For boot, time,
 * timezone or locale changes, it also pulls future sync and schedule times back to now and
 * re-registers the periodic alarms.
 */
package com.pelsavio.tmmssuite.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.antispam.service.PhoneRecordNotifier;
import com.pelsavio.tmmssuite.antispam.service.SmsRecordNotifier;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.AppUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TmmsBootReceiver extends BroadcastReceiver
{
	private static final String LOG_TAG = LogTagUtil.getLogTag(TmmsBootReceiver.class);
	String eulaKey = "EulaAccept";

	@Override
	public void onReceive(Context context, Intent intent) {
	    Log.d(LOG_TAG,"onReceive");
	    Log.d(LOG_TAG,intent.getAction());
	    String tag = intent.getAction();
	    // Secondary users return before anything is started.
	    if (!AppUtils.isPrimaryUser()) {
	    	Log.d(LOG_TAG, "Autoboot disabled under user mode");
	    	return;
	    }
	    
	    Context c = context.getApplicationContext();
	    if(intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
	    	 Log.d("TmmsBootReceiver", "start Service");
	    	 AppConfig.init(c);
	    	 AntiSpamServiceControl.setDefaultPhoneControl(c);
	    	 AntiSpamServiceControl.setDefaultSmsControl(c);
	    		 PhoneRecordNotifier.showUnreadCallNotification(c, 0);
	    		 SmsRecordNotifier.showUnreadSmsNotification(c, 0);
	    	 if(AppConfig.getDefaultMode() == 2) {
	    		 LockOption.initialize(c);
	    	 }
	    	 if(!LicenseStatus.isLicenseExpired(c)) {
	    		 SharedFileControl.init(c);
	    		 Log.d(LOG_TAG,"from common receiver:" + SharedFileControl.isLocked());
	    		 if (SharedFileControl.isLocked()) {
	    		 }
	    	 }
	    	 Intent antiMalwareIntent = new Intent(c, AntiMalwareService.class);
	    	 c.startService(antiMalwareIntent);


	    }
		// Reached for every action, including BOOT_COMPLETED after the steps above; any mode value
		// other than 2 stops here.
		if (AppConfig.getDefaultMode() != 2)// not ent
			return;
		
		//check tmms opened
		SharedPreferences preferences = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
		// A missing key defaults to true, so the enterprise services stay stopped until the flag
		// has been stored as false.
		boolean neverOpened = preferences.getBoolean("TmmsNeverOpened", true);
		if(neverOpened) {
			Log.v(LOG_TAG, "If user never opened tmms, tmms service will not start.");
		}
		else{ 
			//Start tmms first
			Intent intent1 = new Intent();
			
			// The service is started by class name rather than by a class reference.
			intent1.setClassName(c,
			  										 "com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise");
			 c.startService(intent1);
			 //for enterprise
			 MonitorBlockAppService.updateService(c);

			 intent1 = new Intent();
			 intent1.setClassName(c, "com.pelsavio.tmmssuite.enterprise.service.PolicyEnforceService");
			 c.startService(intent1);
			 // Only these four actions clamp times and re-register alarms; any other action just
			 // starts the services above.
			 if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) ||
						intent.getAction().equals(Intent.ACTION_TIME_CHANGED) ||
						intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED) ||
						intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)){
				 NetworkJobManager ntManager = NetworkJobManager.getInstance(context);

				//if re-boot or changing time, for safty, adjust the upload time according to now
				 long lastTime = ntManager.getLastSyncTime();
				 long nowTimeMillis = System.currentTimeMillis();
				// Example: if the saved sync time is 60000 ms later than now, it is set to now, so
				// it is never left ahead of the clock.
				if(lastTime > nowTimeMillis){
					//force that update time to be now for every upload
					Log.w(LOG_TAG, "Force lastuploadTime set to now in change time");
					ntManager.setLastSyncTime(nowTimeMillis);
				}
					
					
				 AlarmCheckHelp.registerUpdateAlarm(context, false);
				 AlarmCheckHelp.registerUploadAppScanAlarm(context, false);
				 AlarmCheckHelp.registerMarsPatternAlarm(context, false);
				 
				 AlarmCheckHelp.registerAppInfoUploadAlarm(context);
				 AlarmCheckHelp.registerMitmCertAlarm(context, false);
				 SharedFileControl.init(context);
				 try {
					// The schedule start date uses the yyyy-MM-dd HH:mm:ss pattern in the default
					// time zone. A value later than now is rewritten as the current time in the
					// same pattern, and an unparsable value is only printed.
					Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(SharedFileControl.getScheduleStartDate());
					if(date.getTime() > new Date().getTime() ) {
						 Log.v(LOG_TAG,"Last schedule pattern update time is later than now, reset it to now");
						 SharedFileControl.setScheduleStartDate( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				}
		}}
}
