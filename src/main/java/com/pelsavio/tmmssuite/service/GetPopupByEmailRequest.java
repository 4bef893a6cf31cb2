/*
 * Asks the popup service whether a popup should be shown for the account's email. The request body
 * carries the product name, the days left on the license and a renew URL, each encoded with
 * ByteCodec, together with the last popup name and date. A success with popup content records the
 * popup name and time and broadcasts the content. Non-zero response codes are thrown as
 * ErrorCodeException for the base job to handle.
 */
package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.util.ByteCodec;
import com.pelsavio.tmmssuite.util.EnterAkRenewUrl;

import java.util.HashMap;

import org.json.JSONException;

public class GetPopupByEmailRequest extends AuthRetryJob {

    public static final String TAG = ServiceConstants
            .logTag(GetPopupByEmailRequest.class);
    protected int retryLimit = 5;

    public GetPopupByEmailRequest(boolean isSilent, String jobId) {
        // No error action is given, only a success action.
        super(isSilent, !isSilent, true,
              "com.pelsavio.tmmssuite.start.GetPopupByEmailRequest",
              "com.pelsavio.tmmssuite.GetPopupByEmailRequest.succ",
              null,
              ServiceConstants.pmacUniservice + "GetPopupByEmail", jobId);
        // Assigned after super(), so it replaces whatever set the base constructor chose.
        this.ignoredErrorCodes = ServiceConstants.fatalErrorCodes;
    }

    private String getRemainingDays() {
        String expireTime = service.accountStore.getLicenseInfo().jobKey;
        // A missing expiry yields an empty string, which is still encoded and sent as
        // REMAININGDAYS.
        if (expireTime == null || expireTime.isEmpty()) {
            return "";
        }
        // The license info's jobKey is read as an expiry time in epoch seconds. Integer division
        // truncates, so an expiry 3 days and 5 hours away (277200 s) gives "3", and anything less
        // than a day past expiry gives "0".
        long expireTimeLong = Long.valueOf(expireTime) - System.currentTimeMillis() / 1000L;
        return String.valueOf(expireTimeLong / 86400L);
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        String email = service.accountStore.getOriginalAccount();
        if (TextUtils.isEmpty(email)) {
            Log.e(TAG, "No email to get popup!");
            throw new ErrorCodeException(1010);
        }
        String productName = null;
        String remainingDays = getRemainingDays();
        String buyUrl = null;
        String encodeFlag = "1";
        HashMap<String, String> extraIds = new HashMap<String, String>();
        productName = ByteCodec.encode(service.getString(R.string.summary_version).getBytes());
        extraIds.put("PRODUCTNAME", productName);
        extraIds.put("REMAININGDAYS", ByteCodec.encode(remainingDays.getBytes()));
        // One encoded URL is used for both BUYURL and RENEWURL.
        buyUrl = ByteCodec.encode(EnterAkRenewUrl.buildEnterAkRenewUrl(service.getApplicationContext(), email,
                            service.accountStore.getLocale(), service.accountStore.getAuthKey()).getBytes());
        extraIds.put("BUYURL", buyUrl);
        extraIds.put("RENEWURL", buyUrl);
        String requestJsonString = ProtocolJsonParser.buildGetPopupByEmailRequest(
                    ServiceConstants.urlParameterPid,
                    service.accountStore.getLocale(),
                    ServiceConstants.trackerId,
                    encodeFlag,
                    email,
                    service.accountStore.getUniqueId(),
                    service.accountStore.getLastPopupName(),
                    service.accountStore.getLastPopupDate(),
                    ServiceConstants.pmacCid,
                    extraIds
                );
        Log.d(TAG, "Get popup by email request is " + requestJsonString);
        return requestJsonString;
    }

    @Override
    protected String parseResponse(String response) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.GetPopupByEmailResponse responseJson = ProtocolJsonParser.parseGetPopupByEmailResponse(response);
        String errorCode = responseJson.responseCode;
        Log.d(TAG, responseJson.toString());
        if (errorCode.equals("0")) {
            // A success without needPopup or without content only removes the job; nothing is
            // broadcast.
            if (responseJson.needPopup && responseJson.popupContent != null) {
                Log.d(TAG, "Need to send popup to UI!");
                // Name and date are stored only when the name is non-empty; the date is in epoch
                // seconds, and both are sent back in the next request.
                if (responseJson.popupName != null && !responseJson.popupName.isEmpty()) {
                    service.accountStore.setLastPopupName(responseJson.popupName);
                    service.accountStore.setLastPopupDate(String.valueOf(System.currentTimeMillis()/1000L));
                }
                JobErrorInfo<Object> jobResult = new JobErrorInfo<Object>();
                jobResult.errorCode = responseJson.popupContent;
                this.notifySuccess(jobResult);
            }
        } else {
            Log.e(TAG, "Get popup by email error! " + errorCode);
            int errorCodeInt = Integer.parseInt(errorCode);
            switch(errorCodeInt) {
                default:
                    throw new ErrorCodeException(errorCodeInt);
            }
        }
        Log.d(TAG, "finished getPopupByEmail");
        service.jobManager.removeJob(jobId);
        return errorCode;
    }
}
