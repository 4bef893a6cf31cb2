/*
 * Keeps a background MonitorStartUpApp thread running while the app-control policy is enabled.
 * updateService either starts the service, whose onCreate launches the thread once, or stops both
 * when the policy is disabled. The static fields let that stop reach the thread from outside any
 * service instance.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class MonitorBlockAppService extends Service {
    private static final String LOG_TAG = "MonitorBlockAppService";

    public static void updateService(Context context) {
        AppPolicy policy = AppPolicy.load(context);
        Intent serviceIntent = new Intent(context, MonitorBlockAppService.class);
        if (policy.enabled) {
            context.startService(serviceIntent);
        } else {
            // The thread is told to stop before the service, because onDestroy does not stop it.
            stopMonitor();
            context.stopService(serviceIntent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        startMonitor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // keep the service running after it has been started
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Static so that the static stopMonitor can reset them; started stops a repeated onCreate from
     * launching a second thread while one is running.
     */
    private static boolean started = false;
    private static MonitorStartUpApp monitor = null;

    private ActivityManager activityManager = null;

    private void startMonitor() {
        if (!started) {
            started = true;
            Log.d(LOG_TAG, "startThread");
            activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            monitor = new MonitorStartUpApp(activityManager, getApplicationContext());
            new Thread(monitor).start();
        }
    }

    private static void stopMonitor() {
        if (monitor != null) {
            monitor.requestStop();
            monitor = null;
            started = false;
        }
    }
}
