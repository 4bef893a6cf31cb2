package com.pelsavio.tmmssuite.service;

import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;

import org.json.JSONException;

/**
 * License check job that stores the returned license details and chooses which follow-up register
 * request runs when used for login.
 */
public class GetLicenseRequest extends AuthRetryJob{
	public static final String TAG = ServiceConstants.logTag(GetLicenseRequest.class);

	private boolean isLogin = false;

	/**
	 * Request to check the new license status. The POST URL is
	 * uniserviceUrl + "GetLicense" in UniService json paradigm.
	 *
	 * @param isSilent
	 *            Is this request a silent (background) request or not
	 * @param jobId
	 *            Current thread ID
	 */
	public GetLicenseRequest(boolean isSilent, String jobId) {
		// A silent request never allows retry, since the retry flag is always the inverse of
		// isSilent.
		super(
				isSilent,
				!isSilent,
				true,
				"com.pelsavio.tmmssuite.start.GetLicenseRequest",
				"com.pelsavio.tmmssuite.GetLicenseRequest.succ",
				"com.pelsavio.tmmssuite.GetLicenseRequest.erro",
				ServiceConstants.uniserviceUrl + "GetLicense", jobId);
		isLogin = false;
	}

	/**
	 * Request to check the license. The POST URL is uniserviceUrl +
	 * "GetLicense" in UniService json paradigm.
	 *
	 * @param isSilent
	 *            Is this request a silent (background) request or not
	 * @param isDispatchCompleteMessage
	 *            Should this request broadcast the GetAuthKey messages
	 *            instead of the GetLicense ones. Used in login scenario
	 * @param jobId
	 *            Current thread ID
	 */
	public GetLicenseRequest(boolean isSilent, boolean isDispatchCompleteMessage, String jobId) {
		// In login mode the job broadcasts the GetAuthKey success and error actions, so listeners
		// waiting on the login flow get the result.
		super(
				isSilent,
				!isSilent,
				true,
				"com.pelsavio.tmmssuite.start.GetLicenseRequest",
				(isDispatchCompleteMessage) ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.succ" : "com.pelsavio.tmmssuite.GetLicenseRequest.succ",
				(isDispatchCompleteMessage) ? "com.pelsavio.tmmssuite.GetAuthKeyRequest.erro" : "com.pelsavio.tmmssuite.GetLicenseRequest.erro",
				ServiceConstants.uniserviceUrl+ "GetLicense", jobId);
		isLogin = isDispatchCompleteMessage;
	}

	@Override
	protected String buildRequestBody() throws JSONException,
	ErrorCodeException {
		String authKey = service.accountStore.getAuthKey();
		String accountID = service.accountStore.getHashedAccountId();
		// Throws NullPointerException if the store returns null; only empty strings turn into
		// error 1010.
		if (authKey.isEmpty() || accountID.isEmpty()) {
			Log.e(TAG, "No authKey or accountID to check license!");
			// Error 1010 is thrown before any network call, so a job without credentials never
			// reaches the server.
			throw new ErrorCodeException(1010);
		}
		String requestJsonString = ProtocolJsonParser.buildGetLicenseRequest(
				authKey,
				accountID, 
				ServiceConstants.urlParameterPid, 
				ServiceConstants.trackerId, 
				service.accountStore.getUniqueId(), 
				service.accountStore.getLocale(), 
				service.accountStore.getModel(), 
				VersionInfo.getVersion()
				);
		Log.d(TAG, "Get license request is send!");
		return requestJsonString;
	}

