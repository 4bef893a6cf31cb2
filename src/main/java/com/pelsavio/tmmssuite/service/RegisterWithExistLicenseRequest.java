/*
 * Registers the device against an existing license. The job builds a request from the stored auth
 * key, hashed account id and serial. On a "0" reply it copies the returned license,
 * transferability, super key and available-license counts into preferences, then notifies success
 * and drops itself from the job store. Building fails with error 1010 when a credential is empty
 * or when the job manager reports neither license nor trial. Reply code 95000507 returns quietly
 * and keeps the job; any other non-zero code is thrown as an ErrorCodeException.
 */
package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;

import org.json.JSONException;

public class RegisterWithExistLicenseRequest extends AuthRetryJob {
	public static final String TAG = ServiceConstants.logTag(RegisterWithExistLicenseRequest.class);
	
	public RegisterWithExistLicenseRequest(boolean userRequested, 
											boolean allowRetry, 
											String tag){
		// allowRetry only picks the success and error names: the GetAuthKeyRequest pair when true,
		// the GetLicenseRequest pair when false. The second flag is always the inverse of
		// userRequested.
		super(userRequested, 
				!userRequested,
				true,
				"com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest",
				allowRetry ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.succ" : "com.pelsavio.tmmssuite.GetLicenseRequest.succ", 
				allowRetry ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro" : "com.pelsavio.tmmssuite.GetLicenseRequest.erro",
				ServiceConstants.uniserviceUrl + "RegisterWithExistLicense",
				tag);
	}

	@Override
	protected String buildRequestBody() throws JSONException, ErrorCodeException {
		String authKey = service.preferences.getAuthKey();
		String accountID = service.preferences.getHashedAccountId();
		String serial = service.preferences.getSerial();
		if(TextUtils.isEmpty(authKey) || TextUtils.isEmpty(accountID) || TextUtils.isEmpty(serial)) {
			Log.e(TAG, "No authKey or accountID or serial to register with license!");
			throw new ErrorCodeException(1010);
		}
		// This is checked after the credential test, so a missing credential is reported first;
		// both paths raise the same code 1010.
		if (!NetworkJobManager.getInstance(service).hasLicenseOrTrial()){
			Log.e(TAG, "non trial or expired user to use this API!");
			throw new ErrorCodeException(1010);
		}
		String request = ProtocolJsonParser.buildRegisterWithExistLicenseRequest(service.preferences.getAuthKey(), service.preferences.getHashedAccountId(), 
				ServiceConstants.urlParameterPid, ServiceConstants.trackerId, service.preferences.getUniqueId(),
				service.preferences.getLocale(), service.preferences.getModel(), 
				VersionInfo.getVersion(), serial);
		Log.d(TAG, "Register With Exist License request is built");
		return request;
	}

	@Override
	protected String parseResponse(String json) throws JSONException, ErrorCodeException {
		ProtocolJsonParser.RegisterWithExistLicenseResponse response = ProtocolJsonParser.parseRegisterWithExistLicenseResponse(json);
		String responseCode = response.responseCode;
		Log.d(TAG, response.toString());
		if (responseCode.equals("0")) {
			JobErrorInfo errorInfo = new JobErrorInfo();
			NetworkJobManager.JobInfo info = new NetworkJobManager.JobInfo(
					response.licenseStatus, response.bizType, response.expireDate, response.autoRenew);
			service.preferences.saveLicenseInfo(info);
			service.preferences.setTransferable(response.isTransferable);
			service.preferences.setSuperKey(response.superKey);
			service.preferences.setAvailableLicenses(response.availableTmmsLicense, response.availableTiLicense);
			// The success payload carries the JobInfo itself rather than a numeric code.
			errorInfo.errorCode = info;
			notifySuccess(errorInfo);
			Log.d(TAG, "finished register with license");
			
			// String.valueOf(95000515) is "95000515". A JobInfo whose jobName equals it still gets
			// licenseAcquired set, but licensed is left untouched.
			if(!String.valueOf(95000515).equals(info.jobName)) {
				service.preferences.setLicensed(true); //set licensed
			}
			service.preferences.setLicenseAcquired(true); //license acquired
			service.jobStore.removeJob(jobId);
		}else{
			Log.e(TAG, "Register With Exist license error! " + responseCode + " " + response.responseError);
			// A non-numeric code makes parseInt throw NumberFormatException instead of an
			// ErrorCodeException.
			int resultCode = Integer.parseInt(responseCode);
			switch (resultCode) {
				// 95000507 falls through to return the code without notifying, saving anything or
				// removing the job.
				case 95000507:
					break;
				default:
					throw new ErrorCodeException(resultCode);
			}
		}
		return responseCode;
	}
}
