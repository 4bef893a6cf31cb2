/*
 * Holds the SD card lock state for the process in static fields and applies it. init reads the
 * lock flag from the POLICY_SHARED preferences, makes sure a FeatureLocker exists, applies the
 * mount policy and then registers an SDCardEventListener, which queries isSdcardLocked on each
 * media event to unmount a locked card again.
 */
package com.pelsavio.tmmssuite.sdcardmonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;

/**
 * this class is a simple controller of sdcard
 */
public class SDCardStatusController {
    /**
     * Taken from AppConfig when the class loads; it may be null, in which case init creates one
     * through the factory and stores it back in AppConfig.
     */
    private static FeatureLocker featureLocker = AppConfig.getFeatureLocker();
    private static SDCardEventListener eventListener = null;
    private static Context appContext = null;
    private static boolean sdcardLocked = false;
    
    public static void init(Context context) {
        Log.d("SDCardStatusController", "init");
        if(context != null) {
            appContext = context;
            SharedPreferences sp = appContext.getApplicationContext()
                    .getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
            SDCardStatusController.sdcardLocked = sp.getBoolean("SDCARD_LOCK", false);
            
            if(featureLocker == null) {
                featureLocker = FeatureLockerFactory.create(appContext.getApplicationContext());
                AppConfig.setFeatureLocker(featureLocker);
            }
            
            // Applied before the listener is registered; a new listener is built and registered on
            // every call with a non-null context.
            applyMountPolicy(sdcardLocked);
            
            eventListener = new SDCardEventListener(featureLocker);
            eventListener.registerListener(appContext);
            
        }
        
    }
    
    public static void applyMountPolicy(boolean val) {
        // On SDK 17 and later nothing happens, not even the flag update, so isSdcardLocked keeps
        // the value init read from preferences.
        if(Build.VERSION.SDK_INT < 17) {
            sdcardLocked = val;
            if(sdcardLocked) {
                featureLocker.unmountSdCard();
            } else {
                featureLocker.mountSdCard();
            }
        }
    }
    
    public static boolean isSdcardLocked() {
        return sdcardLocked;
    }
}