	@Override
	protected String parseResponse(String response) throws JSONException,
	ErrorCodeException {
		ProtocolJsonParser.GetLicenseResponse responseJson = ProtocolJsonParser
				.parseGetLicenseResponse(response);
		String errorCode = responseJson.responseCode;
		Log.d(TAG, responseJson.toString());
		// Only the string "0" counts as success; every other code goes to the error branch.
		if (errorCode.equals("0")) {
			NetworkJobManager.JobInfo jobInfo = new NetworkJobManager.JobInfo(
					responseJson.licenseStatus,
					responseJson.bizType,
					responseJson.expireDate, responseJson.autoRenew);
			// store in service
			service.accountStore
			.saveLicenseInfo(jobInfo);

			JobErrorInfo<Object> jobResult = new JobErrorInfo<Object>();
			// The success payload is the JobInfo itself, carried in the errorCode field.
			jobResult.errorCode = jobInfo;
			service.accountStore.setTransferable(responseJson.isTransferable);
			//set end of service and end of life to false
			service.accountStore.setEolKey(false);
			service.accountStore.setEosKey(false);
			// Compares jobInfo.jobName with the code 95000515 written as a string.
			boolean bUpgradeMessage = String.valueOf(95000515).equals(jobInfo.jobName);
			//update available licenses
			service.accountStore.setAvailableLicenses(responseJson.availableTmmsLicense,responseJson.availableTiLicense);
			//update account info
			service.accountStore.setOriginalAccount(responseJson.account);
			service.accountStore.setLatestAk(responseJson.latestAk);

			NetworkJobManager jobManager = NetworkJobManager.getInstance(service);

			if(!isLogin) {
				// License sync is skipped only when all three hold: the upgrade code, a license or
				// trial, and a non-empty latest AK; otherwise a sync is queued.
				if(!(bUpgradeMessage && jobManager.hasLicenseOrTrial() && service.accountStore.getLatestAk().length()!=0)) {
					service.accountStore.setLicenseSyncPending(true);
				}
				notifySuccess(jobResult);
				service.jobManager.removeJob(jobId);
			} else { //isLogin
				Log.d(TAG, "job " + jobId + " for login " + isLogin);
				// While a register is pending, this job neither notifies nor removes itself and
				// hands off to a register request that reuses the same jobId.
				if (service.accountStore.isRegisterPending()) {
					//Register with Exist Account or Register with Exist License
					if(!TextUtils.isEmpty(service.accountStore.getLatestAk()) && jobManager.hasLicenseOrTrial()) {
						service.enqueueJob(
								"com.pelsavio.tmmssuite.start.RegisterWithExistLicenseRequest",
								new Object[] {
										retryAllowed,
										true, //isLogin
										jobId });
					} else {
						//Register with Exist Account
						service.enqueueJob("com.pelsavio.tmmssuite.start.RegisterWithExistAccountRequest",
								new Object[]{
								retryAllowed,
								service.accountStore.getAuthKey(),
								service.accountStore.getHashedAccountId(), jobId
						});
					}

					// Always set after either register dispatch in this branch.
					service.accountStore.setLicenseSyncPending(true);
				} else {
					//Flag the job info when a latest AK exists and a license or trial is present
					if(!TextUtils.isEmpty(service.accountStore.getLatestAk()) && jobManager.hasLicenseOrTrial()) {
						jobInfo.retryFlag = true;
					}

					if(bUpgradeMessage && !TextUtils.isEmpty(service.accountStore.getLatestAk())) {
						service.accountStore.setLicenseSyncPending(false);
					} else {
						service.accountStore.setLicenseSyncPending(true);
					}

					//Set AuthKeyValid
					service.accountStore.setAuthKeyValid(true);

					notifySuccess(jobResult);
					service.jobManager.removeJob(jobId);
				}
			}
			Log.d(TAG, "finished getlicense");

		} else {
			Log.e(TAG, "Get license error! " + errorCode + " " + responseJson.responseError);
			// A non-numeric response code throws NumberFormatException, which the post job handles
			// as an unknown error (1008).
			int errorCodeInteger = Integer.parseInt(errorCode);
			switch(errorCodeInteger) {
				// 95000507 is swallowed and returned, so the caller's isResponseAccepted decides
				// whether to rebuild and send again.
				case 95000507:
					break;
				default:
					throw new ErrorCodeException(errorCodeInteger);
			}
		}
		return errorCode;
	}
}
