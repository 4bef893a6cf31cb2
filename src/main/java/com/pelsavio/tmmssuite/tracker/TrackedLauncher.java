/*
 * Acts as a pass-through screen. The int Trigger extra picks a destination activity and a label, a
 * TriggerLaunch event is queued through Tracker.trackEvent2, the destination is started, and this
 * activity finishes itself. A launch without extras finishes at once with nothing tracked or
 * started.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class TrackedLauncher extends Activity {

	private static final String LOG_TAG = LogTagUtil
	.getLogTag(TrackedLauncher.class);	
	/**
	 * Values 1 to 8 of this extra select the switch cases in onCreate and match the TRIGGER_
	 * constants below.
	 */
	public static String TRIGGER_EXTRA_KEY="Trigger";
	public static int TRIGGER_LAUNCHER=1;
	public static int TRIGGER_RT_SCAN=2;
	public static int TRIGGER_CALL_BLOCKED=3;
	public static int TRIGGER_TEXT_BLOCKED=4;
	public static int TRIGGER_EXPIRED_ALERT=5;
	public static int TRIGGER_UPDATE=6;
	public static int TRIGGER_ONGOING=7;
	public static int TRIGGER_MANUAL_SCAN=8;
	private int requestCode=1;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent sentIntent = getIntent();
		Bundle extras = sentIntent.getExtras();
		if (extras != null) {
			String category = null;
			String label = null;
			String className = null;
			Intent intent = null;
			// getInt returns 0 when the key is missing, which falls to default and leaves category
			// null, so no event is queued.
			switch (extras.getInt(TRIGGER_EXTRA_KEY)) {
			
			case 1:	
				Log.d(LOG_TAG, "Trigger from launcher");
				// This value becomes the event's action inside trackEvent2; the launcher case
				// leaves the label null.
				category = Tracker.LABEL_LAUNCHER;
				intent = new Intent();
				// The incoming extras, Trigger included, are copied onto the main tab intent.
				intent.putExtras(sentIntent);
				
				intent.setClassName(this,
				"com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
				
				break;
				
			case 2:
				Log.d(LOG_TAG, "Trigger from RTscan");
				category = Tracker.LABEL_NOTIFICATION;
				label = Tracker.LABEL_REAL_TIME_SCAN_NTN;
				// The target class comes from the sender's NOTIFICATION_TARGET extra; SINGLE_TOP
				// with CLEAR_TOP reuses a running instance and removes the activities above it.
				className = sentIntent.getStringExtra("NOTIFICATION_TARGET");
				intent = new Intent().setClassName(this, className);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
				
			case 3:
				Log.d(LOG_TAG, "Trigger from call blocked");
				category = Tracker.LABEL_NOTIFICATION;
				label = Tracker.LABEL_CALL_BLOCKED_NTN;
				intent = new Intent();
				intent.setClassName(this,
						"com.pelsavio.tmmssuite.enterprise.ui.antispam.CallBlockHistoryActivity");
				// The history screen is opened with the MAIN action and LAUNCHER category.
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_MAIN);
				break;
				
			case 4:
				Log.d(LOG_TAG, "Trigger from text blocked");
				category = Tracker.LABEL_NOTIFICATION;
				label = Tracker.LABEL_TEXT_BLOCKED_NTN;
				intent = new Intent();
				intent.setClassName(this,
						"com.pelsavio.tmmssuite.enterprise.ui.antispam.SmsBlockHistoryActivity");
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_MAIN);
				break;
				
			case 5:
				Log.d(LOG_TAG, "Trigger from expired alert");
				category = Tracker.LABEL_NOTIFICATION;
				label = Tracker.LABEL_EXPIRED_ALERT_NTN;
				intent = new Intent();
				// showtype 1 opens the scanning screen; any other value, including a missing one
				// read as 0, opens the main tab.
				int showType = extras.getInt("showtype");
				if (showType == 1) {
					intent.setClassName(this,
							"com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
				} else {
					intent.setClassName(this,
							"com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");					
				}
				// CLEAR_TOP removes the activities above an existing instance of the target before
				// it is shown.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
				
			case 6:
				Log.d(LOG_TAG, "Trigger from update");
				category = Tracker.LABEL_NOTIFICATION;
				label=Tracker.LABEL_UPDATE_NTN;
				intent = new Intent();
				intent.setClassName(this,
						"com.pelsavio.tmmssuite.enterprise.ui.security.UpdateLog");
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setAction(Intent.ACTION_MAIN);
				break;
				
			case 7:
				Log.d(LOG_TAG, "Trigger from ongoing notification");
				category = Tracker.LABEL_NOTIFICATION;
				label=Tracker.LABEL_ONGOING_NTN;
				intent = new Intent();
				// Same showtype rule as the expired-alert case.
				int showType2 = extras.getInt("showtype");
				if (showType2 == 1) {
					intent.setClassName(this,
							"com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
				} else{
					intent.setClassName(this,
							"com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab");
				}
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
				
			case 8:
				Log.d(LOG_TAG,"Trigger from manual scan notification");
				category=Tracker.LABEL_NOTIFICATION;
				label=Tracker.LABEL_MANUAL_SCAN_NTN;
				intent=new Intent();
				intent.setClassName(this, "com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				break;
				
			default:
				
			}
			if(category!=null)
			{
				// The event is queued before the destination starts; e.g. case 6 sends action
				// Notification with label Update_Ntn and value 1.
				Tracker.trackEvent2(this, Tracker.TYPE_TRIGGER, category, label, 1);
				
			}
			startActivityForResult(intent, requestCode);
			// Finishing right after the start keeps this screen off the back stack.
			this.finish();
		} else {
			this.finish();
		}
	}
	
}
