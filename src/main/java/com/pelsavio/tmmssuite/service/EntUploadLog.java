package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.appcontrol.RegisterInfo;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for the log uploads to the enterprise server. The body is a JSON object with the device's
 * token ("AT"), its id ("ID") and one section named after the log; the server answers with
 * {"GlobalResponse":{"ReturnCode":"0"}, "&lt;section&gt;":{"ReturnCode":"0"}}. The body is posted
 * to the server's log address (internet address first, intranet address second).
 */
public abstract class EntUploadLog extends NetworkBaseJob {
    public static final String TAG = ServiceConstants.logTag(EntUploadLog.class);

    public EntUploadLog(boolean silent, boolean retryAllowed, boolean persistent,
                        String startAction, String successAction, String errorAction, String jobId) {
        super(startAction, successAction, errorAction, silent, retryAllowed, persistent, jobId);
    }

    protected abstract String buildRequestBody() throws JSONException, ErrorCodeException;

    /** Reads the server's answer; it removes the job from the store once the upload is accepted. */
    protected abstract String handleResponse(String response) throws JSONException, ErrorCodeException;

    protected String getUploadUrl() {
        Context context = service.getApplicationContext();
        String url = UrlBuilder.getLogUrl(context, true);
        if (url == null) {
            url = UrlBuilder.getLogUrl(context, false);
        }
        return url;
    }

    @Override
    protected void execute() {
        boolean requestBuilt = false;
        HttpPost httpPost = null;
        try {
            String url = getUploadUrl();
            if (url == null) {
                Log.e(TAG, "No server address to upload to for " + jobId);
                throw new ErrorCodeException(1010);
            }
            httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(buildRequestBody(), "utf-8"));
            requestBuilt = true;
            String response = HttpJobExcuter.execute(httpPost, jobId);
            handleResponse(response);
            NetworkJobManager.resetBackoff();
        } catch (UnknownHostException e) {
            handleRecoverableError(1001);
        } catch (IOException e) {
            Log.w(TAG, "upload " + jobId + " failed: " + e);
            handleRecoverableError(1009);
        } catch (ErrorCodeException e) {
            int errorCode = e.getErrorCode();
            if (ServiceConstants.transientErrorCodes.contains(errorCode)) {
                handleRecoverableError(errorCode);
            } else {
                handleUnrecoverableError(errorCode);
            }
        } catch (JSONException e) {
            Log.e(TAG, "parameter " + (requestBuilt ? "decoding" : "encoding") + " error for " + jobId);
            if (requestBuilt) {
                handleRecoverableError(1009);
            } else {
                handleUnrecoverableError(1010);
            }
        } catch (Exception e) {
            Log.e(TAG, "!!Unknown exception happen in job " + jobId, e);
            handleUnrecoverableError(1008);
        } finally {
            if (httpPost != null) {
                httpPost.abort();
            }
            stopCommunication();
        }
    }

    /** The request body: token, device id and the log section. */
    protected String buildEnvelope(String section, JSONObject payload) throws JSONException, ErrorCodeException {
        Context context = service.getApplicationContext();
        String token = RegisterInfo.getTokenString(context);
        String deviceId = RegisterInfo.getDeviceGuid(context);
        if (token.equals("N/A") || deviceId.equals("N/A")) {
            Log.e(TAG, "the token or device id is missing!");
            throw new ErrorCodeException(1010);
        }
        payload.put("ClientTimeZone", TimeZone.getDefault().getRawOffset());
        payload.put("TransactionID", String.valueOf(System.currentTimeMillis()));
        JSONObject body = new JSONObject();
        body.put("AT", token);
        body.put("ID", deviceId);
        body.put(section, payload);
        return body.toString();
    }

    /**
     * Checks both return codes of the answer; an accepted upload is removed from the store.
     *
     * @throws ErrorCodeException with the server's code when one of them is not "0"
     */
    protected void checkEnvelope(String response, String section) throws JSONException, ErrorCodeException {
        JSONObject obj = new JSONObject(response);
        String code = obj.getJSONObject("GlobalResponse").getString("ReturnCode");
        if (code.equals("0")) {
            code = obj.getJSONObject(section).getString("ReturnCode");
        }
        if (!code.equals("0")) {
            throw new ErrorCodeException(Integer.parseInt(code));
        }
        service.jobStore.removeJob(jobId);
        JobErrorInfo<Object> result = new JobErrorInfo<Object>();
        result.errorCode = 0;
        notifySuccess(result);
    }
}
