/*
 * Protects the system Settings app with the app lock while the system-setting policy is enabled,
 * and removes that protection when the policy is disabled. toggleService reads
 * SystemSettingPolicy. It then either starts AppLockManager and locks the Settings package, or
 * stops AppLockManager and removes the lock, so it has to be called again whenever the policy
 * changes. While the policy is enabled, a screen on/off receiver is registered on the application
 * context. The receiver informs AppLockManager and ScreenPolicy, and delays the screen-off call so
 * that a quick wake cancels it. All state is static and shared across the process.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.pelsavio.tmmssuite.applock.AppLockConfig;
import com.pelsavio.tmmssuite.applock.AppLockManager;
import com.pelsavio.tmmssuite.common.ScreenPolicy;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashMap;
import java.util.Map;

public class SystemSettingHelper {
    private static final String LOG_TAG = LogTagUtil.getTag(SystemSettingHelper.class);
    /**
     * Guards both registerReceiver and unregisterReceiver. Repeated toggles then register the
     * receiver only once and never unregister one that is not registered, which Android rejects
     * with an exception.
     */
    private static boolean receiverRegistered = false;

    public static void toggleService(Context context) {
        SystemSettingPolicy prefs = SystemSettingPolicy.getInstance(context);
        boolean isEnable = prefs.isEnabled();

        Log.d(LOG_TAG, "toggleService SystemSettingPolicy isEnableSysSettingProtected:" + isEnable);
        if (isEnable) {
            AppLockManager.start();

            AppLockConfig.setEnabled(true);

            // Setting lock app
            Map<String, String> settings = new HashMap();
            settings.put("package_name", "com.android.settings");
            AppLockManager.addLockedApp(settings);
            AppLockConfig.getInstance().setLockMode("com.android.settings", 0);
            if (!receiverRegistered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                intentFilter.addAction(Intent.ACTION_SCREEN_ON);
                // Registering on the application context makes the registration outlive the
                // caller's context. It also matches the context used by the unregister call below.
                context.getApplicationContext().registerReceiver(screenReceiver, intentFilter);
                receiverRegistered = true;
            }
        } else {
            AppLockManager.stop();
            AppLockManager.removeLockedApp("com.android.settings");

            AppLockConfig.getInstance().remove("com.android.settings");
            if (receiverRegistered) {
                context.getApplicationContext().unregisterReceiver(screenReceiver);
                receiverRegistered = false;
            }
        }
    }

    /**
     * Bound to the main looper, so the delayed screen-off work always runs on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Holds the last scheduled screen-off task so that a later screen-on can cancel it.
     */
    private static Runnable hideRunnable;

    private static BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            Log.d(LOG_TAG, "mScreenReceiver onReceive action:" + action);
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                if (hideRunnable != null) {
                    mainHandler.removeCallbacks(hideRunnable);
                }
                ScreenPolicy.onScreenOn();
                AppLockManager.setScreenOff(false);
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen-off handling waits 2000 ms. If the screen turns on at 1.5 s, the task is
                // removed and ScreenPolicy.onScreenOff never runs. If it turns on at 3 s,
                // onScreenOff has already run before onScreenOn.
                hideRunnable = ScreenPolicy::onScreenOff;
                mainHandler.postDelayed(hideRunnable, 2000);
                AppLockManager.setScreenOff(true);
            }
        }
    };

    public static boolean canDrawOverlays(Context context) {
        // Before API 23 there is no runtime overlay permission to query, so the method returns
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }
}
