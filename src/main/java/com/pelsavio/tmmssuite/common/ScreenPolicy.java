package com.pelsavio.tmmssuite.common;

import android.util.Log;

import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingApp;

/**
 * What the settings lock does when the screen goes off and on: once the screen has stayed off
 * (SystemSettingHelper waits a moment first), settings that were unlocked are locked again.
 */
public class ScreenPolicy {
    private static final String TAG = "ScreenPolicy";

    public static void onScreenOn() {
        Log.d(TAG, "screen on, settings stay locked until unlocked again");
    }

    public static void onScreenOff() {
        Log.d(TAG, "screen off, relock settings");
        MonitorSystemSettingApp.setUnlocked(false);
    }
}
