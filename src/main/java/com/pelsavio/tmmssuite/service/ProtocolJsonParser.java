/*
 * Builds the JSON request bodies and parses the JSON replies for account, license,
 * push-registration, location and remote-command service calls. Most calls pair a static build
 * method, which puts its arguments into a body object under one root key named after the request
 * and returns the serialized string, with a static parse method that reads the root object named
 * after the response and copies its ReturnCode. On the success code, the parse method reads the
 * nested Response object into a holder class with public fields; on other codes, most parsers
 * store the Response value as responseError. Nothing is shared between calls, and
 * getOptionalString turns absent fields into null instead of an exception.
 */
package com.pelsavio.tmmssuite.service;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProtocolJsonParser {
	public static final String TAG = ServiceConstants.logTag(ProtocolJsonParser.class);

	/**
	 * Holds the result of parseGetAuthKeyResponse: authKey and accountId are set only when
	 * ReturnCode is "0", and responseError only otherwise.
	 */
	public static class GetAuthKeyResponse {
		public String responseCode = null;
		public String authKey = null;
		public String accountId = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "GetAuthKeyResponse [responseCode=" + responseCode
					+ ", hashedAccount=" + accountId + ", responseError="
					+ responseError + "]";
		}
	}

	/**
	 * Expects a body shaped like {"GetAuthKeyResponse":{"ReturnCode":..,"Response":..}}. A
	 * malformed body, a missing root or ReturnCode, or a missing field on the path taken throws
	 * JSONException rather than returning a partial object.
	 */
	public static GetAuthKeyResponse parseGetAuthKeyResponse(String stringBody)
			throws JSONException {

		GetAuthKeyResponse getAuthKeyResponse = new GetAuthKeyResponse();

		JSONObject getAuthKeyJsonObj = (new JSONObject(stringBody))
				.getJSONObject("GetAuthKeyResponse");

		getAuthKeyResponse.responseCode = getAuthKeyJsonObj
				.getString("ReturnCode");
		// ReturnCode "0" means success, and Response is then an object holding AuthKey and
		// AccountID. For any other code, Response is read as a plain string, and its absence
		// throws.
		if (getAuthKeyResponse.responseCode.equals("0")) {
			JSONObject responseObj = getAuthKeyJsonObj.getJSONObject("Response");
			getAuthKeyResponse.authKey = responseObj.getString("AuthKey");
			getAuthKeyResponse.accountId = responseObj.getString("AccountID");
		} else {
			getAuthKeyResponse.responseError = getAuthKeyJsonObj
					.getString("Response");
		}
		return getAuthKeyResponse;
	}

	/**
	 * Produces {"GetAuthKeyRequest":{"Account":..,"Password":..}}. With org.json, a null argument
	 * removes that key instead of writing a null value, and the same holds in every build method
	 * here.
	 */
	public static String buildGetAuthKeyRequest(String account, String password)
			throws JSONException {

		JSONObject getAuthKeyRequestObj = new JSONObject();
		JSONObject bodyObj = new JSONObject();
		bodyObj.put("Account", account);
		bodyObj.put("Password", password);
		getAuthKeyRequestObj.put("GetAuthKeyRequest", bodyObj);
		return getAuthKeyRequestObj.toString();
	}

	/**
	 * Holds the result of parseRegisterWithExistAccountResponse. The license fields are filled
	 * only on ReturnCode "0", superKey can stay null even then, and isTransferable stays false on
	 * failure.
	 */
	public static class RegisterWithExistAccountResponse {
		public String responseCode = null;
		public String licenseStatus = null;
		public String bizType = null;
		public String expireDate = null;
		public String autoRenew = null;
		public String superKey = null;
		public boolean isTransferable = false;
		public String responseError = null;

		@Override
		public String toString() {
			return "RegisterWithExistAccountResponse [responseCode="
					+ responseCode + ", licenseStatus=" + licenseStatus
					+ ", bizType=" + bizType + ", expireDate=" + expireDate
					+ ", autoRenew=" + autoRenew + ", superkey=" + superKey
					+ ", isTransferable=" + isTransferable
					+ ", responseError=" + responseError + "]";
		}
	}

	public static RegisterWithExistAccountResponse parseRegisterWithExistAccountResponse(
			String resBody) throws JSONException {

		RegisterWithExistAccountResponse result = new RegisterWithExistAccountResponse();

		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("RegisterWithExistAccountResponse");
		result.responseCode = jobj.getString("ReturnCode");
		if (result.responseCode.equals("0")) {
			// jobj is reassigned to the nested Response object only in this branch, so the error
			// branch still reads Response from the outer object as a string.
			jobj = jobj.getJSONObject("Response");
			result.licenseStatus = jobj.getString("LicenseStatus");
			result.bizType = jobj.getString("BizType");
			result.expireDate = jobj.getString("ExpireDate");
			result.autoRenew = jobj.getString("AutoRenew");
			// SuperKey is optional here, unlike in parseRegisterWithExistLicenseResponse, where
			// its absence throws.
			result.superKey = getOptionalString(jobj, "SuperKey");
			// Only the exact string "Y" gives true; "y", "N" or any other value gives false, while
			// a missing key throws.
			result.isTransferable = jobj.getString("IsTransferable").equals(
					"Y");
		} else {
			result.responseError = jobj.getString("Response");
		}
		return result;
	}

	/**
	 * Puts the eight arguments under RegisterWithExistAccountRequest; the account argument is
	 * written under the key AccountID.
	 */
	public static String buildRegisterWithExistAccountRequest(String authKey,
			String account, String pid, String vid, String uniqueId,
			String locale, String model, String appVer) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("AccountID", account);
		bodyObj.put("PID", pid);
		bodyObj.put("VID", vid);
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("Locale", locale);
		bodyObj.put("Model", model);
		bodyObj.put("APPVER", appVer);

		JSONObject requestObj = new JSONObject();
		requestObj.put("RegisterWithExistAccountRequest", bodyObj);
		return requestObj.toString();
	}

	/**
	 * Unlike the other response holders, it has no responseError field, so a non-zero ReturnCode
	 * leaves every field except responseCode at its default.
	 */
	public static class GetPopupByEmailResponse {
		public String responseCode = null;
		public boolean needPopup = false;
		public String popupName = null;
		public String popupContent = null;

		@Override
		public String toString() {
			return "GetPopupByEmailResponse [responseCode=" + responseCode	+ ", needPopup=" + needPopup 
					+ ", popupName=" + popupName + ", popupContent=" + popupContent + "]";
		}
	}

	public static GetPopupByEmailResponse parseGetPopupByEmailResponse(
			String resBody) throws JSONException {
		GetPopupByEmailResponse result = new GetPopupByEmailResponse();
	
		JSONObject jobj = (new JSONObject(resBody))
			.getJSONObject("GetPopupByEmailResponse");
		result.responseCode = jobj.getString("ReturnCode");
		// On failure nothing beyond ReturnCode is read, so needPopup stays false. Callers must
		// test responseCode to tell a refusal apart from "no popup needed".
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.needPopup = jobj.getString("NeedPopup").equals("Y");
			// PopupName and PopupContent may be absent even on success; they then stay null while
			// needPopup can still be true.
			result.popupName= getOptionalString(jobj, "PopupName");
			result.popupContent = getOptionalString(jobj, "PopupContent");
		}
		
		return result;
	}
	
	/**
	 * The s_ssl string is sent as IsSSL and campaignId as CID, both unchanged.
	 */
	public static String buildGetPopupByEmailRequest(String pid, String locale,
			String vid, String s_ssl, String email, String uniqueId,
			String lastPopupName, String lastPopupDate, String campaignId,
			HashMap<String, String> tokens) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("PID", pid);
		bodyObj.put("Locale", locale);
		bodyObj.put("VID", vid);
		bodyObj.put("IsSSL", s_ssl);
		bodyObj.put("Email", email);
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("LastPopupName", lastPopupName);
		bodyObj.put("LastPopupDate", lastPopupDate);
		bodyObj.put("CID", campaignId);

		// Each map entry becomes a {"key":..,"value":..} object in the TokenValueForReplacement
		// array. For example, {"name":"A"} yields [{"key":"name","value":"A"}]. An empty map
		// yields an empty array, and a null map makes the loop throw NullPointerException.
		JSONArray tokenList = new JSONArray();
		for (Map.Entry<String, String> entry : tokens.entrySet()) {
			JSONObject token = new JSONObject();
			token.put("key", entry.getKey());
			token.put("value", entry.getValue());
			tokenList.put(token);
		}
		bodyObj.put("TokenValueForReplacement", tokenList);

		JSONObject rootObj = new JSONObject();
		rootObj.put("GetPopupByEmailRequest", bodyObj);
		return rootObj.toString();
	}

	/**
	 * Besides the license fields shared with the registration replies, it carries
	 * availableTmmsLicense, availableTiLicense, account and latestAk, which are read optionally
	 * and stay null when absent, even on success.
	 */
	public static class GetLicenseResponse {
		public String responseCode = null;
		public String licenseStatus = null;
		public String bizType = null;
		public String expireDate = null;
		public String autoRenew = null;
		public String responseError = null;
		public boolean isTransferable = false;
		public String availableTmmsLicense = null;
		public String availableTiLicense = null;
		public String account = null;
		public String latestAk = null;

		@Override
		public String toString() {
			return "GetLicenseResponse [responseCode=" + responseCode
					+ ", licenseStatus=" + licenseStatus + ", bizType="
					+ bizType + ", expireDate=" + expireDate + ", autoRenew="
					+ autoRenew + ", responseError=" + responseError
					+ ", isTransferable=" + isTransferable
					+ ", availableTMMSLicense=" + availableTmmsLicense
					+ ", availableTiLicense=" + availableTiLicense
					+ ", account=" + account + ", latestAK=" + latestAk + "]";
		}
	}

	public static GetLicenseResponse parseGetLicenseResponse(String resBody)
			throws JSONException {

		GetLicenseResponse result = new GetLicenseResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("GetLicenseResponse");
		result.responseCode = jobj.getString("ReturnCode");
		// Only "0" counts as success. Failures need a Response string, otherwise the parse throws
		// JSONException.
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.licenseStatus = jobj.getString("LicenseStatus");
			result.bizType = jobj.getString("BizType");
			result.expireDate = jobj.getString("ExpireDate");
			result.autoRenew = jobj.getString("AutoRenew");
			result.isTransferable = jobj.getString("IsTransferable").equals(
					"Y");
			result.availableTmmsLicense = getOptionalString(jobj, "AvailableTMMSLicense");
			result.availableTiLicense = getOptionalString(jobj, "AvailableTiLicense");
			result.account = getOptionalString(jobj, "Account");
			result.latestAk = getOptionalString(jobj, "LatestAK");
		} else {
			result.responseError = jobj.getString("Response");
		}
		return result;
	}

	/**
	 * Sends the same eight fields as buildRegisterWithExistAccountRequest, but under the root key
	 * GetLicenseRequest.
	 */
	public static String buildGetLicenseRequest(String authKey,
			String accountId, String pid, String vid, String uniqueId,
			String locale, String model, String appVer) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("AccountID", accountId);
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("PID", pid);
		bodyObj.put("VID", vid);
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("Locale", locale);
		bodyObj.put("Model", model);
		bodyObj.put("APPVER", appVer);

		JSONObject rootObj = new JSONObject();
		rootObj.put("GetLicenseRequest", bodyObj);
		return rootObj.toString();
	}

	/**
	 * Holds the result of parseRegisterWithExistLicenseResponse: the fields of the
	 * account-registration reply plus the two optional available-license values.
	 */
	public static class RegisterWithExistLicenseResponse {
		public String responseCode = null;
		public String licenseStatus = null;
		public String bizType = null;
		public String expireDate = null;
		public String autoRenew = null;
		public String superKey = null;
		public boolean isTransferable = false;
		public String responseError = null;
		public String availableTmmsLicense = null;
		public String availableTiLicense = null;

		@Override
		public String toString() {
			return "RegisterWithExistLicenseResponse [responseCode="
					+ responseCode + ", licenseStatus=" + licenseStatus
					+ ", bizType=" + bizType + ", expireDate=" + expireDate
					+ ", autoRenew=" + autoRenew + ", superKey=" + superKey
					+ ", isTransferable=" + isTransferable
					+ ", responseError=" + responseError
					+ ", availableTMMSLicense=" + availableTmmsLicense
					+ ", availableTiLicense=" + availableTiLicense + "]";
		}

	}

	/**
	 * Works like parseRegisterWithExistAccountResponse, but also reads AvailableTMMSLicense and
	 * AvailableTiLicense optionally on success.
	 */
	public static RegisterWithExistLicenseResponse parseRegisterWithExistLicenseResponse(
			String resBody) throws JSONException {

		RegisterWithExistLicenseResponse result = new RegisterWithExistLicenseResponse();

		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("RegisterWithExistLicenseResponse");
		result.responseCode = jobj.getString("ReturnCode");
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.licenseStatus = jobj.getString("LicenseStatus");
			result.bizType = jobj.getString("BizType");
			result.expireDate = jobj.getString("ExpireDate");
			result.autoRenew = jobj.getString("AutoRenew");
			// SuperKey is mandatory here: a success reply without it throws JSONException from the
			// whole parse.
			result.superKey = jobj.getString("SuperKey");
			result.isTransferable = jobj.getString("IsTransferable").equals(
					"Y");
			result.availableTmmsLicense = getOptionalString(jobj, "AvailableTMMSLicense");
			result.availableTiLicense = getOptionalString(jobj, "AvailableTiLicense");
		} else {
			result.responseError = jobj.getString("Response");
		}
		return result;
	}

	/**
	 * Adds Serial to the eight fields used by the account-based registration request.
	 */
	public static String buildRegisterWithExistLicenseRequest(String authKey,
			String accountId, String pid, String vid, String uniqueId,
			String locale, String model, String appVer, String serial)
			throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("AccountID", accountId);
		bodyObj.put("PID", pid);
		bodyObj.put("VID", vid);
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("Locale", locale);
		bodyObj.put("Model", model);
		bodyObj.put("APPVER", appVer);
		bodyObj.put("Serial", serial);

		JSONObject rootObj = new JSONObject();
		rootObj.put("RegisterWithExistLicenseRequest", bodyObj);
		return rootObj.toString();

	}

	/**
	 * sub holds the reply's SUB value, under the same key name that buildSetLicenseRequest sends.
	 */
	public static class SetLicenseResponse {
		public String responseCode = null;
		public String licenseStatus = null;
		public String bizType = null;
		public String expireDate = null;
		public String autoRenew = null;
		public String sub = null;
		public boolean isTransferable = false;
		public String responseError = null;

		@Override
		public String toString() {
			return "SetLicenseResponse [responseCode=" + responseCode
					+ ", licenseStatus=" + licenseStatus + ", bizType="
					+ bizType + ", expireDate=" + expireDate + ", autoRenew="
					+ autoRenew + ", sub=" + sub + ", isTransferable="
					+ isTransferable + ", responseError=" + responseError + "]";
		}
	}

	public static SetLicenseResponse parseSetLicenseResponse(String resBody)
			throws JSONException {

		SetLicenseResponse result = new SetLicenseResponse();

		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("SetLicenseResponse");
		result.responseCode = jobj.getString("ReturnCode");
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.licenseStatus = jobj.getString("LicenseStatus");
			result.bizType = jobj.getString("BizType");
			result.expireDate = jobj.getString("ExpireDate");
			result.autoRenew = jobj.getString("AutoRenew");
			// SUB is required on success; a reply that lacks it throws JSONException.
			result.sub = jobj.getString("SUB");
			result.isTransferable = jobj.getString("IsTransferable").equals(
					"Y");
		} else {
			result.responseError = jobj.getString("Response");
		}
		return result;
	}

	/**
	 * Unlike the other license requests, it sends no Locale or Model but adds SUB, TransactionID
	 * and TransactionCategory.
	 */
	public static String buildSetLicenseRequest(String authKey,
			String accountId, String pid, String vid, String sub, String uniqueId,
			String appVer, String transactionId, String transCategory)
			throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("AccountID", accountId);
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("PID", pid);
		bodyObj.put("VID", vid);
		bodyObj.put("SUB", sub);
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("APPVER", appVer);
		bodyObj.put("TransactionID", transactionId);
		bodyObj.put("TransactionCategory", transCategory);

		JSONObject rootObj = new JSONObject();
		rootObj.put("SetLicenseRequest", bodyObj);
		return rootObj.toString();
	}

	public static class RegisterDestinationIDResponse {
		public String responseCode = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "RegisterDestinationIDResponse [responseCode="
					+ responseCode + ", responseError=" + responseError + "]";
		}
	}

	/**
	 * Does not branch on ReturnCode: Response is read optionally in every case, so responseError
	 * may be set even on success. The caller decides which code means success.
	 */
	public static RegisterDestinationIDResponse parseRegisterDestinationIDResponse(
			String resBody) throws JSONException {

		RegisterDestinationIDResponse result = new RegisterDestinationIDResponse();

		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("RegisterDestinationIDResponse");
		result.responseCode = jobj.getString("ReturnCode");
		result.responseError = getOptionalString(jobj, "Response");
		return result;
	}

	public static String buildRegisterDestinationIDRequest(String uniqueId,
			String pid, String destinationId) throws JSONException {
		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("PID", pid);
		bodyObj.put("DestinationID", destinationId);

		JSONObject rootObj = new JSONObject();
		rootObj.put("RegisterDestinationIDRequest", bodyObj);
		return rootObj.toString();
	}

	public static class ConfirmCommandResponse {

		public String responseCode = null;
		public String command = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "ConfirmCommandResponse [responseCode=" + responseCode
					+ ", command=" + command + ", responseError="
					+ responseError + "]";
		}
	}

	public static ConfirmCommandResponse parseConfirmCommandResponse(
			String resBody) throws JSONException {

		ConfirmCommandResponse result = new ConfirmCommandResponse();

		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("ConfirmCommandResponse");
		result.responseCode = jobj.getString("ReturnCode");
		// Success here is ReturnCode "200", not "0" as in the license calls. On success Command is
		// required; on failure Response is optional and responseError may stay null.
		if (result.responseCode.equals("200")) {
			jobj = jobj.getJSONObject("Response");
			result.command = jobj.getString("Command");
		} else {
			result.responseError = getOptionalString(jobj, "Response");
		}
		return result;
	}

	public static String buildConfirmCommandRequest(String uniqueId,
			String transactionId) throws JSONException {
		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("TransactionID", transactionId);

		JSONObject rootObj = new JSONObject();
		rootObj.put("ConfirmCommandRequest", bodyObj);
		return rootObj.toString();
	}

	public static class AcceptedCommandResponse {

		public String responseCode = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "AcceptedCommandResponse [responseCode=" + responseCode
					+ ", responseError=" + responseError + "]";
		}

	}

	/**
	 * Has the same shape as parseRegisterDestinationIDResponse: no success branch, and an optional
	 * Response.
	 */
	public static AcceptedCommandResponse parseAcceptedCommandResponse(
			String resBody) throws JSONException {

		AcceptedCommandResponse result = new AcceptedCommandResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("AcceptedCommandResponse");
		result.responseCode = jobj.getString("ReturnCode");
		result.responseError = getOptionalString(jobj, "Response");
		return result;
	}

	public static String buildAcceptedCommandRequest(String uniqueId,
			String transactionId, String command) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("TransactionID", transactionId);
		bodyObj.put("Command", command);

		JSONObject rootObj = new JSONObject();
		rootObj.put("AcceptedCommandRequest", bodyObj);
		return rootObj.toString();
	}

	public static class UpdateLocationResponse {

		public String responseCode = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "UpdateLocationResponse [responseCode=" + responseCode
					+ ", responseError=" + responseError + "]";
		}
	}

	public static UpdateLocationResponse parseUpdateLocationResponse(
			String resBody) throws JSONException {

		UpdateLocationResponse result = new UpdateLocationResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("UpdateLocationResponse");
		result.responseCode = jobj.getString("ReturnCode");
		result.responseError = getOptionalString(jobj, "Response");
		return result;
	}

	public static String buildUpdateLocationRequest(String uniqueId,
			String pid, String transactionId, String latitude,
			String longitude, String timestamp, String accuracy, String isDone)
			throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("PID", pid);
		bodyObj.put("TransactionID", transactionId);

		// All location values are strings, so they are sent as JSON strings nested in a Location
		// object. For example, Latitude is written as "25.03", not 25.03.
		JSONObject locationObj = new JSONObject();
		locationObj.put("Latitude", latitude);
		locationObj.put("Longitude", longitude);
		locationObj.put("Timestamp", timestamp);
		locationObj.put("Accuracy", accuracy);
		locationObj.put("IsDone", isDone);

		bodyObj.put("Location", locationObj);

		JSONObject rootObj = new JSONObject();
		rootObj.put("UpdateLocationRequest", bodyObj);
		return rootObj.toString();
	}

	public static class SyncPasswordResponse {

		public String responseCode = null;
		public String password = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "SyncPasswordResponse [responseCode=" + responseCode
					+ ", hP=" + password + ", responseError="
					+ responseError + "]";
		}
	}

	public static SyncPasswordResponse parseSyncPasswordResponse(String resBody)
			throws JSONException {

		SyncPasswordResponse result = new SyncPasswordResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("SyncPasswordResponse");
		result.responseCode = jobj.getString("ReturnCode");
		// password is set only on ReturnCode "0". A failure reply may omit Response, unlike in
		// parseGetAuthKeyResponse, where it is required.
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.password = jobj.getString("Password");
		} else {
			result.responseError = getOptionalString(jobj, "Response");
		}
		return result;
	}

	public static String buildSyncPasswordRequest(String authKey,
			String accountId, String pid) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("AccountID", accountId);
		bodyObj.put("PID", pid);

		JSONObject rootObj = new JSONObject();
		rootObj.put("SyncPasswordRequest", bodyObj);
		return rootObj.toString();
	}

	public static class DeviceUnlockResponse {
		public String responseCode = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "DeviceUnlockResponse [responseCode=" + responseCode
					+ ", responseError=" + responseError + "]";
		}
	}

	/**
	 * Has the same shape as parseUpdateLocationResponse: the code is copied and Response is read
	 * optionally, whatever the code.
	 */
	public static DeviceUnlockResponse parseDeviceUnlockResponse(String resBody)
			throws JSONException {

		DeviceUnlockResponse result = new DeviceUnlockResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("DeviceUnlockResponse");
		result.responseCode = jobj.getString("ReturnCode");
		result.responseError = getOptionalString(jobj, "Response");
		return result;
	}

	public static String buildDeviceUnlockRequest(String uniqueId, String pid,
			String transactionId) throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("PID", pid);
		bodyObj.put("TransactionID", transactionId);

		JSONObject rootObj = new JSONObject();
		rootObj.put("DeviceUnlockRequest", bodyObj);
		return rootObj.toString();
	}

	public static class ChangeSuperKeyResponse {
		public String responseCode = null;
		public String superKey = null;
		public String responseError = null;

		@Override
		public String toString() {
			return "ChangeSuperKeyResponse [responseCode=" + responseCode
					+ ", responseError=" + responseError + ", superKey="
					+ superKey + "]";
		}
	}

	public static ChangeSuperKeyResponse parseChangeSuperKeyResponse(
			String resBody) throws JSONException {

		ChangeSuperKeyResponse result = new ChangeSuperKeyResponse();
		JSONObject jobj = (new JSONObject(resBody))
				.getJSONObject("ChangeSuperKeyResponse");
		result.responseCode = jobj.getString("ReturnCode");
		// On failure Response is required, so an error reply without it throws JSONException
		// instead of returning the code.
		if (result.responseCode.equals("0")) {
			jobj = jobj.getJSONObject("Response");
			result.superKey = jobj.getString("SuperKey");
		} else {
			result.responseError = jobj.getString("Response");
		}
		return result;
	}

	public static String buildChangeSuperKeyRequest(String authKey,
			String accountId, String uniqueId, String pid)
			throws JSONException {

		JSONObject bodyObj = new JSONObject();
		bodyObj.put("UniqueID", uniqueId);
		bodyObj.put("PID", pid);
		bodyObj.put("AuthKey", authKey);
		bodyObj.put("AccountID", accountId);

		JSONObject rootObj = new JSONObject();
		rootObj.put("ChangeSuperKeyRequest", bodyObj);
		return rootObj.toString();
	}

	/**
	 * Its fields are package-private and it has no toString, unlike the response holders.
	 */
	public static class NotificationMessage {
		String notification = null;
		String url = null;
	}

	/**
	 * Reads Notification and URL directly from the top-level object, with no root wrapper and no
	 * ReturnCode. Both keys are required.
	 */
	public static NotificationMessage parseNotificationMessage(String body)
			throws JSONException {
		NotificationMessage msg = new NotificationMessage();
		JSONObject jobj = new JSONObject(body);
		msg.notification = jobj.getString("Notification");
		msg.url = jobj.getString("URL");
		return msg;
	}

	/**
	 * Returns the string under name, or null whenever getString throws JSONException, as it does
	 * for a missing key. Because the exception is swallowed, callers cannot tell absence from any
	 * other failure of that read.
	 */
	private static String getOptionalString(JSONObject jobj, String name) {
		String var = null;
		try {
			var = jobj.getString(name);
		} catch (JSONException e) {
			// missing field: leave null
		}
		return var;
	}

}
