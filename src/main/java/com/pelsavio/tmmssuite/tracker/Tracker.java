/*
 * Wraps one Google Analytics tracker behind a lazily created singleton and moves the library calls
 * onto one background thread. Callers such as the tracked activity bases, the launcher and the
 * referrer receiver use init, trackActivity, trackActivityStop or trackEvent2. These wrap the work
 * in Runnables and add them to a blocking queue, and TrackerThread, started by the first
 * successful init, runs them in order. Static switches gate the whole path and each event type, a
 * static map turns activity names into page paths, and the static sessionNeeded flag makes the
 * next page view or event open a session.
 */
package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class Tracker {
	/**
	 * Application context taken from the first non-null context passed to init; once set it stays
	 * for the process, which is why init's setup runs once.
	 */
	private static Context appContext;
	/**
	 * Created and started inside init; tasks added before that wait in the queue with nothing
	 * taking them.
	 */
	private TrackerThread trackerThread;
	private int sessionTimeout = 60;
	// Will not send report to google when set dryRun be true
	private boolean dryRun = false;
	private int sampleRate = 100;
	// Set this to prevent IP logging at server
	private boolean anonymizeIp = false;
	private static String gaAccountId = null;
	private boolean pageViewEnabled = true;
	private int dispatchCount = 0;
	private GoogleAnalyticsTracker analyticsTracker = null;
	private static Tracker instance = null;
	/**
	 * Unbounded FIFO between the callers that add tasks and TrackerThread, which removes them one
	 * at a time, so analytics calls run in the order they were queued.
	 */
	private final LinkedBlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();	
	public static final String LOG_TAG = LogTagUtil
	.getLogTag(Tracker.class);
	/**
	 * Master switch: while false, enqueueTask drops every task, getAnalyticsTracker creates no
	 * tracker, and trackEvent2 returns without doing anything.
	 */
	private static boolean trackingEnabled = false;
	private static boolean debugEnabled = false;
	private static boolean tabChangedEnabled = true;
	private static boolean customizeEnabled = true;
	private static boolean buttonClickEnabled = true;
	private static boolean triggerEnabled = true;
	private static boolean installEnabled = true;
	private static boolean realTimeEnabled=true;
	public static int TYPE_TAB = 1;
	public static int TYPE_CUSTOMIZE = 2;
	public static int TYPE_BUTTON = 3;
	public static int TYPE_TRIGGER = 4;
	public static int TYPE_INSTALL = 5;
	public static int TYPE_REALTIME = 6;
	public static String CATEGORY_TAB_CHANGED = "TabChanged";
	public static String CATEGORY_CUSTOMIZE = "Customize";
	public static String CATEGORY_BUTTON_CLICK = "ButtonClick";
	public static String CATEGORY_TRIGGER_LAUNCH = "TriggerLaunch";
	public static String CATEGORY_INSTALL_EVENT = "InstallEvent";
	public static String CATEGORY_REAL_TIME_SCAN="RealTimeScan";
	public static String LABEL_LAUNCHER="Launcher";
	public static String LABEL_NOTIFICATION="Notification";
	public static String LABEL_TRIGGER_FROM_LAUNCHER="TriggerFromLauncher";
	public static String LABEL_REAL_TIME_SCAN_NTN="RealTimeScan_Ntn";
	public static String LABEL_CALL_BLOCKED_NTN="CallBlocked_Ntn";
	public static String LABEL_TEXT_BLOCKED_NTN="TextBlocked_Ntn";
	public static String LABEL_EXPIRED_ALERT_NTN="ExpiredAlert_Ntn";
	public static String LABEL_UPDATE_NTN="Update_Ntn";
	public static String LABEL_ONGOING_NTN="Ongoing_Ntn";
	public static String LABEL_MANUAL_SCAN_NTN="ManualScan_Ntn";
	public static String PID_KEY="PID";
	public static String VID_KEY="VID";
	public static String VERSION_KEY="Version";
	/**
	 * Maps an activity's simple name, or a name with a suffix such as _threat, to the page path
	 * that is reported; init may overwrite some entries, and names not listed pass through
	 * getPageName unchanged.
	 */
	private static Map<String,String> pageNames=new HashMap<String,String>();
	private Object queueLock =new Object();
	static{
		pageNames.put("TmmsSuiteComMainEntry", "/C_Main");
		//Antimalware
		pageNames.put("TmmsSuiteConsumerAntimalwareMain","/C_Main/AppScanner");
		pageNames.put("AntimalwareTab","/C_Main/AppScanner/Options");
		pageNames.put("ScanLog","/C_Main/AppScanner/Options/ScanLog");
		pageNames.put("LogDetailScan","/C_Main/AppScanner/Options/ScanLog/Detail");
		pageNames.put("UpdateLog","/C_Main/AppScanner/Options/UpdateLog");
		pageNames.put("LogDetailUpdate","/C_Main/AppScanner/Options/UpdateLog/Detail");
		pageNames.put("ManualScanActivity_threat", "/C_Main/AppScanner/ManualScan");
		//privacy scanner
		pageNames.put("PrivacyScannerMain","/C_Main/PrivacyScanner");
		pageNames.put("PrivacyScanHistory","/C_Main/PrivacyScanner/History");
		pageNames.put("PrivacyAppDetailActivity","/C_Main/PrivacyScanner/History/Detail");
		pageNames.put("ManualScanActivity_privacy", "/C_Main/PrivacyScanner/ManualScan");
		//wtp/pc
		pageNames.put("TmmsSuiteConsumerMobileSecurityMain","/C_Main/SurfCallTextSecurity");
		pageNames.put("TmmsWtp","/C_Main/SurfCallTextSecurity/SafeSurfing");
		pageNames.put("ApprovedListActivity_WTP_WHITE","/C_Main/SurfCallTextSecurity/SafeSurfing/ApprovedList");
		pageNames.put("ApprovedListActivity_WTP_BLACK","/C_Main/SurfCallTextSecurity/SafeSurfing/BlockedList");
		pageNames.put("BlockUrlLogDetail_WTP","/C_Main/SurfCallTextSecurity/SafeSurfing/History/Details");
		pageNames.put("TmmsWtp4PC","/C_Main/SurfCallTextSecurity/ParentalControls");
		pageNames.put("ApprovedListActivity_PC_WHITE","/C_Main/SurfCallTextSecurity/ParentalControls/ApprovedList");
		pageNames.put("ApprovedListActivity_PC_BLACK","/C_Main/SurfCallTextSecurity/ParentalControls/BlockedList");
		pageNames.put("BlockUrlLogDetail_PC","/C_Main/SurfCallTextSecurity/ParentalControls/History/Details");
		//call/text
		pageNames.put("AntiSpamCallTab","/C_Main/SurfCallTextSecurity/CallBlocker");
		pageNames.put("BWListActivity_Call_Black","/C_Main/SurfCallTextSecurity/CallBlocker/BlockedList");
		pageNames.put("BWListActivity_Call_White","/C_Main/SurfCallTextSecurity/CallBlocker/ApprovedList");
		pageNames.put("BWListActivity_Text_Black","/C_Main/SurfCallTextSecurity/TextBlocker/BlockedList");
		pageNames.put("BWListActivity_Text_White","/C_Main/SurfCallTextSecurity/TextBlocker/ApprovedList");
		pageNames.put("AntiSpamTextTab","/C_Main/SurfCallTextSecurity/TextBlocker");
		pageNames.put("smsContent","/C_Main/SurfCallTextSecurity/TextBlocker/History/Details");
		//antitheft
		pageNames.put("AntiTheftEntry","/C_Main/LostDeviceProtection");
		pageNames.put("AntiTheftMainUI","/C_Main/LostDeviceProtection/Options");
		pageNames.put("LockScreenActivity","/C_Main/LostDeviceProtection/LockScreen");
		//Help
		pageNames.put("HelpActivity","/C_Main/Help");
		//History
		pageNames.put("SysLogActivity","/C_Main/History");
	}

	/**
	 * The visitor id is the saved utm_campaign referral parameter.
	 * If a VID exist, get it from file. If not, use the default value
	 */
	public static String getVisitorId(Context context)
	{
		// Reads the utm_campaign value that AnalyticsReceiver.saveReferralParams wrote to the same
		// preferences file, so once a campaign has been saved it becomes the VID; otherwise the
		// string resource value is used.
		String visitorId=context.getSharedPreferences("ReferralParamsFile",Context.MODE_PRIVATE).getString("utm_campaign", null);
		if(visitorId==null)
		{
			Log.v(LOG_TAG,"VID get from file is null, get it from string.xml instead");
			visitorId=context.getString(R.string.url_parameter_VID_value);
		}
		return visitorId;
	}

	private Tracker()
	{
	}

	public static Tracker getInstance()
	{
		// Created on the first call with no locking; all callers share this one instance.
		if (instance == null) instance = new Tracker();
		return instance;
	}

	/**
	 * Starts true, so the first page view or event opens a session. trackActivity and queueEvent
	 * clear it on the calling thread when they queue their task, and TrackedActivity sets it again
	 * when the main entry activity is destroyed.
	 */
	public static boolean sessionNeeded = true;

	/**
	 * Because the settings are queued rather than applied directly, they run after every task
	 * already waiting, including the task whose getAnalyticsTracker call created the tracker.
	 */
	private void configureTracker()
	{
		enqueueTask(new Runnable(){
			public void run() 
			{
				analyticsTracker.setDebug(debugEnabled);
				analyticsTracker.setDryRun(dryRun);
				analyticsTracker.setSampleRate(sampleRate);
				analyticsTracker.setAnonymizeIp(anonymizeIp);
				setCustomVars();
			}
		});
	}

	private GoogleAnalyticsTracker getAnalyticsTracker()
	{
		// Creation happens on first use from a queued task; while tracking is disabled and no
		// tracker exists, this returns null.
		if (analyticsTracker == null && trackingEnabled)
		{
			analyticsTracker = GoogleAnalyticsTracker.getInstance();
			configureTracker();
		}
		return analyticsTracker;
	}

	public void init(Context context)
	{
		// Setup happens only on the first call with a non-null context. A null context is logged
		// and leaves appContext null, so a later call can still initialize.
		if (appContext == null)
		{
			if (context == null) Log.e(LOG_TAG, "Context cannot be null");
			else  
			{
				appContext = context.getApplicationContext();

				if (gaAccountId == null) gaAccountId = appContext.getString(R.string.gaAccountId);
				// The expiry check runs once with the setup, so these Expired_ page paths and the
				// renamed real-time category stay fixed for the life of the process.
				if (LicenseStatus.isLicenseExpired(appContext)) {
					pageNames.put("TmmsSuiteConsumerAntimalwareMain","/C_Main/Expired_AppScanner");
					pageNames.put("AntimalwareTab","/C_Main/Expired_AppScanner/Options");
					pageNames.put("ScanLog","/C_Main/Expired_AppScanner/Options/ScanLog");
					pageNames.put("LogDetailScan","/C_Main/Expired_AppScanner/Options/ScanLog/Detail");
					pageNames.put("UpdateLog","/C_Main/Expired_AppScanner/Options/UpdateLog");
					pageNames.put("LogDetailUpdate","/C_Main/Expired_AppScanner/Options/UpdateLog/Detail");
					pageNames.put("ManualScanActivity_threat", "/C_Main/Expired_AppScanner/ManualScan");
					

					CATEGORY_REAL_TIME_SCAN = "Expired_RealTimeScan";
				}	
				if (trackerThread == null)
				{
					trackerThread = this.new TrackerThread();
					trackerThread.start();
				}					
			}	
		}
	}

	public void trackActivity(final String activityName)
	{
		// Reading and clearing the flag here, on the caller's thread, ties the session start to
		// the first call after the flag was set, even though the task runs later.
		final boolean needSession = sessionNeeded;
		sessionNeeded = false;
		enqueueTask(new Runnable(){
			public void run()
			{
				if (needSession) {
					Log.v(LOG_TAG,"start a session in track activity");
					getAnalyticsTracker().startNewSession(gaAccountId, sessionTimeout, appContext);
					if (!pageViewEnabled) getAnalyticsTracker().trackEvent("", "", "", 0);
				}
				if (pageViewEnabled)
				{
					getAnalyticsTracker().trackPageView(getPageName(activityName));
					if(debugEnabled)
						{
						Log.v(LOG_TAG,"In Page, pagename = "+getPageName(activityName));
						}
				}
			}
		});
	}
	
	private void setCustomVars() {
		String vid=getVisitorId(appContext);
		if(vid==null||vid.length()==0)
		{
			// A missing or empty VID is sent as the literal text null.
			vid="null";
		}
		if(debugEnabled)
		{
			Log.v(LOG_TAG,"setCustomVar, pid = "+appContext.getString(R.string.url_parameter_PID_value)+
					", vid = "+vid+",version = "+VersionInfo.getMajorMinorVersion());
		}
		// Fills custom-variable slots 1, 2 and 3 with the PID resource, the VID and the value of
		// VersionInfo.getMajorMinorVersion.
		getAnalyticsTracker().setCustomVar(1, PID_KEY, appContext.getString(R.string.url_parameter_PID_value), 1);
		getAnalyticsTracker().setCustomVar(2, VID_KEY, vid, 1);
		getAnalyticsTracker().setCustomVar(3, VERSION_KEY, VersionInfo.getMajorMinorVersion(), 1);
		
	}

	public void trackActivityStop(final Activity activity)
	{
		enqueueTask(new Runnable(){
			public void run()
			{
				getAnalyticsTracker().trackEvent("", "", "", 0);
			}
		});	    	
	}


	/**
	 * Returns the mapped path when there is one and otherwise the key itself, e.g. HelpActivity
	 * gives /C_Main/Help while an unmapped name such as Notification comes back unchanged.
	 */
	private static String getPageName(String key)
	{
		if(pageNames.containsKey(key))
		{
			
			return pageNames.get(key);
		}
		return key;
	}

	/**
	 * Uses the same read-and-clear rule for sessionNeeded as trackActivity, so whichever of the
	 * two is called first after the flag is set opens the session.
	 */
	private void queueEvent(final String category, final String action, final String lable, final int value)
	{
		final boolean needSession = sessionNeeded;
		sessionNeeded = false;
		enqueueTask(new Runnable(){
			public void run()
			{
				if (needSession) {
					Log.v(LOG_TAG,"start a session in event");					
					getAnalyticsTracker().startNewSession(gaAccountId, sessionTimeout, appContext);
				}
				getAnalyticsTracker().trackEvent(category, action, lable, value);
			}
		});	    	
	}
	
	/**
	 * Calls init with the given context, so receivers and the launcher can report before any
	 * tracked activity has run. The int picks the category and the action is mapped through
	 * getPageName. For example, TYPE_TRIGGER with action Notification and label Update_Ntn queues
	 * category TriggerLaunch, action Notification, label Update_Ntn and value 1. An unknown type,
	 * or a type whose switch is off, queues nothing.
	 */
	public static void trackEvent2(final Context context, int eventCatagory,
			String action, String label, int value) {
		boolean isCategoryEnabled = false;
		if (trackingEnabled) {
			Tracker.getInstance().init(context);
			action = getPageName(action);
			String category = null;
			if (eventCatagory == TYPE_TAB && tabChangedEnabled) {
				category = CATEGORY_TAB_CHANGED;
				isCategoryEnabled = true;
			} else if (eventCatagory == TYPE_CUSTOMIZE && customizeEnabled) {
				category = CATEGORY_CUSTOMIZE;
				isCategoryEnabled = true;
				// Customize and button labels get an Expired_ prefix on an expired license, e.g.
				// Save becomes Expired_Save; before a successful init there is no appContext and
				// the label is left as is.
				if((appContext!=null)&&LicenseStatus.isLicenseExpired(
						appContext))
					{
					label="Expired_"+label;
					}
			} else if (eventCatagory == TYPE_BUTTON && buttonClickEnabled) {
				category = CATEGORY_BUTTON_CLICK;
				isCategoryEnabled = true;
				if((appContext!=null)&&LicenseStatus.isLicenseExpired(
						appContext))
					{
					label="Expired_"+label;
					}
			} else if (eventCatagory == TYPE_TRIGGER && triggerEnabled) {
				category = CATEGORY_TRIGGER_LAUNCH;
				isCategoryEnabled = true;
			} else if (eventCatagory == TYPE_INSTALL && installEnabled) {
				category = CATEGORY_INSTALL_EVENT;
				isCategoryEnabled = true;
			} else if (eventCatagory == TYPE_REALTIME && realTimeEnabled) {
				// The static category is read at call time, so after an expired-license init this
				// sends Expired_RealTimeScan.
				category = CATEGORY_REAL_TIME_SCAN;
				isCategoryEnabled = true;
			} 

			if (debugEnabled) Log.v(LOG_TAG,"In Event, category = " + category +
					", action = " + action+", label = " + label);
			if (isCategoryEnabled)
			{                             
				Tracker.getInstance().queueEvent(category, action, label, value);
				
			}
		}
	}

	/**
	 * Tasks offered while tracking is disabled are dropped, not held for later.
	 */
	private void enqueueTask(Runnable runnable)
	{
		if (trackingEnabled)
		{   
			synchronized(queueLock) {
				taskQueue.add(runnable);
			}
		}
	}

	private class TrackerThread extends Thread
	{
		TrackerThread()
		{
			super("TrackerThread");
		}

		/**
		 * Runs for the life of the process: take blocks until a task arrives, and an interrupt is
		 * logged while the loop goes on waiting.
		 */
		public void run()
		{
			while (true)
			{
				try
				{
					Runnable task = taskQueue.take();
					task.run();
				}
				catch (InterruptedException e)
				{
					Log.i(LOG_TAG, e.toString());
				}
			}
		}
	}


}
