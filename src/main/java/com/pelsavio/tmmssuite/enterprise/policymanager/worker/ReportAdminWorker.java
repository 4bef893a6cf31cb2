package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;

/**
 * Sends adminInfo to the remove-admin URL once; the response status is logged and not otherwise
 * acted on.
 */
public class ReportAdminWorker implements Runnable {

    private static final String TAG = "ReportAdminWorker";

    private TMMSHttpClient httpClient = null;
    private Context context = null;
    private String adminInfo = null;

    public ReportAdminWorker(Context context, String adminInfo) {
        this.context = context;
        this.adminInfo = adminInfo;
        this.httpClient = new TMMSHttpClient(context);
    }

    @Override
    public void run() {
        boolean result = reportAdmin(true);

        // A failed report is not retried.
        if (!result) {
        }
    }

    private void logResponse(HttpResponse response) {
        // 1. Get status code
        StatusLine status = response.getStatusLine();

        if (status != null) {
            int code = status.getStatusCode();
            Log.d(TAG, String.format("get status code %d", code));
        }
    }

    /**
     * Returns true when any response arrives, whatever its status. It returns false when no URL
     * could be built or the request threw.
     */
    private boolean reportAdmin(boolean forceRefresh) {
        boolean result = false;

        try {
            String removeAdminUri = null;

            removeAdminUri = UrlBuilder.getRemoveAdminUrl(context, adminInfo, forceRefresh);
            if (removeAdminUri != null) {
                Log.d(TAG, "report admin uri is " + removeAdminUri);

                HttpGet request = new HttpGet(removeAdminUri);

                HttpResponse response = null;
                response = httpClient.executeRequest(request);
                if (response != null) {
                    logResponse(response);
                    result = true;
                }
            } else {
                Log.d(TAG, "report admin uri is null");
            }
        } 
        catch (ClientProtocolException e) {
            Log.d(TAG, e.toString());
        } 
        catch (IOException e) {
            Log.d(TAG, e.toString());
        }
        return result;
    }
}
