/*
 * Drives device enrollment against a management server and stores what follows from it. register
 * first settles the URL scheme from the server URL itself, from a fixed https rule for the ccs
 * host, or from a scheme number saved in shared preferences. doRegister then builds a query URI,
 * runs one RegisterTask on a thread pool with a 20-second limit, and maps the sender's state, HTTP
 * status and parsed body to an int code through resolveResult. Static helpers send JSON commands
 * to an /api/v1/device/ccs endpoint through invokeAny with the same limit, to learn the enroll
 * method, check an enrollment key or look up server info. After enrollment, saveRegisterResult,
 * activateLicense and sendRegSuccessBroadcast store settings, start services and announce success.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.HttpStatusCodeHandler;
import com.pelsavio.tmmssuite.enterprise.registererrorhandler.RCHandler;
import com.pelsavio.tmmssuite.enterprise.util.ConnectivityChecker;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.AntiMalwareService;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.SharedPrefsHelper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class Register {

	private static final String TAG = "Register";
	/**
	 * resolveResult fills this through parseRegisterResult on each response, and getResult exposes
	 * it, so it holds the last parsed response.
	 */
	private RegisterResult result = null;
	/**
	 * Carries the last HTTP status into resolveResult, where its error code, when non-zero, takes
	 * priority over the RCHandler mapping.
	 */
	private HttpStatusCodeHandler statusHandler = null;

	public Register() {
		super();
		result = new RegisterResult();
		statusHandler = new HttpStatusCodeHandler();
	}
	
	public RegisterResult getResult() {
		return result;
	}

	/**
	 * Returns 0 without any network call when ensureUriScheme cannot settle a scheme; otherwise it
	 * returns the code from doRegister.
	 */
	public int register(RegisterParam regParam, RegisterForm regForm,
			Context context) {
		
		boolean isReady = ensureUriScheme(regForm, context);
		return isReady ? doRegister(regParam, regForm, context) : 0;
	}
	
	/* 
	 * returns true, if we need to continue registration;
	 */
	private boolean ensureUriScheme(RegisterForm regForm, Context context) {
		// A URL that already has a scheme is left alone, and a bare ccs host gets https. Any other
		// bare host, or a null URL, uses the number saved by saveSchema: 1 means http, 2 means
		// https, and anything else, including the default 0, stops registration.
		boolean isReady = true;
		final String uri = regForm.getServerUrl();
		// check if the uri has scheme already
		if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
			return isReady;
		}
		
		// Deal with CCS use the domain 
		if (uri != null && (uri.startsWith("ccs.pelsavio.com"))) {
			regForm.setUrlPrefix("https://");
			return isReady;
		}
		// if not, use what we have in our shared preference
		int schema = loadSchema(context);
		switch (schema) {
		case 1:
			regForm.setUrlPrefix("http://");
			break;
		case 2:
			regForm.setUrlPrefix("https://");
			break;
		default:
			isReady = false;
			break;
		}

		return isReady;
	}

	/**
	 * Stores the scheme number that loadSchema reads back; only 1 and 2 let ensureUriScheme
	 * continue.
	 */
	public static void saveSchema(Context context, int schema) {
		SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_REGISTER_SCHEMA", Integer.valueOf(schema));
	}
	
	/**
	 * The stored value is cast to Integer, which matches how saveSchema writes it. When nothing
	 * has been saved this returns 0, so ensureUriScheme refuses unprefixed URLs.
	 */
	public static int loadSchema(Context context) {
		Integer schema = (Integer) SharedPrefsHelper.getPreference(context,
				"SHARED_PREF_KEY_REGISTER_SCHEMA", Integer.valueOf(0));
		return schema.intValue();
	}
	
	/**
	 * Writing 0 makes ensureUriScheme refuse bare hosts again until saveSchema is called.
	 */
	public static void resetSchema(Context context) {
		SharedPrefsHelper.putPreference(context, "SHARED_PREF_KEY_REGISTER_SCHEMA", Integer.valueOf(0));
	}

	/*
	 * @purpose : send http request for register and wait for response
	 * @param : regParam - register param
	 * 						regForm - register form (user input)
	 * 						context - Context
	 * @return  : register result code
	 */
	@SuppressWarnings({ "unchecked", "rawtypes", "finally" })
	public int doRegister(RegisterParam regParam, RegisterForm regForm,
			Context context) {
		// Becomes 2005 when ConnectivityChecker reports no network. In the other branch it stays 0
		// and is passed to resolveResult as the fallback code.
		int regResult  = 0;
		ConnectivityChecker networkChecker = new ConnectivityChecker(context);
		if (!networkChecker.isNetworkAvailable()) {
			regResult = 2005;
		} else {
			ExecutorService pool = Executors.newCachedThreadPool();
			HttpReqSender sender = null;
			final boolean isHttps = regForm.getServerUrl().contains("https://");
			final String registerUri = constructRegisterUri(regParam, regForm, context);
			// save host name before register
			RegisterSharedPreferencesHandler.setHostName(context, "N/A");
			
			// The host name is reset to N/A before each attempt and set to the ccs host only when
			// the URL contains it. saveRegisterResult later overwrites it when given a server
			// name.
			if (regForm.getServerUrl().contains("ccs.pelsavio.com")) {
				RegisterSharedPreferencesHandler.setHostName(context, "ccs.pelsavio.com");
			}

			final Callable registerTask = regForm.getServerUrl()
					.contains("https://") ? new RegisterTask(registerUri,
					"https://", context) : new RegisterTask(registerUri,
					"http://", context);
			if (isHttps) {
				Log.d(TAG, "https registerUri is built");
			} else {
				Log.d(TAG, "http registerUri is built");
			}
			// Only one task is submitted, so invokeAny returns that task's sender only if it
			// finishes without throwing within 20 seconds.
			List tasks = new ArrayList(2);
			tasks.add((RegisterTask)registerTask);
			// RegisterTask throws RegisterFailure on a failed send or a rejected status, and that
			// arrives here as an ExecutionException. That exception, a timeout or an interrupt all
			// leave sender null, which resolveResult turns into 2001.
			try {
				sender = (HttpReqSender) pool.invokeAny(tasks,
						20L, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (TimeoutException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			} finally {
				// invokeAny cancels unfinished tasks when it returns or throws, so shutdown only
				// stops the pool from accepting new work.
				pool.shutdown();
			}
			
			
			// A user name with no enrollment key selects the SPA mapping in RCHandler; every other
			// combination uses the non-SPA mapping.
			if (regForm.getUserName() != null && regForm.getEnrollKey() == null) {
				regResult = resolveResult(regResult, sender, true);
			} else {
				regResult = resolveResult(regResult, sender, false);
			}
		}
		
		return regResult;
	}
	
	/**
	 * Starts from 2001 and keeps it when the sender is null or in state 0 or 1. State 2 means a
	 * response arrived and is decoded below. Any other state returns the caller's code unchanged,
	 * which is 0 from doRegister.
	 */
	private int resolveResult(int code, HttpReqSender sender, boolean isSpaCase) {
		int result = 2001;
		int senderState = 0;
		if (sender != null) {
			senderState = sender.getState();
		}
		switch (senderState) {
		case 0:
		case 1:
			break;
		case 2:
			// the request got a response
			int statusCode = sender.getStatusCode();
			statusHandler.setStatusCode(statusCode);
			Log.d(TAG, "statusCode " + statusCode);
			String contentType = sender.getContentType();
			Log.d(TAG, "contentType " + contentType);
			InputStream contentStream = sender.getContent();
			// The local int named result hides the field, so the body is parsed into the
			// RegisterResult field through this.result. The status handler's code is used first,
			// and RCHandler is consulted only when that code is 0.
			int registerResult = this.result.parseRegisterResult(contentStream);		
			result = statusHandler.getErrorCode();
			if (result == 0) {
				result = RCHandler.toRegisterErrorCode(this.result, isSpaCase);
			}
			
			// For a text/plain body, a result of 0 or 2004 becomes 2003 when parsing returned -1
			// or 601. For example, status code 0 together with registerResult 601 gives 2003.
			if (contentType != null && contentType.startsWith("text/plain")) {							
				if (result == 0 || result == 2004) {
					if (registerResult == -1) {
						Log.w(TAG, "registerResult has parse error, so register fail");
						result = 2003;
					}
					
					if (registerResult == 601) {
						Log.w(TAG, "Enroll method is wrong, so enroll failed!");
						result = 2003;
					}
				}
			}
			break;
		default:
			result = code;
			break;
		}
		
		return result;
	}

	/*
	 * Asks the server over https and http for the enroll method.
	 * Returns -1 if it cannot be determined.
	 */
	public static int getEnrollMethod(Context ctx, String lcsService) {
		// Both schemes race in one invokeAny call, and the first task to finish without throwing
		// supplies the response. If both fail, or 20 seconds pass, the method returns -1.
		int enrollMethod = -1;
		String lcsServerUrlHttp = "http://" + lcsService + "/api/v1/device/ccs";
		String lcsServerUrlHttps = "https://" + lcsService + "/api/v1/device/ccs";
		String requestData = buildEnrollMethodRequest();
		RegisterRequest registerRequestHttp = new RegisterRequest(ctx, lcsServerUrlHttp, requestData);
		RegisterRequest registerRequestHttps = new RegisterRequest(ctx, lcsServerUrlHttps, requestData);
		
		ExecutorService pool = Executors.newCachedThreadPool();
		List<Callable<HttpResponse>> tasks = new ArrayList<Callable<HttpResponse>>();
		tasks.add(registerRequestHttps);
		tasks.add(registerRequestHttp);
		try {
			HttpResponse response = pool.invokeAny(tasks, 20L, TimeUnit.SECONDS);
			/*
			 * If httpResponse is null, that means network connection error.
			 */
			if (response == null) {
				Log.e(TAG, "Network error, http response is null");
				return -1;
			}
			
			// Only a 200 response with an entity and a non-empty body is parsed. Any other status,
			// a missing entity or an empty body gives -1.
			int retStatusCode = response.getStatusLine().getStatusCode();
			if (response.getEntity() != null) {
				if (retStatusCode == HttpStatus.SC_OK) {
					InputStream contentStream = response.getEntity().getContent();
					String responseData = TextUtils2.readStreamToString(contentStream);
					if (TextUtils2.isEmpty(responseData)) {
						Log.e(TAG, "Response data is empty");
						return -1;
					}
					Log.d(TAG, "Get enrollmethod response data:" + responseData);
					/*
					 * Get enroll method from response data.
					 */
					enrollMethod = parseEnrollMethod(responseData);
				}
			}
			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			Log.e(TAG, "Network error, execution exception");
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// shutdownNow also interrupts any task still running after invokeAny returns or
			// throws.
			pool.shutdownNow();
		}

		return enrollMethod;
	}

	public static int checkEnrollmentKey(Context ctx, String lcsService,
			String enrollmentKey) {
		// Returns 2005 with no network, 2004 for server error_code 1 and 2003 for 10033.
		// Everything else gives 2001, including an empty or unparsable body (errorCode stays 0)
		// and every caught exception.
		int enrollmentKeyValid = 2001;
		int errorCode = 0;
		ConnectivityChecker networkChecker = new ConnectivityChecker(ctx);
		if (!networkChecker.isNetworkAvailable()) {
			enrollmentKeyValid = 2005;
			return enrollmentKeyValid;
		}
		
		String lcsServerUrlHttp = "http://" + lcsService + "/api/v1/device/ccs";
		String lcsServerUrlHttps = "https://" + lcsService + "/api/v1/device/ccs";
		Log.d(TAG, "Enrollment key check server url :" + lcsService + "/api/v1/device/ccs");
		String requestData = buildEnrollKeyCheckBody(enrollmentKey);
		Log.d(TAG, "Enrollment key check post data built");
		RegisterRequest registerRequestHttp = new RegisterRequest(ctx, lcsServerUrlHttp, requestData);
		RegisterRequest registerRequestHttps = new RegisterRequest(ctx, lcsServerUrlHttps, requestData);
		
		ExecutorService pool = Executors.newCachedThreadPool();
		List<Callable<HttpResponse>> tasks = new ArrayList<Callable<HttpResponse>>();
		// Unlike getEnrollMethod, the schemes are tried one after the other, https first and then
		// http.
		tasks.add(registerRequestHttps);

		try {
			HttpResponse response = null;
			// Only an ExecutionException from the https attempt leads to the http retry. A timeout
			// or interrupt there goes to the outer handlers and returns 2001, so the two attempts
			// together can take up to about 40 seconds.
			try {
				response = pool.invokeAny(tasks, 20L, TimeUnit.SECONDS);
			} catch (ExecutionException e) {
				Log.d(TAG, "Enrollment key check over https failed, trying http");
			}
			// A task that returns null also triggers the retry; the https task is replaced in the
			// list first.
			if (response == null) {
				tasks.clear();
				tasks.add(registerRequestHttp);
				response = pool.invokeAny(tasks, 20L, TimeUnit.SECONDS);
			}

			if (response != null) {
				if (response.getEntity() != null) {
					InputStream contentStream = response.getEntity().getContent();
					String responseData = TextUtils2.readStreamToString(contentStream);
					if (TextUtils2.isEmpty(responseData)) {
						Log.e(TAG, "Response data is empty");
						errorCode = 0;
					} else {
						Log.d(TAG, "Check enrollment key response data:" + responseData);
						try {
							JSONObject responseObject = new JSONObject(responseData);
							errorCode = responseObject.getInt("error_code");
						} catch (JSONException e) {
							e.printStackTrace();
							errorCode = 0;
						}
					}
				}
			}
			/*
			 * error_code: 1 success error_code: 10033 invalid enrollmentkey other error code: treat as error
			 */
			if (errorCode == 1) {
				enrollmentKeyValid = 2004;
			} else if (errorCode == 10033) {
				enrollmentKeyValid = 2003;
			} else {
				enrollmentKeyValid = 2001;
			}

		} catch (InterruptedException e) {
			e.printStackTrace();
			enrollmentKeyValid = 2001;
		} catch (ExecutionException e) {
			e.printStackTrace();
			enrollmentKeyValid = 2001;
		} catch (TimeoutException e) {
			e.printStackTrace();
			enrollmentKeyValid = 2001;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			enrollmentKeyValid = 2001;
		} catch (IOException e) {
			e.printStackTrace();
			enrollmentKeyValid = 2001;
		} finally {
			pool.shutdownNow();
		}

		return enrollmentKeyValid;
	}
	
	/**
	 * Sends one https request to the fixed ccs endpoint and returns its body object only when
	 * error_code is 1. An empty body, another error code, a missing key, a failed request or a
	 * timeout all return null.
	 */
	public static JSONObject queryLcsServerInfo(Context ctx, String userMail) {
		JSONObject lcsInfo = null;
		JSONObject root = null;
		String jsonString = buildQueryLcsBody(userMail);
		ExecutorService pool = Executors.newCachedThreadPool();
		RegisterRequest registerRequest = new RegisterRequest(ctx, "https://ccs.pelsavio.com:443/api/v1/device/ccs", jsonString);
		List<Callable<HttpResponse>> tasks = new ArrayList<Callable<HttpResponse>>();
        tasks.add(registerRequest);
        
        try {
			HttpResponse response = pool.invokeAny(tasks, 20L, TimeUnit.SECONDS);

			if (response != null) {
				if (response.getEntity() != null) {
					InputStream contentStream = response.getEntity().getContent();
					String responseData = TextUtils2.readStreamToString(contentStream);
					
					if (TextUtils2.isEmpty(responseData)) {
						Log.e(TAG, "Query lcs server info from ccs response data is empty");
					} else {
						Log.d(TAG, "Query lcs server info from ccs response data:" + responseData);
						try {
							root = new JSONObject(responseData);
							if (root.getInt("error_code") == 1) {
								lcsInfo = root.getJSONObject("body");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (TimeoutException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			pool.shutdownNow();
		}
		
		return lcsInfo;
	}

	/**
	 * The broadcast carries a receiver permission, so only receivers that hold it get the intent.
	 */
	public static void sendRegSuccessBroadcast(Context context) {
		Intent intent = new Intent();
		intent.setAction("com.pelsavio.tmmssuite.REGSUCCESS");
		context.sendBroadcast(intent,
				"com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
	}

	/**
	 * Enables the activation code with a null second argument and records the current day,
	 * formatted as yyyy.MM.dd, as the last update time. It then starts both services.
	 */
	@SuppressLint("SimpleDateFormat") public static void activateLicense(Context context) {
		LicenseStatus.enableAc(context, null);
		Date now = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
		LicenseStatus.saveLastUpdateTime(context, dateFormat.format(now));

		context.startService(new Intent(context, TmmsSuiteService.class));
		context.startService(new Intent(context, AntiMalwareService.class));
	}

	public static void saveRegisterResult(Context context, String deviceName,
			String serverUrl, RegisterResult result, String lcsServerName,
			String serverPort, String serverLoginName, String serverLoginPass) {
		/*
		 * save states
		 */
		RegisterSharedPreferencesHandler.setRegisterState(context, true);
		// The four periodic alarms and the proxy flag are set on every call, whatever the other
		// arguments are.
		AlarmCheckHelp.registerMitmCertAlarm(context, false);
		AlarmCheckHelp.registerUpdateAlarm(context, false);
		AlarmCheckHelp.registerUploadAppScanAlarm(context, false);
		AlarmCheckHelp.registerMarsPatternAlarm(context, false);
		/*
		 * save settings
		 */
		ProxyInformation.setProxyEnabled(true);
		// Each setting below is written only when it is non-null, so passing null keeps the value
		// stored before.
		if (deviceName != null) {
			RegisterSharedPreferencesHandler.setDeviceName(context, deviceName);
		}

		if (serverUrl != null) {
			RegisterSharedPreferencesHandler.setServerUrl(context, serverUrl);
		}

		// A null result skips the activation code, RSA key, token and security-only flag all
		// together.
		if (result != null) {
			/*
			 * save active code
			 */
			RegisterSharedPreferencesHandler.setAcCode(context,
					result.getAcCode());

			/*
			 * save public rsa key
			 */
			RegisterSharedPreferencesHandler.setPublicRsaKey(context,
					result.getPublicRsaKey());

			/*
			 * save token
			 */
			RegisterSharedPreferencesHandler.setTokenString(context,
					result.getPublicRsaKey());
			/*
			 * save security only flag
			 */
			RegisterSharedPreferencesHandler.setSecurityOnlyFlag(context, result
					.getSecurityOnlyFlag());
		}

		if (lcsServerName != null) {
			/*
			 * save host name of lcs
			 */
			RegisterSharedPreferencesHandler.setHostName(context, lcsServerName);
		}

		if (serverPort != null) {
			/*
			 * save port of lcs
			 */
			RegisterSharedPreferencesHandler.setPort(context, serverPort);
		}

		if (serverLoginName != null) {
			/*
			 * save user name of lcs
			 */
			RegisterSharedPreferencesHandler.setUserName(context, serverLoginName);
		}

		if (serverLoginPass != null) {
			/*
			 * save password of user
			 */
			RegisterSharedPreferencesHandler.setPassword(context, serverLoginPass);
		}
	}
	
	/**
	 * When error_code is 1, returns body.enroll_method parsed as an int; for example, the string 2
	 * gives 2. Another error code is logged with error_message and gives -1, and so does a missing
	 * key or a non-numeric value.
	 */
	private static int parseEnrollMethod(String responseData) {
		int enrollMethod = -1;
		JSONObject rspObj;
		try {
			rspObj = new JSONObject(responseData);
			int errorCode = rspObj.getInt("error_code");
			if (errorCode == 1) {
				JSONObject bodyObj = (JSONObject) rspObj.get("body");
				enrollMethod = Integer.parseInt(bodyObj.getString("enroll_method"));
			} else {
				String errorMessage = rspObj.getString("error_message");
				Log.d(TAG, "Get enrollment method error! errorCode:" + errorCode + " errorMessage:" + errorMessage);
				return enrollMethod;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return enrollMethod;
	}
	
	/**
	 * Wraps one HttpReqSender built for the given scheme. After execute, that sender holds the
	 * response state that resolveResult reads.
	 */
	public static class RegisterTask implements Callable<HttpReqSender> {

		public HttpReqSender sender = null;
		public String uri = null;
		private Context context;
		
		public RegisterTask(String uri, String schema, Context context) {
			super();
			this.uri = uri;
			this.sender = new HttpReqSender(schema);
			this.context = context;
		}

		@Override
		public HttpReqSender call() throws Exception {
			return execute();
		}
		
		public HttpReqSender execute() throws Exception {
			int code = this.sender.sendRequest(this.uri, this.context);
			// Send codes 0 and 1 count as failure and are thrown, so invokeAny never returns this
			// sender for them.
			if (code == 0 || code == 1) {
				throw new RegisterFailure();
			}
			
			/*
			 * If http request send successed, check status code.
			 * Status code (200-299) or 401: accepted
			 *             others  : Failed
			 */
			int retStatusCode = sender.getStatusCode();
			// Accepted statuses are 200 through 299 plus 401. For example, 204 and 401 return the
			// sender, while 302 or 500 throw.
			if (retStatusCode != HttpStatus.SC_UNAUTHORIZED) {
				if (retStatusCode < 200 || retStatusCode >= 300) {
					throw new RegisterFailure();
				} 
			}
			return sender;
		}
	}

	/**
	 * Signals a rejected attempt; when execute throws it, invokeAny reports it as an
	 * ExecutionException.
	 */
	public static class RegisterFailure extends RuntimeException {

	}
	
	private static String constructRegisterUri(RegisterParam registerParam,
			RegisterForm regForm, Context context) {
		String result = null;
		// Returns null if either argument is null or if any of the thirteen checked parameters is
		// null. The mars pattern version, serial number and MAC address are not checked.
		if (registerParam != null && regForm != null) {
			final String accessToken = registerParam.getAccessToken();
			final String protocolVersion = registerParam.getProtocolVersion();
			final String guid = registerParam.getGuid();
			final String productName = registerParam.getProductName();
			final String osType = registerParam.getOsType();
			final String osVersion = registerParam.getOsVersion();
			final String softwareVersion = registerParam.getSoftwareVersion();
			final String firmwareVersion = registerParam.getFirmwareVersion();
			final String engineVersion = registerParam.getEngineVersion();
			final String patternVersion = registerParam.getPatternVersion();
			final String marsPatternVersion = registerParam.getMarsPatternVersion();
			final String environment = registerParam.getEnvironment();
			final String sim = registerParam.getSim();
			final String phoneNumber = registerParam.getPhoneNumber();
			final String serialNumber = registerParam.getSerialNumber();
			final String macAddr = registerParam.getMacAddress();
			// A null enrollment key becomes empty, and an empty key selects the user name and
			// password parameters below.
			String enrollmentKey = regForm.getEnrollKey() == null ? "" : regForm.getEnrollKey();
			String user = regForm.getUserName();
			String pwd = regForm.getPassword();
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imeiString = telephonyManager.getDeviceId();
			// The required request parameters must not be null.
			if (accessToken == null || protocolVersion == null
					|| guid == null || productName == null || osType == null
					|| osVersion == null || softwareVersion == null
					|| firmwareVersion == null || engineVersion == null
					|| patternVersion == null || environment == null
					|| sim == null || phoneNumber == null) {
				return null;
			}
			try {
				Uri.Builder builder = new Uri.Builder();
				// encodedPath takes the server URL plus the CGI path as already-encoded text, so
				// scheme and host are part of the path string, and the parameters follow as an
				// encoded query.
				builder.encodedPath(regForm.getServerUrl() + "/officescan/PLS_TMMS_CGI/cgiOsmaOnStart.dll");
				builder.appendQueryParameter("AT",
						accessToken);
				builder.appendQueryParameter("VR",
						protocolVersion);
				builder.appendQueryParameter("ID",
						guid);
				// HN carries the telephony device id, or Android Device when that id is empty.
				builder.appendQueryParameter("HN",
						TextUtils2.isEmpty(imeiString) ? "Android Device" : imeiString);
				builder.appendQueryParameter("OT",
						osType);
				builder.appendQueryParameter("OV",
						osVersion);
				builder.appendQueryParameter("SV",
						softwareVersion);
				builder.appendQueryParameter("FV",
						firmwareVersion);
				builder.appendQueryParameter("EV",
						engineVersion);
				builder.appendQueryParameter("PV",
						patternVersion);
				builder.appendQueryParameter("MV",
						marsPatternVersion);
				builder.appendQueryParameter(
						"ENV", environment);
				builder.appendQueryParameter("SIM",
						sim);
				builder.appendQueryParameter("PN",
						phoneNumber);
				builder.appendQueryParameter("SN",
						serialNumber);
				builder.appendQueryParameter("MA",
						macAddr);
				// The request carries either the credentials or the enrollment key, never both.
				if (TextUtils2.isEmpty(enrollmentKey)) {
					builder.appendQueryParameter(
							"USERNAME", user);
					builder.appendQueryParameter(
							"PASSWORD", pwd);
				} else {
					builder.appendQueryParameter(
							"EK", enrollmentKey);
				}
				
				Log.d(TAG, "constructRegisterUri built the register uri");
				result = builder.build().toString();
			} catch (Exception e) {
				Log.d(TAG, e.toString());
			}
		}
		return result;
	}
	
	/**
	 * The three request builders share version, command_info and device_id and differ only in
	 * command and body. This one uses 583 with an empty body, the key check uses 582 with the key
	 * under data, and the server lookup uses 581 with the email and an empty osType.
	 */
	private static String buildEnrollMethodRequest(){
		JSONObject root = new JSONObject();
		try {
			root.put("version", VersionInfo.getVersion());
			root.put("command", 583);
			root.put("command_info", "");
			root.put("device_id", "");
			JSONObject body = new JSONObject();
			root.put("body", body);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}
	
	private static String buildEnrollKeyCheckBody(String enrollmentkey){
		JSONObject root = new JSONObject();
		try {
			root.put("version", VersionInfo.getVersion());
			root.put("command", 582);
			root.put("command_info", "");
			root.put("device_id", "");
			JSONObject bodyObject = new JSONObject();
			bodyObject.put("data", enrollmentkey);
			root.put("body", bodyObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}

	private static String buildQueryLcsBody(String userMail) {		
		JSONObject root = new JSONObject();
		try {
			root.put("version", VersionInfo.getVersion());
			root.put("command", 581);
			root.put("command_info", "");
			root.put("device_id", "");
			JSONObject bodyObject = new JSONObject();
			bodyObject.put("email", userMail);
			bodyObject.put("osType", "");
			root.put("body", bodyObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return root.toString();
	}
}
