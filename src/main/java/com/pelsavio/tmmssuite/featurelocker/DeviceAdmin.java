package com.pelsavio.tmmssuite.featurelocker;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

@SuppressLint("NewApi")
public class DeviceAdmin {
	
	/***
	 * Constants
	 */
	private static final String TAG = LogTagUtil.getLogTag(DeviceAdmin.class);
	
	/***
	 * Fields
	 */
	private static DevicePolicyManager devicePolicyManager = null;
	/**
	 * Cached for the whole process; the first Context passed wins.
	 */
	private static ComponentName adminComponent = null;
	
	/***
	 * Methods
	 */
	private static void initAdminComponents(Context context) {
		
		if (devicePolicyManager == null) {
			devicePolicyManager = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		}
		if(adminComponent == null){
			adminComponent = new ComponentName(context, TMMSDeviceAdminReceiver.class);
		}
	}
	
	public static boolean isAdminActive(Context context) {
		initAdminComponents(context);
		return Utils.isDeviceAdminActive(context, adminComponent);
	}

	public static void removeAdmin(Context context) {
		initAdminComponents(context);

		if (Utils.isDeviceAdminActive(context, adminComponent)) {
			try {
				// Only removed if currently active; failures are swallowed so the call never
				// throws.
				devicePolicyManager.removeActiveAdmin(adminComponent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
