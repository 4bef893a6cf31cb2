/*
 * Handles the message-log save broadcast. It reads a message text and a numeric type from a bundle
 * extra, adds them with the current time to the message log, then shows a notification for the
 * same message. Broadcasts with any other action, or with a blank one, are ignored.
 */
package com.pelsavio.tmmssuite.enterprise.ui.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.notification.message.MessageNotifier;
import com.pelsavio.tmmssuite.enterprise.ui.security.MessageLog;

import java.util.Date;

public class MessageLogReceiver extends BroadcastReceiver {
    private static final String LOG_TAG = "MessageLogReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received a message log broadcast.");
        String action = intent.getAction();
        if ((null == action) || (action.trim().length() == 0)) {
            Log.d(LOG_TAG, "onReceive, invalid action");
            return;
        }

        if (action.compareTo("com.pelsavio.tmmssuite.MESSAGE_LOG_SAVE") == 0) {
            Bundle b = intent.getBundleExtra("com.pelsavio.tmmssuite.MESSAGE_DATA");
            // Without the data bundle nothing is logged or shown; the event only goes to the error
            // log.
            if (b == null) {
                Log.e(LOG_TAG, "intent.getBundleExtra(MESSAGE_DATA) returns null.");
            }
            else {
                String strMessage = b.getString("message");
                // A missing type key reads as 0.
                int iType = b.getInt("type", 0);
                MessageLog.addEntry(iType, strMessage, new Date());
                MessageNotifier.showNotification(context, strMessage, iType);
            }
        }
    }
}
