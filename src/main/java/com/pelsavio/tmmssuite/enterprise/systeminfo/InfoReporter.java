/*
 * Base for reports posted to the server: a subclass supplies the target address and the request
 * body, and sendReport runs one POST through TMMSHttpClient. executeSendReport asks for the
 * address first and builds the body only when that address is non-null, so a subclass can skip a
 * report by returning null. Send failures are logged here and never reach the caller.
 */
package com.pelsavio.tmmssuite.enterprise.systeminfo;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.RequestAbortException;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.CoreProtocolPNames;

public abstract class InfoReporter {
    public static final String LOG_TAG = "InfoReporter";

    protected abstract String genURI(Context context, boolean isSync);
    protected abstract String genBody(Context context);

    public void sendReport(Context context) {

        // The result is true when the server answered or the request was aborted; a false result
        // reaches the end of the method without another attempt.
        if(executeSendReport(context, true)) {
			return;
        }

        // add code if retry mechanism is necessary
    }

    private boolean executeSendReport(Context context, boolean isSync) {
        boolean sentOut = false;
        try {
            String uri = genURI(context, isSync);
            if (uri != null) {
                TMMSHttpClient httpClient = new TMMSHttpClient(context);
                Log.d(LOG_TAG, "Info report uri is " + uri);
                String body = genBody(context);
                Log.d(LOG_TAG, "Info report body is " + body);
                HttpPost post = new HttpPost(uri);
                StringEntity postBody = new StringEntity(body);
                post.setEntity(postBody);
                // Turns off the Expect: 100-continue handshake that TMMSHttpClient enables in its
                // defaults, so the body goes out with the headers.
                post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
                HttpResponse response = httpClient.executeRequest(post);
                if (response != null) {
                    Log.d(LOG_TAG, "Response status code: "
                        + response.getStatusLine().getStatusCode());
                    sentOut = true;
                }
            } else {
                Log.d(LOG_TAG, "Info report uri is null");
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (RequestAbortException e) {
            Log.d(LOG_TAG, "catch RequestAbortException " + e.getMessage());
            // An abort counts as sent, which sets it apart from other I/O failures that leave the
            // result false.
            sentOut = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sentOut;
    }
}
