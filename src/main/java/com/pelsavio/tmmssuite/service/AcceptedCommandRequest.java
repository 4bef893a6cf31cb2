package com.pelsavio.tmmssuite.service;

import android.util.Log;

import org.json.JSONException;

/**
 * Tells the push server that the device accepted the command of a transaction.
 */
public class AcceptedCommandRequest extends HTTPPostJob {
    public static final String TAG = ServiceConstants.logTag(AcceptedCommandRequest.class);

    private final String transactionId;
    private final String command;

    public AcceptedCommandRequest(boolean silentRequest, String transactionId, String command, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.AcceptedCommandRequest",
                "com.pelsavio.tmmssuite.AcceptedCommandRequest.succ",
                "com.pelsavio.tmmssuite.AcceptedCommandRequest.erro",
                ServiceConstants.tmpnUrl + "AcceptedCommand", jobId);
        this.transactionId = transactionId;
        this.command = command;
    }

    @Override
    protected String buildRequestBody() throws JSONException {
        return ProtocolJsonParser.buildAcceptedCommandRequest(service.accountStore.getUniqueId(), transactionId, command);
    }

    @Override
    protected String parseResponse(String json) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.AcceptedCommandResponse response = ProtocolJsonParser.parseAcceptedCommandResponse(json);
        Log.d(TAG, response.toString());
        if (!response.responseCode.equals("200")) {
            throw new ErrorCodeException(Integer.parseInt(response.responseCode));
        }
        JobErrorInfo<Object> info = new JobErrorInfo<Object>();
        info.errorCode = command;
        notifySuccess(info);
        service.jobStore.removeJob(jobId);
        return response.responseCode;
    }
}
