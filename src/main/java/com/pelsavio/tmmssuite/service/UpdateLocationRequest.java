/*
 * Posts one location fix to the tmms UpdateLocation endpoint as an HTTPPostJob, sending the
 * coordinate, accuracy, provider and timestamp strings unchanged with the device's unique id.
 * Success is reply code "200", which removes the job without any notification. Every other code is
 * thrown as an ErrorCodeException.
 */
package com.pelsavio.tmmssuite.service;

import android.util.Log;

import org.json.JSONException;

public class UpdateLocationRequest extends HTTPPostJob {
	public static final String TAG = ServiceConstants.logTag(UpdateLocationRequest.class);
	
	/**
	 * Kept as strings and forwarded exactly as given; none is parsed or validated here.
	 */
	private String latitude = null;
	private String longitude = null;
	private String altitude = null;
	private String accuracy = null;
	private String provider = null;
	private String timestamp = null;

	public UpdateLocationRequest(boolean userRequested,String latitude,String longitude,String altitude,String accuracy,String provider,String timestamp,String tag){
		super(userRequested, 
				!userRequested,
				true,
				"com.pelsavio.tmmssuite.start." + "UpdateLocationRequest",
				"com.pelsavio.tmmssuite." + "UpdateLocationRequest" + ".succ", 
				"com.pelsavio.tmmssuite." + "UpdateLocationRequest" + ".erro", 
				ServiceConstants.tmmsUrl + "UpdateLocation", tag);
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.accuracy = accuracy;
		this.provider = provider;
		this.timestamp = timestamp;
	}

	@Override
	protected String buildRequestBody() throws JSONException {
		String request = ProtocolJsonParser.buildUpdateLocationRequest(service.preferences.getUniqueId(), 
				ServiceConstants.urlParameterPid, latitude, 
				longitude, altitude, accuracy, provider, timestamp);
		Log.d(TAG, "Update location request is " + request);
		return request;
	}

	@Override
	protected String parseResponse(String json) throws JSONException,ErrorCodeException {
		ProtocolJsonParser.UpdateLocationResponse response = ProtocolJsonParser.parseUpdateLocationResponse(json);
		String responseCode = response.responseCode;
		Log.d(TAG, response.toString());
		// Unlike the uniservice requests, success is "200" and no code returns quietly.
		if (responseCode.equals("200")) {
			Log.d(TAG, "finished UpdateLocation");
			service.jobStore.removeJob(jobId);
		}else{
			Log.e(TAG, "Update Location error! " + responseCode + " " + response.responseError);
			// A non-numeric code makes parseInt throw NumberFormatException before the
			// ErrorCodeException is built.
			int resultCode = Integer.parseInt(responseCode);
			throw new ErrorCodeException(resultCode);
		}
		return responseCode;
	}
}
