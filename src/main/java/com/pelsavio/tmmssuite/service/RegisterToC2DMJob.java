package com.pelsavio.tmmssuite.service;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

/**
 * Asks the legacy push service for a registration id. The answer arrives at
 * NetworkCommunicationService as com.google.android.c2dm.intent.REGISTRATION, which looks this job
 * up by its id and then registers the id with the push server.
 */
public class RegisterToC2DMJob extends NetworkBaseJob {
    public static final String TAG = ServiceConstants.logTag(RegisterToC2DMJob.class);

    private final String deviceId;

    public RegisterToC2DMJob(boolean silent, boolean retryAllowed, boolean persistent, String jobId, String deviceId) {
        super("com.pelsavio.tmmssuite.start.registerToC2DM",
                "com.pelsavio.tmmssuite.registerToC2DM.succ",
                "com.pelsavio.tmmssuite.registerToC2DM.erro",
                silent, retryAllowed, persistent, jobId);
        this.deviceId = deviceId;
    }

    @Override
    protected void execute() {
        Log.d(TAG, "register device " + deviceId + " for push messages");
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(service, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        intent.putExtra("sender", ServiceConstants.senderId);
        try {
            if (service.startService(intent) == null) {
                handleRecoverableError(1002);
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "push registration is not available", e);
            handleUnrecoverableError(1002);
        }
    }
}
