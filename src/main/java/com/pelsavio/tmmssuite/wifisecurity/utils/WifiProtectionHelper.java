package com.pelsavio.tmmssuite.wifisecurity.utils;

import android.content.Context;
import android.content.Intent;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckService;
import com.pelsavio.tmmssuite.wtp.wifisecurity.WifiEventObserver;

import org.greenrobot.eventbus.EventBus;

/**
 * Starts a full Wi-Fi check. The result comes back on the EventBus as a WifiCheckResult, which the
 * WifiEventObserver registered here stores and reports.
 */
public class WifiProtectionHelper {
    private static final String TAG = "WifiProtectionHelper";
    private static WifiEventObserver observer;

    public static synchronized void startCheck(Context context) {
        Context appContext = context.getApplicationContext();
        if (observer == null) {
            observer = new WifiEventObserver(appContext);
            EventBus.getDefault().register(observer);
        }
        AppLogger.info(TAG, "start full wifi check");
        ArpAttackHelper.setFullScan(true);
        appContext.startService(new Intent(appContext, WifiCheckService.class));
    }
}
