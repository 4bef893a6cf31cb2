/*
 * Keeps a lazily created singleton whose static fields cache the first context and a
 * TelephonyManager, all set under synchronization in getInstance. getSubscriberId calls
 * getInstance first so that the manager exists before it reads the subscriber ID. saveSubscriberId
 * initializes SharedFileControl before storing either the system value or the caller's value.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.setting.SharedFileControl;

public class SubscriberIdManager {

	private SubscriberIdManager() {

	}
	
	private static SubscriberIdManager instance = null;
	private static Context appContext = null;
	private static TelephonyManager telephonyManager = null;

	public static synchronized SubscriberIdManager getInstance(Context context) {
		if(instance == null) {
			instance = new SubscriberIdManager();
		}
		// Only the first context is kept; contexts passed later are ignored.
		if(appContext == null) {
			appContext = context;
		}
		if(telephonyManager == null) {
			telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		}
		return instance;
	}	
	
	public static String getSubscriberId(Context appContext) {
		String subscriberId = null;
		SubscriberIdManager.getInstance(appContext);
		// A null manager, when no telephony service exists, leaves the result null.
		if(telephonyManager != null) {
			subscriberId = telephonyManager.getSubscriberId();
		}
		return subscriberId;
	}
	
	public static void saveSubscriberId(Context ctx, boolean isSystemValue, String value) {
		SharedFileControl.init(ctx);
		//读取系统里面真实值
		if(isSystemValue) {
			// The caller's value is discarded here, and the value saved may be null if the system
			// reports no subscriber ID.
			value = SubscriberIdManager.getSubscriberId(ctx);
		}
		//保存到最终使用的值
		SharedFileControl.setSimImsi(value);
	}
	
}
