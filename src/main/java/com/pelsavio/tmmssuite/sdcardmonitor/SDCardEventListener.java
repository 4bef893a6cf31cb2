/*
 * Receives media broadcasts and, while the device is registered and the license is not expired,
 * unmounts the SD card again whenever it is mounted or scanned while SDCardStatusController
 * reports it locked. SDCardStatusController.init creates it with its FeatureLocker and calls
 * registerListener, which binds it to a context at runtime.
 */
package com.pelsavio.tmmssuite.sdcardmonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class SDCardEventListener extends BroadcastReceiver {
	private String TAG = LogTagUtil.getLogTag(SDCardEventListener.class);
    private FeatureLocker featureLocker = null;
	
	SDCardEventListener(FeatureLocker featureLocker) {
        this.featureLocker =featureLocker;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		
		SharedPreferences getSharedPre = context.getSharedPreferences("ENTERPRISE_REGISTER_SHARED", Context.MODE_PRIVATE);
		String registerStr = getSharedPre.getString("REGISTER_STATE", "N/A");// default N/A
		// new Boolean(String) is true only for "true" in any letter case, so the "N/A" default or
		// any other stored text counts as unregistered and the event is ignored.
		Boolean isRegistered = new Boolean(registerStr);
		if(!isRegistered){
			Log.d(TAG,"has not register, return");
			return;
		}
		if(LicenseStatus.isLicenseExpired(context)) {
			return;
		}
			
		String action = intent.getAction();
        Log.d(TAG, "onReceive, action = " + action);
        // Mount and both scanner events all trigger the lock check, so a card mounted again is
        // unmounted as soon as any of them arrives; removal and unmount events need no action.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)
                || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
        	if(SDCardStatusController.isSdcardLocked()) {
                Log.d(TAG, "do unmount");
                featureLocker.unmountSdCard();
            }
        } else if (Intent.ACTION_MEDIA_REMOVED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) {
          // do nothing
        } else if(Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
           // do nothing   
        }
	}

	public void registerListener(Context context) {
        Log.d(TAG, "registerSDCardListener");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        // Media broadcasts carry a file: URI, and an IntentFilter without a data scheme does not
        // match intents that have data, so this line is needed for any of these actions to arrive.
        filter.addDataScheme("file");
        context.registerReceiver(this, filter);
    }
}
