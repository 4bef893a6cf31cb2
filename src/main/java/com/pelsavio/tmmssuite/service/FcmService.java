/*
 * Receives Firebase Cloud Messaging callbacks. Refreshed tokens are saved through FcmRegAgent, and
 * data messages that carry an opCode become intents passed to FeatureLockerReceiver. The opCode is
 * matched case-insensitively against SYNC, LOCATE, WIPE, LOCK and UNLOCK, each mapped to an app
 * action; SYNC also carries a SYNC_FROM extra of 0. The hand-off runs on the shared AppExecutors
 * executor, using the context cached by FcmRegAgent.fetchToken. The other callbacks only log.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.tmmssuite.common.AppExecutors;
import com.pelsavio.tmmssuite.enterprise.policymanager.receiver.FeatureLockerReceiver;

import java.util.Map;

public class FcmService extends FirebaseMessagingService {
    private final static String TAG = "FcmService";

    @Override
    public void onDeletedMessages() {
        Log.d(TAG, "FCM onDeletedMessages");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        if (data != null) {
            try {
                Log.d(TAG, "FCM onMessageReceived, from: " + from + ", data: " + data);
                String opCode = data.get("opCode");
                Log.w(TAG, "FCM onMessageReceived, opCode: " + opCode);
                // Messages without an opCode, or with an empty one, are ignored.
                if (!TextUtils.isEmpty(opCode)) {
                    // An opCode that matches none of the branches leaves the intent without an
                    // action, and the intent is still handed on with a null action.
                    Intent intent = new Intent();
                    if (opCode.equalsIgnoreCase("SYNC")) {
                        intent.setAction("com.pelsavio.tmmssuite.SYNC");
                        intent.putExtra("SYNC_FROM", 0);
                    } else if (opCode.equalsIgnoreCase("LOCATE")) {
                        intent.setAction("com.pelsavio.tmmssuite.GPS");
                    } else if (opCode.equalsIgnoreCase("WIPE")) {
                        intent.setAction("com.pelsavio.tmmssuite.WIPE");
                    } else if (opCode.equalsIgnoreCase("LOCK")) {
                        intent.setAction("com.pelsavio.tmmssuite.LOCK");
                    } else if (opCode.equalsIgnoreCase("UNLOCK")) {
                        intent.setAction("com.pelsavio.tmmssuite.UNLOCK");
                    }

                    // Handled off the messaging thread, in the context that the application's
                    // start handed to the token fetch.
                    AppExecutors.getInstance().getExecutor().execute(() -> {
                        // Hand the command over to the feature locker receiver
                        try {
                            // getAppContext returns null if fetchToken has not run in this
                            // process.
                            FeatureLockerReceiver.handleAction(intent.getAction(), FcmRegAgent.getAppContext(), intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    });
                }
            } catch (Exception e) {
                // If reading the message or building the intent throws, the stack trace is printed
                // and the message is dropped.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMessageSent(String msg) {
        Log.d(TAG, "FCM onMessageSent: " + msg);
    }

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "FCM onNewToken");

        // Keeps preferences in step with the new token. The save is skipped if fetchToken has not
        // yet set the application context.
        FcmRegAgent.saveToken(token);
    }

    @Override
    public void onSendError(String msg, Exception error) {
        Log.e(TAG, "FCM onSendError: " + msg + ", error: " + error);
    }
}
