package com.pelsavio.tmmssuite.service;

import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.policymanager.receiver.FeatureLockerReceiver;

import org.json.JSONException;

/**
 * Fetches the command of a pushed transaction, hands it to the feature locker (as FcmService does
 * for an opCode) and confirms it to the server with AcceptedCommandRequest.
 */
public class ConfirmCommandRequest extends HTTPPostJob {
    public static final String TAG = ServiceConstants.logTag(ConfirmCommandRequest.class);

    private final String transactionId;

    public ConfirmCommandRequest(boolean silentRequest, String transactionId, String jobId) {
        super(silentRequest, !silentRequest, true,
                "com.pelsavio.tmmssuite.start.ConfirmCommandRequest",
                "com.pelsavio.tmmssuite.ConfirmCommandRequest.succ",
                "com.pelsavio.tmmssuite.ConfirmCommandRequest.erro",
                ServiceConstants.tmpnUrl + "ConfirmCommand", jobId);
        this.transactionId = transactionId;
    }

    @Override
    protected String buildRequestBody() throws JSONException {
        return ProtocolJsonParser.buildConfirmCommandRequest(service.accountStore.getUniqueId(), transactionId);
    }

    @Override
    protected String parseResponse(String json) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.ConfirmCommandResponse response = ProtocolJsonParser.parseConfirmCommandResponse(json);
        Log.d(TAG, response.toString());
        if (!response.responseCode.equals("200")) {
            throw new ErrorCodeException(Integer.parseInt(response.responseCode));
        }
        String command = response.command.toUpperCase();
        Intent intent = new Intent();
        if (command.equals("SYNC")) {
            intent.putExtra("SYNC_FROM", 0);
        }
        String action = "com.pelsavio.tmmssuite." + (command.equals("LOCATE") ? "GPS" : command);
        FeatureLockerReceiver.handleAction(action, service.getApplicationContext(), intent);

        JobErrorInfo<Object> info = new JobErrorInfo<Object>();
        info.errorCode = response.command;
        notifySuccess(info);
        service.jobStore.removeJob(jobId);
        service.enqueueJob("com.pelsavio.tmmssuite.start.AcceptedCommandRequest",
                new Object[]{retryAllowed, transactionId, response.command, NetworkJobManager.generateJobId()});
        return response.responseCode;
    }
}
