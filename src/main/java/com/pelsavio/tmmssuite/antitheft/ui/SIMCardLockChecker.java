package com.pelsavio.tmmssuite.antitheft.ui;

import android.content.Context;

import com.pelsavio.tmmssuite.antitheft.sim.SimCardStateListener;
import com.pelsavio.tmmssuite.service.AntiMalwareService;

/**
 * Runs the SIM change check on a background thread each time the SIM card becomes ready or is
 * removed.
 */
public class SIMCardLockChecker implements SimCardStateListener {
    private final Context context;

    public SIMCardLockChecker(Context context) {
        this.context = context;
    }

    @Override
    public void onSimStateChanged(int state) {
        // The SIM watch has fired, so the check reads the subscriber id at once.
        AntiMalwareService.simWatchTriggered = true;
        SIMCardLockCheckRunnable check = new SIMCardLockCheckRunnable();
        check.context = context;
        check.retryIntervalMs = 1000;
        new Thread(check).start();
    }
}
