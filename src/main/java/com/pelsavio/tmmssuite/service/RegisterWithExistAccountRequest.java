/*
 * Registers this device against an existing account using the stored auth key and hashed account
 * ID, then records the license details the server returns. buildRequestBody refuses to send
 * without both credentials. On ReturnCode "0", parseResponse saves license info, the super key and
 * transferability. If the device is still unlicensed and registerWithAccount is true, it enqueues
 * a GetLicenseRequest job carrying this job's ID instead of finishing; otherwise it reports
 * success, marks the account logged in and removes the job.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;

import org.json.JSONException;

public class RegisterWithExistAccountRequest extends AuthRetryJob {
	public static final String TAG = ServiceConstants.logTag(RegisterWithExistAccountRequest.class);
	/**
	 * Decides whether an unlicensed success chains to GetLicenseRequest. The constructor taking an
	 * authkey and an account leaves it true.
	 */
	private boolean registerWithAccount = true;

	/**
	 * register also selects whether the GetAuthKeyRequest or the GetLicenseRequest success and
	 * error strings are passed to the superclass.
	 */
	public RegisterWithExistAccountRequest (boolean notifyAutoCaller, boolean register, String optionalJobData) {
		
		super(notifyAutoCaller, !notifyAutoCaller, true, 
				"com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest", 
				register ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.succ" :  "com.pelsavio.tmmssuite.GetLicenseRequest.succ", 
				register ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro" : "com.pelsavio.tmmssuite.GetLicenseRequest.erro", 
				ServiceConstants.uniserviceUrl + "RegisterWithExistAccount",
				optionalJobData);
		this.registerWithAccount = register;
	}

	public RegisterWithExistAccountRequest(boolean notifyAutoCaller,
			String p_authkey , String p_account ,String optionalJobData) {
		
		super(notifyAutoCaller, !notifyAutoCaller, true, 
				"com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest", 
				"com.pelsavio.tmmssuite.GetAuthKeyRequest.succ",
				"com.pelsavio.tmmssuite.GetAuthKeyRequest.erro",
				ServiceConstants.uniserviceUrl + "RegisterWithExistAccount",
				optionalJobData);
	}

	@Override
	protected String buildRequestBody() throws JSONException, ErrorCodeException  {
		String authKey = service.accountStore.getAuthKey();
		String hashedAccount = service.accountStore.getHashedAccountId();
		// An empty auth key or account ID fails with ErrorCodeException 1010 before any request
		// body is built.
		if (authKey.isEmpty() || hashedAccount.isEmpty()) {
			Log.e(TAG, "No authKey or accountID to register with account!");
			throw new ErrorCodeException(1010);
		}
		String body = ProtocolJsonParser.buildRegisterWithExistAccountRequest(authKey,
			hashedAccount, 
			ServiceConstants.urlParameterPid, 
			ServiceConstants.trackerId, 
			service.accountStore.getUniqueId(), 
			service.accountStore.getLocale(), 
			service.accountStore.getModel(), 
			VersionInfo.getVersion());
		Log.d(TAG, "Register With Exist Account request is sending!");
		return body;
	}

	@Override
	protected String parseResponse(String responseBody) throws JSONException, ErrorCodeException {
		com.pelsavio.tmmssuite.service.ProtocolJsonParser.RegisterWithExistAccountResponse resBody =
				ProtocolJsonParser.parseRegisterWithExistAccountResponse(responseBody);
		String responseCode = resBody.responseCode;

		Log.d(TAG,resBody.toString());

		if (responseCode.equals("0")) {
			NetworkJobManager.JobInfo jobInfo = new NetworkJobManager.JobInfo(resBody.licenseStatus,
					resBody.bizType, resBody.expireDate, resBody.autoRenew);
			service.accountStore.saveLicenseInfo(jobInfo);
			// superKey can be null because the parser reads it optionally; the stored super key is
			// then left unchanged.
			if(resBody.superKey != null)
			{
				service.accountStore.setSuperKey(resBody.superKey);
			}
			else
			{
				Log.e(TAG, "The superkey is null when registerWithExistAccount");
			}
			service.accountStore.setTransferable(resBody.isTransferable);

			// auto caller to get license if no license
			if (!service.accountStore.isLicensed() && registerWithAccount) {
				// This job is neither notified nor removed here. The enqueued GetLicenseRequest
				// receives retryAllowed, true and this.jobId as its arguments.
				service.enqueueJob("com.pelsavio.tmmssuite.start.GetLicenseRequest", 
						new Object[]{retryAllowed,true,this.jobId});
			} else {
				// success
				JobErrorInfo<NetworkJobManager.JobInfo> jr = new JobErrorInfo<NetworkJobManager.JobInfo>();
				jr.errorCode = jobInfo;
				notifySuccess(jr);
				Log.d(TAG,"finished login");
				// status 95000515 leaves the account not activated
				if(!String.valueOf(95000515).equals(jobInfo.jobName))
				{
					service.accountStore.setAccountActivated(true);
				}
				service.accountStore.setLoggedIn(true);
				service.jobManager.removeJob(this.jobId);
			}

		} else {
			Log.e(TAG, "Register With Exist Account error! " + responseCode + " " + resBody.responseError);
			int code = Integer.parseInt(responseCode);
			// Code 95000507 returns the code without throwing, notifying or removing the job;
			// every other non-zero code throws ErrorCodeException.
			switch (code) {
			// this return code is not treated as an error
			case 95000507:
				break;
			default:
				throw new ErrorCodeException(code);
			}
		}
		return responseCode;
	}
}
