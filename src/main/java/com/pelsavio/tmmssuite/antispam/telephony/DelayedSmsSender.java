/*
 * Sends one SMS from a background thread after a fixed four-second pause. Depending on the app's
 * fallback mode, it sends either the public message text as a single part or the prepared parts as
 * a multipart message.
 */
package com.pelsavio.tmmssuite.antispam.telephony;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import java.util.ArrayList;

class DelayedSmsSender extends Thread {
    private String address = null;
    private ArrayList<String> parts = null;
    private SmsManager smsManager = null;
    private ArrayList<PendingIntent> sentIntents = null;

    /**
     * Must be assigned before start(). It is only sent in fallback mode 1, where the parts list
     * and sent intents are not used.
     */
    public String message = null;

    public DelayedSmsSender(String strAddress, ArrayList<String> strParts, SmsManager smsM, ArrayList<PendingIntent> spIntents) {
        address = strAddress;
        smsManager = smsM;
        parts = strParts;
        sentIntents = spIntents;
    }

    @Override
    public void run() {
        try {
            sleep(4000);
            if (smsManager != null) {
                if (AppConfig.getFallbackMode() == 1) {
                    smsManager.sendTextMessage(address, null, message, null, null);
                } else {
                    smsManager.sendMultipartTextMessage(address, null, parts, sentIntents, null);
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
