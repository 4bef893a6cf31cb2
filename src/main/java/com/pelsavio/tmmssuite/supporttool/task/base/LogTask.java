/*
 * Carries one log collection task's settings and builds a device summary for the support tool. A
 * caller sets a Context and may attach a SupportInfo. applySupportInfo copies that object's values
 * onto the private fields. collectDeviceInfo writes device, OS and telephony lines into a list the
 * caller passes in. The Context must be set before collectDeviceInfo, which reads it for the
 * telephony service and the system settings.
 */
package com.pelsavio.tmmssuite.supporttool.task.base;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.supporttool.report.SupportInfo;

import java.util.ArrayList;

public abstract class LogTask
{
	/**
	 * These keys are static and not final, so every task shares them and reassigning one changes
	 * it for all of them.
	 */
	public static String tCodeKey = "tCode";
	public static String fNameKey = "fName";
	public static String EXTRA_TASK_NAME = "tName";
	
	private boolean selected;
	private String logFilter;
	private String logLevel;
	private int collectTimeout;
	private int collectSizeLimit;
	private boolean logFilterEnabled;
	private Handler handler;
	private Context context;
	private SupportInfo supportInfo;
	private final int maxSize = 1024;
	
	private boolean cancelled = false;
	private boolean running = false;
	
	public LogTask()
	{
	}
	
	/**
	 * Copies fields from the attached SupportInfo, if any. A zero collect timeout or size limit,
	 * or a null log filter or log level, is taken as "not set" and leaves the current value alone.
	 * The log filter switch and selected are always overwritten.
	 */
	public void applySupportInfo()
	{
		SupportInfo si = this.getSupportInfo();
		if(si != null)
		{
			if(si.getCollectTimeout() != 0)
			{
				this.setCollectTimeout(si.getCollectTimeout());
			}
			
			if(si.getCollectSizeLimit() != 0)
			{
				this.setCollectSizeLimit(si.getCollectSizeLimit());
			}
			
			if(si.getLogFilter() != null)
			{
				this.setLogFilter(si.getLogFilter());
			}
			
			if(si.getLogLevel() != null)
			{
				this.setLogLevel(si.getLogLevel());
			}
			
			this.setLogFilterEnabled(si.isLogFilterEnabled());
			this.setSelected(si.isSelected());
		}
	}
	
	/**
	 * Rebuilds summaryList from scratch. The list is cleared, then six lines are appended in
	 * order: model, OS release, SDK level, subscriber ID, network operator name and SIM operator
	 * name, each ending in CRLF. Airplane mode and SIM state follow only when smsAndCallInfo is
	 * true. With no context set, the list is left as it was.
	 */
	protected void collectDeviceInfo(ArrayList<String> summaryList, boolean smsAndCallInfo){
		
		Context context = this.context;
		try 
		{
		if (context != null) { 
			// summaryList must be non-null, because synchronizing on null throws
			// NullPointerException; the outer catch prints it and nothing is collected. Holding
			// the list's monitor means code that also locks this list never sees it half cleared
			// or half filled.
			synchronized (summaryList) { 

				if (summaryList != null && summaryList.size() > 0) 
					summaryList.clear(); 
				
				String phoneModel = "Device Model = " + Build.MODEL + "\r\n";
				String androidVersion = "OS version = " + Build.VERSION.RELEASE + "\r\n"; 
				String androidsdk = "Android SDK = " + String.valueOf(Build.VERSION.SDK_INT) + "\r\n";
				
				TelephonyManager phoneMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE); 
				// A denied subscriber ID is reported as not available. Any other exception thrown
				// by a telephony query is caught below. Lines already added stay in the list, so
				// the output can be partial.
				String IMSI;
				try
				{
					IMSI = "IMSI = " + phoneMgr.getSubscriberId() + "\r\n";
				}
				catch (SecurityException e)
				{
					IMSI = "IMSI = not available\r\n";
				}
				
				String ISO_Country = "Network Operator Name = " + phoneMgr.getNetworkOperatorName() + "\r\n";
				String SIM_operator = "Sim Operator Name = " + phoneMgr.getSimOperatorName() + "\r\n";

				summaryList.add(phoneModel); 
				summaryList.add(androidVersion); 
				summaryList.add(androidsdk);
				summaryList.add(IMSI);
				summaryList.add(ISO_Country);
				summaryList.add(SIM_operator);		
				
				// Check Airplane mode is enabled or not
				String isAirplane = "";
				// The -1 default tells a missing setting apart from a stored one. A value of 1
				// reports on, -1 reports "false (not defined)", and every other value reports off.
				int isAirplaneMode = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, -1);
				if (isAirplaneMode == 1) 
				{
					isAirplane = "Is Air plane Mode on = true \r\n";
				} 
				else if (isAirplaneMode == -1) 
				{
					isAirplane = "Is Air plane Mode on = false (not defined) \r\n";
				}
				else
				{
					isAirplane = "Is Air plane Mode on = false \r\n";
				}
				
				int simState = phoneMgr.getSimState();
				String SIM_state ="SIM card state = ";
				// A state that matches none of these six cases leaves the line as just the "SIM
				// card state = " prefix, with no line ending.
				switch(simState){
				case TelephonyManager.SIM_STATE_ABSENT:
					SIM_state +=  "TelephonyManager.SIM_STATE_ABSENT \r\n";
					break;
				case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
					SIM_state +=  "TelephonyManager.SIM_STATE_NETWORK_LOCKED \r\n";
					break;
				case TelephonyManager.SIM_STATE_PIN_REQUIRED:
					SIM_state +=  "TelephonyManager.SIM_STATE_PIN_REQUIRED \r\n";
					break;
				case TelephonyManager.SIM_STATE_PUK_REQUIRED:
					SIM_state +=  "TelephonyManager.SIM_STATE_PUK_REQUIRED \r\n";
					break;
				case TelephonyManager.SIM_STATE_READY:
					SIM_state +=  "TelephonyManager.SIM_STATE_READY \r\n";
					break;
				case TelephonyManager.SIM_STATE_UNKNOWN:
					SIM_state +=  "TelephonyManager.SIM_STATE_UNKNOWN \r\n";
					break;
				}
				
				// Both extra lines are built either way but are added only here, after the six
				// base lines.
				if(smsAndCallInfo == true){
					summaryList.add(isAirplane);
					summaryList.add(SIM_state);
				}
				
				
			} 
		} 
		} 
		catch (Exception e) 
		{ 
		// The exception is only printed. The caller gets no error, just a list that may be shorter
		// than expected.
		e.printStackTrace(); 
		}		
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}	
	
	public SupportInfo getSupportInfo() {
		return supportInfo;
	}

	public void setSupportInfo(SupportInfo supportInfo) {
		this.supportInfo = supportInfo;
	}
	
	public void setCollectSizeLimit(int collectSizeLimit) {
		this.collectSizeLimit = collectSizeLimit;
	}
	
	public void setCollectTimeout(int collectTimeout) {
		this.collectTimeout = collectTimeout;
	}

	public void setLogFilter(String logFilter) {
		this.logFilter = logFilter;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void setLogFilterEnabled(boolean logFilterEnabled) {
		this.logFilterEnabled = logFilterEnabled;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
