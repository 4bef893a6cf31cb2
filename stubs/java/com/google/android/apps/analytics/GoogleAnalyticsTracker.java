/*
 * Stand-in for the old mobile analytics library (com.google.android.apps.analytics), which no
 * package registry serves. It replaces GoogleAnalyticsTracker with the members the app's Tracker
 * calls: it keeps the session settings and writes each page view and event to the log instead of
 * sending it anywhere.
 */
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

public class GoogleAnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private static GoogleAnalyticsTracker instance = null;

    private String accountId = null;
    private boolean debug = false;
    private boolean dryRun = false;

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    public void startNewSession(String accountId, int dispatchPeriod, Context context) {
        this.accountId = accountId;
    }

    public void trackPageView(String page) {
        record("page " + page);
    }

    public void trackEvent(String category, String action, String label, int value) {
        record("event " + category + "/" + action + "/" + label + "=" + value);
    }

    public boolean setCustomVar(int index, String name, String value, int scope) {
        return index >= 1 && index <= 5;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setDryRun(boolean dryRun) {
        this.dryRun = dryRun;
    }

    public void setSampleRate(int sampleRate) {
    }

    public void setAnonymizeIp(boolean anonymizeIp) {
    }

    private void record(String hit) {
        if (debug || dryRun) {
            Log.d(TAG, accountId + ": " + hit);
        }
    }
}
