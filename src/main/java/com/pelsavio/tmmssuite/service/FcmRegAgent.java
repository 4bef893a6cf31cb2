/*
 * Keeps the Firebase Cloud Messaging registration token in app preferences and subscribes the
 * device to a fixed list of topics. fetchToken must run first: it caches the application context
 * in a static field that saveToken and loadToken need, then asks FirebaseMessaging for the token
 * asynchronously. When the token arrives it is saved under the fcm_token key and the topics are
 * subscribed. FcmService also saves refreshed tokens through saveToken. Errors are logged and not
 * rethrown.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.pelsavio.tmmssuite.util.PrefsUtil;

import java.io.IOException;

public class FcmRegAgent {
    /**
     * Set by the first fetchToken call. Until then saveToken drops the token and loadToken returns
     * null.
     */
    private static Context appContext = null;

    private final static String TAG = "FcmRegAgent";

    public static void saveToken(String token) {
        if (appContext == null) {
            Log.e(TAG, "appContext is null");
            return;
        }
        // A null token is stored as an empty string, so loadToken cannot tell a cleared token from
        // one that was never saved.
        if (token == null) {
            token = "";
        }
        PrefsUtil.put(appContext, "fcm_token", token);
    }

    public static String loadToken() {
        if (appContext == null) {
            Log.e(TAG, "appContext is null");
            return null;
        }
        // Returns an empty string when nothing has been stored, because that is the default passed
        // to PrefsUtil.
        return (String) PrefsUtil.get(appContext, "fcm_token", "");
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Topics subscribed after a successful token fetch; the array holds only global.
     */
    private final static String[] topics = {"global"};

    private static void subscribeTopics(Context context) throws IOException {
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    public static void fetchToken(Context context) {
        // Only the first caller's context is kept. It is stored as the application context so the
        // static field does not hold an activity.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }

        Log.i(TAG, "FCM fetchToken");

        // Only exceptions thrown while setting up the request reach the outer catch; errors from
        // the token task arrive in the listeners.
        try {
            FirebaseMessaging messaging = FirebaseMessaging.getInstance();
            messaging.getToken()
                    .addOnCompleteListener(task -> {
                        // The completion listener runs for every outcome and checks success
                        // itself. When the task fails, the failure listener also logs the task's
                        // exception.
                        if (task.isSuccessful()) {
                            try {
                                String token = task.getResult();
                                Log.d(TAG, "GCM Registration newToken received");
                                // The token is saved before the topics are subscribed, so a
                                // subscription error caught below does not lose it.
                                saveToken(token);
                                subscribeTopics(context);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.e(TAG, "GCM failed to complete token refresh: ", e);
                            }
                        } else {
                            Log.e(TAG, "GCM failed to complete token refresh: ",
                                    new IllegalStateException("FirebaseInstallations Completed but Failed"));
                        }
                    })
                    .addOnFailureListener((e) -> Log.e(TAG, "GCM failed to complete token refresh: ", e));
        } catch (Exception e) {
            Log.w(TAG, "FCM failed to complete token refresh: ", e);
        }
    }
}
