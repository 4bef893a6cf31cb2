/*
 * Tracks whether any activity of the application is showing, using activity lifecycle callbacks
 * registered once by init. A resume marks the app as foreground at once and cancels any pending
 * background check. A pause schedules a check 500 ms later on the handler, which switches to
 * background only if no resume has cleared the paused flag in the meantime. As a result, moving
 * between the app's own activities does not count as leaving. Each listener hears each transition
 * once, and an exception from one listener is logged without stopping the rest. getInstance
 * returns null until init has run.
 */
package com.pelsavio.tmmssuite.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.LogTag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = LogTag.forClass(Foreground.class);

    private static Foreground instance;

    public interface ForegroundListener {
        public void onBecameForeground();

        public void onBecameBackground();
    }

    public interface ResumeCallback {
        void onResume();
    }

    /**
     * Copy-on-write, so each notification loop walks a snapshot of the list taken when the loop
     * began.
     */
    private List<ForegroundListener> listeners = new CopyOnWriteArrayList<ForegroundListener>();
    private boolean isForeground = false;
    private boolean paused = true;

    private ResumeCallback resumeCallback;

    /**
     * Bound to the looper of the thread that runs init, since init creates the instance; the
     * delayed background check runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable backgroundCheck;

    private Foreground() {
    }

    public static Foreground getInstance() {
        return instance;
    }

    public static void init(Application application) {
        if (instance == null) {
            instance = new Foreground();
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumeCallback != null) {
           resumeCallback.onResume();
        }
        paused = false;
        // Only a change from background notifies listeners; a resume while already foreground just
        // logs.
        boolean wasBackground = !isForeground;
        isForeground = true;

        // A resume soon after a pause cancels the pending check. For example, activity A pauses
        // and activity B resumes 100 ms later, so no background event fires.
        if (this.backgroundCheck != null) {
            this.handler.removeCallbacks(this.backgroundCheck);
        }

        if (wasBackground) {
            AppLogger.info(TAG, "went foreground");
            for (ForegroundListener l : listeners) {
                try {
                    l.onBecameForeground();
                } catch (Exception e) {
                    AppLogger.error(TAG, "Listener threw exception!", e);
                }
            }
        } else {
            AppLogger.info(TAG, "still foreground");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        paused = true;
        if (backgroundCheck != null) {
            handler.removeCallbacks(backgroundCheck);
        }
        // Each pause replaces the earlier pending check, so at most one check is queued at a time.
        handler.postDelayed(backgroundCheck = new Runnable() {
            public void run() {
                // Both tests matter: paused false means a resume came back, and isForeground false
                // means background was already reported, which keeps listeners from hearing it
                // twice.
                if (isForeground && paused) {
                    isForeground = false;
                    AppLogger.info(TAG, "went background");
                    for (ForegroundListener l : listeners) {
                        try {
                            l.onBecameBackground();
                        } catch (Exception e) {
                            AppLogger.error(TAG, "Listener threw exception!", e);
                        }
                    }
                } else {
                    AppLogger.info(TAG, "still foreground");
                }
            }
        }, 500);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    public boolean isForeground() {
        return isForeground;
    }

}
