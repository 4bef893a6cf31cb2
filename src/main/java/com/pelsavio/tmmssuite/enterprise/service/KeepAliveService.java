/*
 * Keeps the app in the foreground. When created, it builds an ongoing notification titled with the
 * app's full name and promotes itself with startForeground. onBind returns null, so clients can
 * start this service but cannot bind to it, and the other callbacks only log.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Runs as a foreground service with an ongoing notification.
 */
public class KeepAliveService extends Service {
    private static final String TAG = "KeepAliveService";
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public void onCreate() {
        Log.d(TAG, "KeepAliveService onCreated, thread ID: " + Thread.currentThread().getId());

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
               KeepAliveService.this);
        Resources r = getResources();
        notificationBuilder.setContentTitle(r.getString(R.string.app_full_name));
        notificationBuilder.setContentText("");
        notificationBuilder.setSmallIcon(R.drawable.tball);
        Intent intent = new Intent(this, TmmsSuiteServiceEnterprise.class);
        // FLAG_IMMUTABLE stops whoever fires this PendingIntent from altering the wrapped intent's
        // extras or target.
        PendingIntent pendingIntent
                = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setOngoing(true);

        Notification notification = notificationBuilder.build();
        // Id 1 identifies this notification; calling startForeground again with the same id
        // replaces it instead of adding another.
        this.startForeground(1, notification);
        super.onCreate();
        Log.d(TAG, "onCreate out.");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy in.");
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind in.");
        return super.onUnbind(intent);
    }

}
