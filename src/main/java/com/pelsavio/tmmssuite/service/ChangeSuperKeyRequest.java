package com.pelsavio.tmmssuite.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;

/**
 * Asks the licence server for a new super key for this device, stores it and shares it with the
 * other apps of the suite.
 */
public class ChangeSuperKeyRequest extends AuthRetryJob {
    public static final String TAG = ServiceConstants.logTag(ChangeSuperKeyRequest.class);

    public ChangeSuperKeyRequest(boolean userRequested, String jobId) {
        super(userRequested, !userRequested, true,
                "com.pelsavio.tmmssuite.start.ChangeSuperKeyRequest",
                "com.pelsavio.tmmssuite.ChangeSuperKeyRequest.succ",
                "com.pelsavio.tmmssuite.ChangeSuperKeyRequest.erro",
                ServiceConstants.uniserviceUrl + "ChangeSuperKey", jobId);
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        String authKey = service.preferences.getAuthKey();
        String accountID = service.preferences.getHashedAccountId();
        if (TextUtils.isEmpty(authKey) || TextUtils.isEmpty(accountID)) {
            Log.e(TAG, "No authKey or accountID to change super key!");
            throw new ErrorCodeException(1010);
        }
        return ProtocolJsonParser.buildChangeSuperKeyRequest(authKey, accountID,
                service.preferences.getUniqueId(), ServiceConstants.urlParameterPid);
    }

    @Override
    protected String parseResponse(String json) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.ChangeSuperKeyResponse response = ProtocolJsonParser.parseChangeSuperKeyResponse(json);
        String responseCode = response.responseCode;
        Log.d(TAG, response.toString());
        if (responseCode.equals("0")) {
            service.preferences.setSuperKey(response.superKey);
            JobErrorInfo<Object> info = new JobErrorInfo<Object>();
            info.errorCode = response.superKey;
            notifySuccess(info);

            InfoSyncListener handler = NetworkCommunicationService.infoSyncHandler;
            if (handler != null) {
                Serializable sync = handler.infoSyncFactory(service.getPackageName(), null,
                        response.superKey, service.preferences.getHashedAccountId());
                Intent intent = new Intent("com.pelsavio.tmms.syncInfo");
                intent.putExtra("sync_info", sync);
                service.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            }
            service.jobStore.removeJob(jobId);
        } else {
            Log.e(TAG, "Change super key error! " + responseCode + " " + response.responseError);
            int resultCode = Integer.parseInt(responseCode);
            if (resultCode != 95000507) {
                throw new ErrorCodeException(resultCode);
            }
        }
        return responseCode;
    }
}
