/*
 * Turns the device's storage encryption state into an int code, and that code into a user-facing
 * message. getEncryptStatus queries DevicePolicyManager only when this app's
 * TMMSDeviceAdminReceiver is an active device admin, and returns 4 when it is not.
 * getEncryptStatusMessage maps the platform codes UNSUPPORTED through ACTIVE, plus the custom 4
 * and 5, to text, so the first method's result can be passed straight to the second.
 */
package com.pelsavio.tmmssuite.status;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

public class EncryptStatus {
	
	private static String TAG = "EncryptStatus";
	
	/**
	 * Returns a DevicePolicyManager encryption status, or 4 when the admin is inactive, or 5 on
	 * API 23+ in place of 4; below API 11 it stays UNSUPPORTED.
	 */
	public static int getEncryptStatus(Context context){
		
		int encryptStatus = DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
		
		if (Build.VERSION.SDK_INT >= 11) {  
    		
    		// Admin state is checked for this exact receiver component, so only this app holding
    		// admin rights allows the encryption query.
    		ComponentName who = new ComponentName(context,TMMSDeviceAdminReceiver.class);
        	DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        	
        	boolean admin = dpm.isAdminActive(who);
  
    		if (admin) {
    			encryptStatus = dpm.getStorageEncryptionStatus();
    			/* On API 23 and later, status 4 is reported as 5 (admin active, encrypted without PIN) */
        		if (Build.VERSION.SDK_INT >= 23 && 4 == encryptStatus) {
    				encryptStatus = 5;
    			}
    		}else {
    			// 4: device administrator is not active
    			encryptStatus = 4;
    		}
		}
		Log.i(TAG, "Device encrypt status:" + encryptStatus);
		return encryptStatus;
	}
	
	public static String getEncryptStatusMessage(int status,Context context){
		
		String message = "Encryption is not supported.";
		
			// Example: on API 23 or later, with admin active and a platform status of 4, the code
			// becomes 5 and reads "Encryption is actived."; with admin inactive it is 4 and reads
			// the administrator text. Any code not listed falls to default and reads like
			// UNSUPPORTED.
			switch (status) {
	        
			case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
				Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_UNSUPPORTED");
				message = "Encryption is not supported.";
	            break;
	        case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
	        	Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_INACTIVE");
	        	message = "Encryption is not actived.";
	            break;
	        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING:
	        	Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVATING");
	        	message = "Encryption is activating.";
	            break;
	        case DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE:
	        	Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVE");
	        	message = "Encryption is actived.";
	        	break;
	        case 4:
	        	Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_ACTIVE");
	        	message = "Device administrator is not actived, can not get encryption status.";
	            break;
			case 5:
				Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_ADMIN_ACTIVE_WITHOUT_PIN");
				message = "Encryption is actived.";
				break;
	        default:
				Log.d(TAG, "EncryptStatus: ENCRYPTION_STATUS_UNSUPPORTED");
				message = "Encryption is not supported.";
	        }

    	return message;
	}
}
