/*
 * Runs an HTTP GET job against a URL built from the configured pmac template. It parses the
 * response into a notification message, shows it with Notification4PMAC and removes the job from
 * the store.
 */
package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;

public class PmacUpgrade extends HTTPGetJob {
    public final static String TAG = ServiceConstants.logTag(PmacUpgrade.class);
    
    public PmacUpgrade(boolean isRetry, String query, String jobId) {
        // The second flag passed up is the inverse of isRetry; the job type string matches the
        // action used to start such jobs.
        super(isRetry, !isRetry, true, "com.pelsavio.tmmssuite.start.PmacUpgrade", null, null, buildUrl(query), jobId);
    }

    @Override
    protected String parseResponse(String pmac) throws JSONException, ErrorCodeException {
        Log.d(TAG, "Pmac response " + pmac);
        ProtocolJsonParser.NotificationMessage message = ProtocolJsonParser.parseNotificationMessage(pmac);
        // Cancelling first means only the newest message stays shown.
        Notification4PMAC.cancelNotification(service);
        Notification4PMAC.showNotification(service, message.notification, message.url);
        Log.d(TAG, "finished pmac upgrade");
        service.jobStore.removeJob(jobId);
        return null;
    }
    
    /**
     * Fills the template's placeholders in order: product id, tracker id (or "DEFAULT" when it is
     * empty), then query.
     */
    public static String buildUrl(String query) {
        String productId    = ServiceConstants.urlParameterPid;
        String trackId      = TextUtils.isEmpty(ServiceConstants.trackerId) ? "DEFAULT": ServiceConstants.trackerId;
        return String.format(ServiceConstants.pmacUrl, productId, trackId, query);
    }
}
