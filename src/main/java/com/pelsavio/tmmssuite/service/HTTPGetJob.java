/*
 * Abstract base for network jobs that fetch a URL with a GET request. execute sends the request
 * through HttpJobExcuter, hands the body to the subclass's parseResponse and resets the shared
 * back-off after success. Each failure becomes a recoverable or unrecoverable error code, and the
 * request is aborted and communication stopped in every case.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

public abstract class HTTPGetJob extends NetworkBaseJob {
    public static final String TAG = ServiceConstants.logTag(HTTPGetJob.class);
    protected HttpGet httpGet = null;
    protected String url = null;
    /**
     * Error codes in this set are handled as recoverable; all other ErrorCodeException codes are
     * unrecoverable. Defaults to the transient codes.
     */
    protected Set<Integer> ignoredErrorCodes = null;

    public HTTPGetJob(boolean silentRequest, boolean isRetryAllowed,
                      boolean isPersistent,
                      String requestStartAction, String requestSuccessAction,
                      String requestErrorAction, String url, String jobId) {
        super(requestStartAction, requestSuccessAction, requestErrorAction,
                silentRequest, isRetryAllowed, isPersistent, jobId);

        this.url = url;
        Log.d(TAG, "Job " + jobId + " URL is " + url);
        // Built once per job; execute aborts it in its finally block.
        httpGet = new HttpGet(url);
        ignoredErrorCodes = ServiceConstants.transientErrorCodes;
    }

    protected abstract String parseResponse(String response) throws JSONException, ErrorCodeException;

    @Override
    protected void execute() {
        try {
            Log.d(TAG, "Begin excute job for " + jobId);
            String response = com.pelsavio.tmmssuite.service.HttpJobExcuter.execute(httpGet, jobId);
            Log.d(TAG, "After excute job for " + jobId);
            // The returned string is ignored here; server errors reach this method as
            // ErrorCodeException.
            parseResponse(response);

            // After success request, reset the back-off time.
            NetworkJobManager.resetBackoff();
        } catch (UnknownHostException e) {
            e.printStackTrace();
            // UnknownHostException and SocketException are subclasses of IOException, so they must
            // be caught before it. An unresolved host maps to 1001, and other socket and I/O
            // failures map to 1009.
            handleRecoverableError(1001);
        } catch (SocketException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (ClientProtocolException e) {
            // Protocol errors are treated as recoverable and retried
            handleRecoverableError(1009);
        } catch (IOException e) {
            e.printStackTrace();
            handleRecoverableError(1009);
        } catch (ErrorCodeException e) {
            e.printStackTrace();
            int errorCode = e.getErrorCode();
            if (ignoredErrorCodes.contains(errorCode)) {
                handleRecoverableError(errorCode);
            } else {
                handleUnrecoverableError(errorCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "parameter decoding error for " + jobId);
            handleRecoverableError(1009);
        } catch (Exception e) {
            Log.e(TAG,
                    "!!Unknown exception happen in job "
                            + jobId + " url " + httpGet.getURI() + " exception " + e.toString());
            e.printStackTrace();
            // Any other exception, including runtime failures in parseResponse, is unrecoverable
            // with 1008.
            handleUnrecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobId);
            httpGet.abort();
            stopCommunication();
        }
    }
}
