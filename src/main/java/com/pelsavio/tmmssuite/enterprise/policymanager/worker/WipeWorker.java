/*
 * Runnable that, when run, asks its FeatureLocker to wipe the device; with a null controller run
 * does nothing, and the wipe happens only on whichever thread runs it.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.util.Log;

import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;

/**
 * Just wipe user data when trigger this worker
 *
 */
public class WipeWorker implements Runnable {

    private static final String TAG = "WipeWork";

    private FeatureLocker lockController = null;

    public WipeWorker(FeatureLocker controller) {
        lockController = controller;
    }

    @Override
    public void run() {
        if (lockController != null) {
            Log.d(TAG, "begin to wipe user data");
            lockController.wipeDevice();
        }
    }
}
