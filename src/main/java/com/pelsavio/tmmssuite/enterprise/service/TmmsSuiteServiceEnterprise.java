/*
 * Keeps the enterprise background work running for as long as the service lives. On creation it
 * first makes sure a device GUID is stored. If the device is not registered, it tries to parse a
 * registration SMS already on the device; if it is registered, it runs a compliance check and
 * enforces the result. It then watches the SMS content provider and incoming SMS broadcasts,
 * starts the long HTTP manager once and launches KeepAliveService. Each start request applies the
 * proxy, checks for an upgrade, ensures the HTTP manager runs and restores the proxy, while
 * onDestroy undoes the receiver, observer and HTTP manager.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheck;
import com.pelsavio.tmmssuite.enterprise.httppush.LongHTTPMgr;
import com.pelsavio.tmmssuite.enterprise.magicsms.MagicSMSParser;
import com.pelsavio.tmmssuite.enterprise.magicsms.service.ExistRegSMSParser;
import com.pelsavio.tmmssuite.enterprise.magicsms.service.MagicMessageBroadcastReceiver;
import com.pelsavio.tmmssuite.enterprise.magicsms.service.MagicSMSContentObserver;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.updateproduct.CheckUpgrade;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;

public class TmmsSuiteServiceEnterprise extends Service {

	private final static String LOG_TAG = "tmmssuite.TmmsSuiteServiceEnterprise";
	private LongHTTPMgr httpMgr = new LongHTTPMgr();
	private ContentResolver contentResolver = null;
	private MagicSMSContentObserver smsObserver = null;
	private MagicMessageBroadcastReceiver smsReceiver = null;
	/**
	 * Guards registerSmsReceiver and unregisterSmsReceiver, both synchronized, so the receiver is
	 * registered at most once and is only unregistered while registered.
	 */
	private boolean receiverRegistered = false;
	private Context context = null;
	private Boolean httpStarted = false;
	
	private synchronized void registerSmsReceiver(){
		if (!receiverRegistered) {
			receiverRegistered = true;
			if (smsReceiver == null) {
				smsReceiver = new MagicMessageBroadcastReceiver(getApplicationContext());
			}
			// Priority Integer.MAX_VALUE puts this receiver ahead of lower-priority receivers for
			// the ordered SMS_RECEIVED broadcast.
			IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			intentFilter.setPriority(Integer.MAX_VALUE);
			registerReceiver(smsReceiver, intentFilter);
		}
	}
	
	private synchronized void unregisterSmsReceiver(){
		if (receiverRegistered) {
			receiverRegistered = false;
			// Dropping the reference afterwards makes the next registerSmsReceiver build a fresh
			// receiver.
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		// Returns null, so clients can only start this service, not bind to it.
		return null;
	}

	/**
	 * Called from both onCreate and every onStart; once httpStarted is true, later calls skip
	 * httpMgr.start.
	 */
	private void startHttpMgr() {
		synchronized (httpStarted) {
			if (!httpStarted) {
				httpStarted = true;
				httpMgr.start(this);
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// This local shadows the context field; both hold the application context.
		Context context = this.getApplicationContext();
		// The proxy is applied before the upgrade check and HTTP start, and restoreProxy runs only
		// after both have been called.
		CheckUpgrade.applyProxySettings(context);
		CheckUpgrade.checkUpgrade(context);
		startHttpMgr();
		ProxySettings.restoreProxy(context);
	}

	@Override
	public void onCreate() {
		Log.d(LOG_TAG, "TmmsSuiteServiceEnterprise is created");
		super.onCreate();
		context = this.getApplicationContext();

		String deviceGuid = RegisterSharedPreferencesHandler.getDeviceGuid(this.context);
		// A stored GUID equal to "N/A" is treated as not set yet, so setDeviceGuid stores a new
		// one.
		if ("N/A".equals(deviceGuid)){
			RegisterSharedPreferencesHandler.setDeviceGuid(this.context);
		}
		
		boolean regState = RegisterSharedPreferencesHandler.getRegisterState(this.context);
		if (!regState){
			parseFirstRegSMS();
		} else {
			ComplianceCheck complianceCheck = new ComplianceCheck(this.context);
			ComplianceCheck.ComplianceResult complianceValue = complianceCheck.checkCompliance();
			complianceCheck.enforce(complianceValue);
		}
		
		registerSmsObserver();
		registerSmsReceiver();
		startHttpMgr();
		
		Log.d(LOG_TAG, "Start the keepalive service.");
		Intent intent = new Intent(this, KeepAliveService.class);
		startService(intent);
	}

	/**
	 * Runs only while unregistered. If an existing registration SMS body is found, it is handed to
	 * MagicSMSParser. All registration SMS are removed afterwards whether or not one was found or
	 * parsed.
	 */
	private void parseFirstRegSMS() {        
	    ExistRegSMSParser regParser = new ExistRegSMSParser(context);
	    String firstRegSMS = regParser.getRegSmsBody();    
	    Log.d(LOG_TAG, "firstRegSMS : " + firstRegSMS);
	    if (firstRegSMS != null) {
	        MagicSMSParser parser = new MagicSMSParser(context);
	        int parseResult = parser.parseSmsBody(firstRegSMS);
	        Log.d(LOG_TAG, "parseResult : " + parseResult);
	    }    
	    regParser.removeAllRegSms();
	}
	
	private void registerSmsObserver() {
		Log.d(LOG_TAG, "startMagicSMSContentObserver");
		contentResolver = getContentResolver();
		smsObserver = new MagicSMSContentObserver(context, new Handler());
		if (contentResolver != null && smsObserver != null) {
			contentResolver.registerContentObserver(Uri.parse("content://sms/"), true,
					smsObserver);
		}
	}

	@Override
	public void onDestroy() {
		Log.d(LOG_TAG, "TmmsSuiteServiceEnterprise is destroied");
		super.onDestroy();
		
		unregisterSmsReceiver();
		// Relies on registerSmsObserver having set contentResolver and smsObserver during
		// onCreate.
		contentResolver.unregisterContentObserver(smsObserver);
		
		httpMgr.stop();
	}

}
