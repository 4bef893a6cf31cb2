package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;

public class GetDeploymentModeWorker implements Runnable {

private static final String TAG = "GetDeploymentModeWorker";
    
    private TMMSHttpClient httpClient = null;
    private Context context = null;
    private Handler handler = null;

    public GetDeploymentModeWorker(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
        this.httpClient = new TMMSHttpClient(context);
    }

    @Override
    public void run() {
        requestDeploymentMode(true);
    }

    private void processResponse(HttpResponse response) {
        // 1. Get status code
        StatusLine status = response.getStatusLine();

        // A missing status line is not treated as a failure; the body is still read and parsed.
        if (status != null) {
            int code = status.getStatusCode();
            Log.d(TAG, String.format("get status code %d", code));
            if (code != HttpStatus.SC_OK) {
                return;
            }
        }

        // 2. Parse and process the response.
        BasicResponseHandler rspHandler = new BasicResponseHandler();
        String result = null;
        try {
            // BasicResponseHandler throws for any status of 300 or more; that, like any
            // IOException, is caught and leaves result null.
            result = rspHandler.handleResponse(response);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (result == null) {
            Log.d(TAG, "get deployment mode result is null");
        } else {
            String mode = parseMode(result);
            if (mode == null) {
                Log.d(TAG, "get mode result is null");
            } else {
                // Only the exact values "1" and "0" produce a message; any other mode is dropped
                // without a log.
                if (mode.equals("1")) {
                	handler.sendEmptyMessage(1);
                } else if (mode.equals("0")) {
                	handler.sendEmptyMessage(0);
                }
            }
        }
    }

    private String parseMode(String jsonResult) {
    	
        // The body is read as Java properties text, not JSON, so a line like "Mode=1" yields "1".
        // getBytes() uses the platform default charset.
        InputStream in = new ByteArrayInputStream(jsonResult.getBytes());
        Properties properties = new Properties();

        String mode = "";
        try {
            properties.load(in);
            Log.d(TAG, "properties is " + properties);
            // Null when no Mode key is present; if load throws, the initial empty string is
            // returned instead.
            mode = properties.getProperty("Mode");
            in.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        return mode;
    }


    /**
     * Returns true whenever a response object came back, even if its status was not 200 or no mode
     * was sent.
     */
    private boolean requestDeploymentMode(boolean forceRefresh) {
        boolean result = false;

        try {
            String gettingModeUri = null;

            gettingModeUri = UrlBuilder.getDeploymentModeUrl(context, forceRefresh);
            if (gettingModeUri != null) {
                Log.d(TAG, "get deployment mode uri is " + gettingModeUri);

                HttpGet request = new HttpGet(gettingModeUri);

                HttpResponse response = null;
                response = httpClient.executeRequest(request);
                if (response != null) {
                    processResponse(response);
                    result = true;
                }
            } else {
                Log.d(TAG, "get deployment mode uri is null");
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
