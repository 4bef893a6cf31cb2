/*
 * Abstract base for network jobs that POST a subclass-built body. execute first enforces an
 * optional per-job retry limit. It then runs a recovery loop that builds the body, sends it
 * through HttpJobExcuter and parses the reply until isResponseAccepted agrees or the pass limit is
 * hit. Failures map to recoverable or unrecoverable error codes, and some server codes first clear
 * the stored auth key or set end-of-life or end-of-service flags. The request is aborted at the
 * end of every run.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import com.pelsavio.tmmssuite.update.AlarmCheckHelp;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;

public abstract class HTTPPostJob extends NetworkBaseJob {
    public static final String TAG = ServiceConstants.logTag(HTTPPostJob.class);
    /**
     * Zero or negative disables the retry-count check; only positive values are enforced.
     */
    protected int maxRetryTimes = -1;
    /**
     * Number of build-send-parse passes allowed in one execute; with 2, a third pass throws
     * 95000507.
     */
    protected int maxRecoverTimes = 2;
    protected HttpPost httpPost = null;
    protected String url = null;
    protected boolean needsRecovery = true;
    protected Set<Integer> ignoredErrorCodes = null;

    public HTTPPostJob(boolean silentRequest, boolean isRetryAllowed,
                       boolean isPersistent,
                       String requestStartAction, String requestSuccessAction,
                       String requestErrorAction, String url, String jobId) {
        super(requestStartAction, requestSuccessAction, requestErrorAction,
                silentRequest, isRetryAllowed, isPersistent, jobId);

        this.url = url;
        Log.d(TAG, "Job " + jobId + " URL is " + url);
        httpPost = new HttpPost(url);
        ignoredErrorCodes = ServiceConstants.transientErrorCodes;
    }

    /**
     * Receives the string parseResponse returned. The default accepts it, so the loop runs once
     * unless a subclass returns false.
     */
    protected boolean isResponseAccepted(String responseString) throws ErrorCodeException {
        return true;
    }
    protected abstract String buildRequestBody() throws JSONException, ErrorCodeException;
    protected abstract String parseResponse(String response) throws JSONException, ErrorCodeException;

    @Override
    protected void execute() {
        // false while the request body is being built, true once it is set
        boolean requestBuilt = false;
        try {
            Log.d(TAG, "Set resquest post body for " + jobId);
            if(maxRetryTimes > 0) {
                int currentTryTimes = service.jobManager.getRetryCount(jobId);
                Log.d(TAG, "Current retry times is " + currentTryTimes + " for job " + jobId);
                // With maxRetryTimes 3, a stored count of 3 still runs and increments, while a
                // count of 4 fails with 1011.
                if(currentTryTimes > maxRetryTimes) {
                    Log.w(TAG, "Exceed maxium retry time!");
                    throw new ErrorCodeException(1011);
                } else {
                    service.jobManager.incrementRetryCount(jobId);
                }
            }
            int recoverTryTimes = 0;
            boolean needRecover = true;
            while(needRecover) {
                recoverTryTimes++;
                if(recoverTryTimes > maxRecoverTimes) {
                    Log.w(TAG, "Current job exceeds maxium recover retry times " + maxRecoverTimes);
                    // This is the same code that, further down, clears the stored auth key unless
                    // it is in ignoredErrorCodes.
                    throw new ErrorCodeException(95000507);
                }
                // Reset on each pass so that a JSONException from buildRequestBody counts as an
                // encoding error (unrecoverable 1010) and one from parsing counts as a decoding
                // error (recoverable 1009).
                requestBuilt = false;
                httpPost.setEntity(new StringEntity(buildRequestBody(), "utf-8"));
                requestBuilt = true;
                Log.d(TAG, "Begin excute job for " + jobId);
                String response = com.pelsavio.tmmssuite.service.HttpJobExcuter.execute(httpPost, jobId);
                Log.d(TAG, "After excute job for " + jobId);
                String errorCode = parseResponse(response);
                if(isResponseAccepted(errorCode)) {
                    needRecover = false;
                    needsRecovery = false;
                } else {
                    Log.w(TAG, "Already try to recover, continue run job " + jobId);
                }
            }

            // After success request, reset the back-off time.
            NetworkJobManager.resetBackoff();
        } catch (UnknownHostException e) {
            e.printStackTrace();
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
            // Checked first, so a code in this set skips the auth key and EOL/EOS side effects
            // below.
            if (ignoredErrorCodes.contains(errorCode)) {
                handleRecoverableError(errorCode);
            } else {
                if(errorCode == 95000507
                        || errorCode == 95000506
                        || errorCode == 95000505
                        || errorCode == 93000007) {
                    Log.w(TAG, "Meet error delete authkey!");
                    // With the auth key and account ID emptied, a later GetLicenseRequest body
                    // build fails with 1010.
                    service.accountStore.setAuthKey("");
                    service.accountStore.setHashedAccountId("");
                    service.accountStore.setAuthKeyValid(false);
                } else if(errorCode == 95000606) {
                    Log.w(TAG, "Meet EOL error!");
                    service.accountStore.setEolKey(true);
                } else if(errorCode == 95000518
                        || errorCode == 95000519) {
                    Log.w(TAG, "Meet EOS error!");
                    // Also cancels the update alarm; a successful GetLicenseRequest clears both
                    // the EOL and EOS flags again.
                    AlarmCheckHelp.cancelUpdateAlarm(service.getApplicationContext());
                    service.accountStore.setEosKey(true);
                }
                handleUnrecoverableError(errorCode);
            }
        } catch (JSONException e) {
            String stage = requestBuilt ? "decoding" : "encoding";
            e.printStackTrace();
            Log.e(TAG, "parameter " + stage + " error for " + jobId);
            if(requestBuilt) {
                handleRecoverableError(1009);
            } else {
                handleUnrecoverableError(1010);
            }
        } catch (Exception e) {
            Log.e(TAG,
                    "!!Unknown exception happen in job "
                            + jobId + " url " + httpPost.getURI() + " exception " + e.toString());
            e.printStackTrace();
            handleUnrecoverableError(1008);
        } finally {
            Log.d(TAG, "Job finally for " + jobId);
            // Runs after every outcome, success included, releasing the connection and ending
            // communication.
            httpPost.abort();
            stopCommunication();
        }
    }

}
