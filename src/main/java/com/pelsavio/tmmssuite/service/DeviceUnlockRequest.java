package com.pelsavio.tmmssuite.service;

import android.util.Log;

import org.json.JSONException;

/**
 * Reports to the server that the device was unlocked for the given transaction.
 */
public class DeviceUnlockRequest extends HTTPPostJob {
    public static final String TAG = ServiceConstants.logTag(DeviceUnlockRequest.class);

    private final String transactionId;

    public DeviceUnlockRequest(boolean silentRequest, String transactionId, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.DeviceUnlockRequest",
                "com.pelsavio.tmmssuite.DeviceUnlockRequest.succ",
                "com.pelsavio.tmmssuite.DeviceUnlockRequest.erro",
                ServiceConstants.tmmsUrl + "DeviceUnlock", jobId);
        this.transactionId = transactionId;
    }

    @Override
    protected String buildRequestBody() throws JSONException {
        return ProtocolJsonParser.buildDeviceUnlockRequest(service.accountStore.getUniqueId(),
                ServiceConstants.urlParameterPid, transactionId);
    }

    @Override
    protected String parseResponse(String json) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.DeviceUnlockResponse response = ProtocolJsonParser.parseDeviceUnlockResponse(json);
        Log.d(TAG, response.toString());
        if (!response.responseCode.equals("200")) {
            throw new ErrorCodeException(Integer.parseInt(response.responseCode));
        }
        notifySuccess(new JobErrorInfo<Object>());
        service.jobStore.removeJob(jobId);
        return response.responseCode;
    }
}
