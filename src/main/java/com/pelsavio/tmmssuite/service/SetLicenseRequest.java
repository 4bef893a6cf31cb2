/*
 * Sends a license code with its subscription id and type, plus the stored auth key and hashed
 * account id. On a "0" reply it saves the returned license info, clears the license-check and
 * license-query done flags, records transferability, and notifies success tagged with this job's
 * id before removing the job. Code 95000507 returns without notifying or removing the job; other
 * codes are thrown. An unrecoverable error is reported with the same job tag and also removes the
 * job.
 */
package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;

import org.json.JSONException;

public class SetLicenseRequest extends AuthRetryJob {
	public static final String TAG = ServiceConstants.logTag(SetLicenseRequest.class);
	
	private String licenseCode = null;
	 private int subscriptionType;
	 private String subscriptionId;
	
	public SetLicenseRequest(boolean userRequested, String subscriptionId, String licenseCode,
							int subscriptionType, String tag){
		super(userRequested, 
				!userRequested,
				true,
				"com.pelsavio.tmmssuite.start.SetLicenseRequest",
				"com.pelsavio.tmmssuite.SetLicenseRequest.succ", 
				"com.pelsavio.tmmssuite.SetLicenseRequest.erro",
				ServiceConstants.uniserviceUrl + "SetLicense", 
				tag);
		this.licenseCode = licenseCode;
		this.subscriptionType = subscriptionType;
		this.subscriptionId = subscriptionId;
	}

	@Override
	protected String buildRequestBody() throws JSONException, ErrorCodeException {
		String authKey = service.preferences.getAuthKey();
		String accountID = service.preferences.getHashedAccountId();
		// Only subscriptionId is tested for emptiness; subscriptionType and licenseCode are sent
		// as given.
		if(TextUtils.isEmpty(authKey) || TextUtils.isEmpty(accountID) || TextUtils.isEmpty(subscriptionId)) {
			Log.e(TAG, "No authKey or accountID or sub equeals -1 to set license!");
			throw new ErrorCodeException(1010);
		}
		String request = ProtocolJsonParser.buildSetLicenseRequest(authKey,
				accountID, ServiceConstants.urlParameterPid, ServiceConstants.trackerId,
				String.valueOf(subscriptionId), service.preferences.getUniqueId(), 
				VersionInfo.getVersion(), this.licenseCode, String.valueOf(subscriptionType));
		Log.d(TAG, "Set license request is built");
		Log.d(TAG, "Set license request is send!");
		return request;
	}

	@Override
	protected String parseResponse(String json) throws JSONException, ErrorCodeException {
		ProtocolJsonParser.SetLicenseResponse response = ProtocolJsonParser.parseSetLicenseResponse(json);
		String responseCode = response.responseCode;
		Log.d(TAG, response.toString());
		if (responseCode.equals("0")) {
			JobErrorInfo errorInfo = new JobErrorInfo();
			NetworkJobManager.JobInfo info = new NetworkJobManager.JobInfo(
					response.licenseStatus, response.bizType, response.expireDate, response.autoRenew);
			service.preferences.saveLicenseInfo(info);
			errorInfo.errorCode = info;
			// Both the success and the error notification carry this job's id in jobTag.
			errorInfo.jobTag = this.jobId;
			service.preferences.setLicenseCheckDone(false);
			service.preferences.setLicenseQueryDone(false);
			service.preferences.setTransferable(response.isTransferable);
			notifySuccess(errorInfo);
			Log.d(TAG, "finished setlicense");
			service.jobStore.removeJob(jobId);
		}else{
			Log.e(TAG, "Set license error! " + responseCode + " " + response.responseError);
			int resultCode = Integer.parseInt(responseCode);
			switch (resultCode) {
				case 95000507:
					break;
				default:
					throw new ErrorCodeException(resultCode);
			}
		}
		return responseCode;
	}
	
	@Override
	protected void handleUnrecoverableError(int errorCode){
		Log.w(TAG, "handling unrecoverable error for job " + this.jobId);
		JobErrorInfo errorInfo = new JobErrorInfo();
		errorInfo.errorCode = errorCode;
		errorInfo.jobTag = this.jobId;
		notifyError(errorInfo);
		service.jobStore.removeJob(jobId);
	}
}
