/*
 * Base for HTTP POST jobs that renew the auth key when the server answers with the bare string
 * 95000507. isResponseAccepted then reads the stored account and password, runs a
 * GetAuthKeyRequest in place and returns false, so the response is not accepted. If the
 * credentials are missing or the renewal fails, it throws ErrorCodeException(95000505). Any other
 * response is accepted.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

public abstract class AuthRetryJob extends HTTPPostJob {
    public AuthRetryJob(boolean silentRequest, boolean isRetryAllowed, boolean isPersistent,
            String requestStartAction, String requestSuccessAction, String requestErrorAction,
            String url, String jobId
            ) {
        super(silentRequest, isRetryAllowed, isPersistent, requestStartAction, requestSuccessAction,
                requestErrorAction, url, jobId);

        // The inherited field now refers to the shared extended set itself rather than a copy, so
        // changing it through this job changes it for every user of ServiceConstants.
        ignoredErrorCodes = ServiceConstants.extendedTransientErrorCodes;
    }

    @Override
    protected boolean isResponseAccepted(String response) throws ErrorCodeException {
        if (response.equals("95000507")) {
            Log.d(TAG, "Try to get auth again " + jobId);
            final String password = service.accountStore.getEncryptPassword();
            final String email = service.accountStore.getOriginalAccount();
            // A null or empty value for either the password or the account fails the same way,
            // before any request is built.
            if(password == null || email == null || password.isEmpty() || email.isEmpty()) {
                Log.e(TAG, "No account and password to get auth!");
                throw new ErrorCodeException(95000505);
            } else {
                GetAuthKeyRequest authRequest =
                        new GetAuthKeyRequest(
                                false, email, password, false, NetworkJobManager.generateJobId());
                authRequest.errorAction = null;
                authRequest.attachService(service);
                NetworkCommunicationService.acquireWakeLock();
                authRequest.execute();
                // needsRecovery is read right after execute returns. When it is set, the job fails
                // with the same 95000505 code used for missing credentials.
                if (authRequest.needsRecovery) {
                    Log.e(TAG, "Exception happens during get new auth key!");
                    throw new ErrorCodeException(95000505);
                }
                Log.d(TAG, "Get new auth key, really retry! " + jobId);
            }

            // Returning false after a successful renewal marks this response as not accepted, as
            // the log line above says, so the job can be retried with the new key.
            return false;
        } else {

            return true;
        }
    }
}
