package com.pelsavio.tmmssuite.service;

import android.util.Log;

import org.json.JSONException;

/**
 * Signs in to the licence server with the account's email and password and stores the auth key
 * and account id it returns. In the login flow a licence request follows under the same job id;
 * otherwise (a re-authentication) the job ends here.
 */
public class GetAuthKeyRequest extends HTTPPostJob {
    public static final String TAG = ServiceConstants.logTag(GetAuthKeyRequest.class);

    private final String account;
    private final String password;
    private final boolean isLogin;

    public GetAuthKeyRequest(boolean isSilent, String account, String password, boolean isLogin, String jobId) {
        super(isSilent, !isSilent, true,
                "com.pelsavio.tmmssuite.start.GetAuthKeyRequest",
                "com.pelsavio.tmmssuite.GetAuthKeyRequest.succ",
                "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro",
                ServiceConstants.uniserviceUrl + "GetAuthKey", jobId);
        this.account = account;
        this.password = password;
        this.isLogin = isLogin;
    }

    @Override
    protected String buildRequestBody() throws JSONException, ErrorCodeException {
        if (account == null || password == null || account.isEmpty() || password.isEmpty()) {
            Log.e(TAG, "No account or password to get auth key!");
            throw new ErrorCodeException(1010);
        }
        return ProtocolJsonParser.buildGetAuthKeyRequest(account, password);
    }

    @Override
    protected String parseResponse(String response) throws JSONException, ErrorCodeException {
        ProtocolJsonParser.GetAuthKeyResponse result = ProtocolJsonParser.parseGetAuthKeyResponse(response);
        Log.d(TAG, result.toString());
        if (!result.responseCode.equals("0")) {
            Log.e(TAG, "Get auth key error! " + result.responseCode + " " + result.responseError);
            throw new ErrorCodeException(Integer.parseInt(result.responseCode));
        }
        service.accountStore.setAuthKey(result.authKey);
        service.accountStore.setHashedAccountId(result.accountId);
        service.accountStore.setOriginalAccount(account);
        service.accountStore.setEncryptPassword(password);
        service.accountStore.setAuthKeyValid(true);
        if (isLogin) {
            // The licence request reports the outcome of the whole login under this job id.
            service.enqueueJob("com.pelsavio.tmmssuite.start.GetLicenseRequest",
                    new Object[]{retryAllowed, true, jobId});
        } else {
            JobErrorInfo<Object> info = new JobErrorInfo<Object>();
            info.errorCode = result.accountId;
            notifySuccess(info);
            service.jobStore.removeJob(jobId);
        }
        return result.responseCode;
    }
}
