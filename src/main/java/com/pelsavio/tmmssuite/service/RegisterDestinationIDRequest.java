/*
 * Sends a push destination ID to the server as a posted job and, on a "200" reply, stores it as
 * the registration ID. buildRequestBody combines the stored unique ID, the fixed PID and the
 * constructor's ID through ProtocolJsonParser. parseResponse then reads the reply, stores the ID,
 * reports success and removes the job from the job manager; any other code becomes an
 * ErrorCodeException.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import org.json.JSONException;

public class RegisterDestinationIDRequest extends HTTPPostJob {
	public static final String TAG = ServiceConstants.logTag(RegisterDestinationIDRequest.class);

	private String destinationId = null;
	
	public RegisterDestinationIDRequest (boolean notifyAutomatic, String id, String optionalJobData) {

		super(notifyAutomatic, !notifyAutomatic, true,
				"com.pelsavio.tmmssuite.start.RegisterDestinationIDRequest", 
				"com.pelsavio.tmmssuite.registerToC2DM.succ", 
				"com.pelsavio.tmmssuite.registerToC2DM.erro", 
				ServiceConstants.tmpnUrl + "RegisterDestinationID", 
				optionalJobData);
		this.destinationId = id;
	}
	
	@Override
	protected String buildRequestBody() throws JSONException {
		String body = ProtocolJsonParser.buildRegisterDestinationIDRequest(
				service.accountStore.getUniqueId(),
				ServiceConstants.urlParameterPid,
				destinationId);
		Log.d(TAG,"Register DestinationID request is " + body);
		return body;
	}

	@Override
	protected String parseResponse(String responseBody) throws JSONException,
			ErrorCodeException {
		
		ProtocolJsonParser.RegisterDestinationIDResponse resBody =
				ProtocolJsonParser.parseRegisterDestinationIDResponse(responseBody);

		String responseCode = resBody.responseCode;
		Log.d(TAG,resBody.toString());

		// The parser does not judge success, so the check is made here. Only "200" passes, and a
		// non-numeric code would make Integer.parseInt throw NumberFormatException instead.
		if (!responseCode.equals("200")) {
			Log.e(TAG, "Register DestinationID error! " + responseCode + " " + resBody.responseError);
			int code = Integer.parseInt(responseCode);
			throw new ErrorCodeException(code);
		}

		// success
		service.accountStore.setRegistrationId(destinationId);
		// The success payload carries the destination ID in the errorCode field of JobErrorInfo.
		JobErrorInfo<String> jr = new JobErrorInfo<String>();
		jr.errorCode = destinationId;
		notifySuccess(jr);
		Log.d(TAG,"finished and store registerDestinationID");		
		service.jobManager.removeJob(this.jobId);
		return responseCode;
	}
}
