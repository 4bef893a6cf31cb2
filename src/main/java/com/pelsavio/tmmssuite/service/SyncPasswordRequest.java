/*
 * Fetches the account's hashed password from the service, stores it in preferences and notifies
 * success with the password as payload. When a static InfoSyncListener is registered, that
 * listener wraps the password and hashed account id. The result is broadcast as "sync_info",
 * limited to receivers holding the enterprise receiver permission. Reply code 95000507 returns
 * quietly; other non-zero codes are thrown.
 */
package com.pelsavio.tmmssuite.service;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import java.io.Serializable;

import org.json.JSONException;

public class SyncPasswordRequest extends AuthRetryJob {
	public static final String TAG = ServiceConstants.logTag(SyncPasswordRequest.class);

	public SyncPasswordRequest(boolean userRequested, String tag){
		super(userRequested,
				!userRequested,
				true,
				"com.pelsavio.tmmssuite.start.SyncPasswordRequest",
				"com.pelsavio.tmmssuite.SyncPasswordRequest.succ", 
				"com.pelsavio.tmmssuite.SyncPasswordRequest.erro",
				ServiceConstants.uniserviceUrl + "SyncPassword", tag);
	}

	@Override
	protected String buildRequestBody() throws JSONException, ErrorCodeException {
		String authKey = service.preferences.getAuthKey();
		String accountID = service.preferences.getHashedAccountId();
		// Both credentials must be non-empty; otherwise error 1010 is raised before any request is
		// sent.
		if(TextUtils.isEmpty(authKey) || TextUtils.isEmpty(accountID)) {
			Log.e(TAG, "No authKey or accountID to sync password!");
			throw new ErrorCodeException(1010);
		}
		String request = ProtocolJsonParser.buildSyncPasswordRequest(authKey,
				accountID, ServiceConstants.urlParameterPid);
		Log.d(TAG, "Sync password request is sending!");
		return request;
	}

	@Override
	protected String parseResponse(String json) throws JSONException, ErrorCodeException {
		ProtocolJsonParser.SyncPasswordResponse response = ProtocolJsonParser.parseSyncPasswordResponse(json);
		String responseCode = response.responseCode;
		Log.d(TAG, response.toString());
		if (responseCode.equals("0")) {
			Log.d(TAG, "update hashed password");
			service.preferences.setHashedPassword(response.password);
			JobErrorInfo errorInfo = new JobErrorInfo();
			errorInfo.errorCode = response.password;
			notifySuccess(errorInfo);
			
			// A null handler skips the cross-app broadcast but not the stored password or the
			// success notification.
			InfoSyncListener handler = NetworkCommunicationService.infoSyncHandler;				
			if (handler != null) {
				Log.d(TAG,"Will Sync Password between app");
				Serializable infoSyncFactory = 
						handler.infoSyncFactory(service.getPackageName(), response.password, null,service.preferences.getHashedAccountId());
				Intent intent = new Intent("com.pelsavio.tmms.syncInfo");
				intent.putExtra("sync_info", infoSyncFactory);
				// With a receiver permission set, only apps holding that permission receive the
				// intent.
				service.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
			}
			
			Log.d(TAG, "finished syncPassword");
			service.jobStore.removeJob(jobId);
		}else{
			Log.e(TAG, "Sync password error! " + responseCode + " " + response.responseError);
			int resultCode = Integer.parseInt(responseCode);
			switch (resultCode) {
				// 95000507 falls through to return the code without notifying or removing the job.
				case 95000507:
					break;
				default:
					throw new ErrorCodeException(resultCode);
			}
		}
		return responseCode;
	}
}
