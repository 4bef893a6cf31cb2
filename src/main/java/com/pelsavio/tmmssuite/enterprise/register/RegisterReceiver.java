/*
 * Handles the broadcasts that register this device with an enterprise server or unregister it. A
 * register request picks one server address and port from the intent extras. It stores them, with
 * the phone number and server token, in the register preferences, then hands a RegisterForm to
 * SMSRegService. An unregister request starts UnRegThread, which tries the stored https address
 * and then the http one, and on success resets the register state, licence and proxy. EnrollThread
 * picks the enrolment screen that matches the server's enrol method for a form.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.WipeWorker;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByAdActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.enterprise.service.SMSRegService;
import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class RegisterReceiver extends BroadcastReceiver {
	private static final String      LOG_TAG = LogTagUtil.getLogTag(RegisterReceiver.class);

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		Log.d(LOG_TAG, "onReceive, action is " + action);

		// A null or blank action is only logged. The two action checks below are separate ifs, but
		// the action names differ, so at most one of them runs per broadcast.
		if (null != action && 0 != action.trim().length()) {

			if ("com.pelsavio.tmmssuite.REG".equals(action)) {
				String serverAddress = null;
				int serverPort = 0;

				// On null no preference is written and nothing is started, so a request with no
				// positive port changes no stored state.
				final String[] serverConfig = parseServerAddress(intent);
				if (serverConfig == null) {
					Log.e(LOG_TAG, "Register aborted, no usable server address and port in request");
					return;
				}
				serverAddress = serverConfig[0];
				// The port was made by String.valueOf from an int, so this parse cannot fail.
				serverPort = Integer.parseInt(serverConfig[1]);
				RegisterSharedPreferencesHandler.setHostName(context, serverAddress);
				RegisterSharedPreferencesHandler.setPort(context, Integer
						.toString(serverPort));
				// A missing extra gives null here, and putValue skips null values, so a phone
				// number or token stored by an earlier request stays in place.
				RegisterSharedPreferencesHandler.setPhoneNumber(context, intent
						.getStringExtra("phonenumber"));
				RegisterSharedPreferencesHandler.setServerToken(context, intent
						.getStringExtra("serverToken"));

				try {
					String serverUrl;
					// An address that holds a colon is treated as IPv6 and put in brackets so the
					// port suffix stays separate: "fe80::1" with port 443 gives "[fe80::1]:443",
					// while "host" gives "host:443".
					if (serverAddress.contains(":")) {
						serverUrl = "[" + serverAddress + "]" + ":"
								+ Integer.toString(serverPort);
					} else {
						serverUrl = serverAddress + ":"
								+ Integer.toString(serverPort);
					}
					final String enrollmentKey = intent.getStringExtra("enrollmentKey");

					final RegisterForm regform = new RegisterForm("Android Device",
							serverAddress, Integer.toString(serverPort), serverUrl,
							"", "", intent
							.getStringExtra("phonenumber"), intent
							.getStringExtra("serverToken"));
					regform.setEnrollKey(enrollmentKey);

					// SMSRegService runs EnrollThread's steps after the certificate policy check that stores the schema registering needs
					context.startService(new Intent(context, SMSRegService.class).putExtra("registerForm", regform));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error occured while try to register", e);
				}
			}

			if ("com.pelsavio.tmmssuite.UNREG".equals(action)) {
				// A missing extra gives type 0, which is passed on unchanged to UnRegisterRequest.
				final int unreigsterType = intent.getIntExtra("unreigsterType", 0);
				new UnRegThread(context, unreigsterType).start();
			}
		} else {
			Log.d(LOG_TAG, "onReceive, invalid action");
		}

	}


	private String[] parseServerAddress(final Intent intent) {
		final String INTERNET_ADDRESS = intent.getStringExtra("internetAddress");
		final int INTERNET_HTTP_PORT = intent.getIntExtra("internetHttpPort", 0);
		final int INTERNET_HTTPS_PORT = intent.getIntExtra("internetHttpsPort", 0);

		final String INTRANET_ADDRESS = intent.getStringExtra("intranetAddress");
		final int INTRANET_HTTP_PORT = intent.getIntExtra("intranetHttpPort", 0);
		final int INTRANET_HTTPS_PORT = intent.getIntExtra("intranetHttpsPort", 0);

		Log.d(LOG_TAG,
				"INTERNET_ADDRESS: " + INTERNET_ADDRESS + ", INTERNET_HTTP_PORT: "
				+ INTERNET_HTTP_PORT + ", INTERNET_HTTPS_PORT: " + INTERNET_HTTPS_PORT
				+ ", INTRANET_ADDRESS: " + INTRANET_ADDRESS + ", INTRANET_HTTP_PORT: "
				+ INTRANET_HTTP_PORT + ", INTRANET_HTTPS_PORT: " + INTRANET_HTTPS_PORT);

		final String[] serverConfig = new String[2];
		if (null != INTERNET_ADDRESS && 0 < (INTERNET_HTTP_PORT + INTERNET_HTTPS_PORT)) {
			serverConfig[0] = INTERNET_ADDRESS;
			serverConfig[1] = String.valueOf(0 < INTERNET_HTTPS_PORT ? INTERNET_HTTPS_PORT : INTERNET_HTTP_PORT);
		} else if (null != INTRANET_ADDRESS && 0 < (INTRANET_HTTP_PORT + INTRANET_HTTPS_PORT)) {
			serverConfig[0] = INTRANET_ADDRESS;
			serverConfig[1] = String.valueOf(0 < INTRANET_HTTPS_PORT ? INTRANET_HTTPS_PORT : INTRANET_HTTP_PORT);
		} else {
			return null;
		}

		Log.d(LOG_TAG, "Register -- SERVER_ADDRESS: " + serverConfig[0]
		                                                             + ", SERVER_PORT: " + serverConfig[1]);

		return serverConfig;
	}

	/**
	 * Logs the name of a register or unregister result code. Codes without a case, such as 2008
	 * and 2009, log nothing.
	 */
	private void logRegisterError(final int type) {
		switch (type) {
		case 2004:
			Log.d(LOG_TAG, "RegisterError.REGISTER_OK");
			break;
		case 2005:
			Log.d(LOG_TAG, "RegisterError.NO_NETWORK");
			break;
		case 2003:
			Log.d(LOG_TAG, "RegisterError.REGISTER_FAIL");
			break;
		case 2002:
			Log.d(LOG_TAG, "RegisterError.REPEATED_REGISTER");
			break;
		case 2001:
			Log.d(LOG_TAG, "RegisterError.NETWORK_CANNOT_ACCESS");
			break;
		case 3001:
			Log.d(LOG_TAG, "RegisterError.HTTP_RESPONSE_ERROR");
			break;
		case 2006:
			Log.d(LOG_TAG, "RegisterError.UNREGISTER_FAIL");
			break;
		case 2007:
			Log.d(LOG_TAG, "RegisterError.UNREGISTER_OK");
			break;
		case 0:
			Log.d(LOG_TAG, "RegisterError.INIT_VALUE");
			break;
		}
	}

	/**
	 * Runs the unregister network calls off the broadcast thread, falling back from the https
	 * address to the http one.
	 */
	private class UnRegThread extends Thread {
		private static final String TAG = "UnRegThread";
		private String internetHttpUri = null;
		private String internetHttpsUri = null;
		private int unregisterType = 0;
		private Context context;

		public UnRegThread(final Context context, final int type) {
			this.context = context;
			// initialize servers
			this.internetHttpsUri = PolicySharedPreference.getInternetAddress(context, true);
			this.internetHttpUri = PolicySharedPreference.getInternetAddress(context, false);

			this.unregisterType = type;
		}

		/**
		 * unregister through the specified uri
		 */
		private boolean unregisterWith(final String internetUri) {

			// Each attempt builds a fresh UnRegister and request. True means the server gave a
			// final answer (2007 unregistered, 2008 wipe ordered, 2009 keep registration). Any
			// other code returns false so that run can try the next address.
			final UnRegister unregister = new UnRegister();

			final UnRegisterRequest request = new UnRegisterRequest(context, unregisterType);

			final int errorNumber = unregister.unregister(request, internetUri, context);

			Log.d(LOG_TAG, "UnRegister errorNumber is : ");
			logRegisterError(errorNumber);

			// Only this code clears the local registration. The wipe and keep cases return true
			// but leave the register state unchanged.
			if (2007 == errorNumber) {
				onUnregisterSuccess();
				return true;
			} else if (2008 == errorNumber){

				// The locker is cached in AppConfig, so later callers reuse this instance rather
				// than building another one from the application context.
				FeatureLocker locker = AppConfig.getFeatureLocker();
				if(null == locker){
					Log.d(TAG, "FeatureLocker is null");
					locker = FeatureLockerFactory.create(context.getApplicationContext());
					// cache the featurelocker
					AppConfig.setFeatureLocker(locker);
				}
				Log.d(LOG_TAG, "After Unregister got UNREGISTER_WIPED response, do wipe.");
				final WipeWorker wiper = new WipeWorker(locker);
				// The wipe runs on its own thread, and this thread returns without waiting for it.
				new Thread(wiper).start();

				// return true as unregister succeeded
				return true;
			}else if(2009 == errorNumber){
				Log.d(LOG_TAG, "Keep device register status.");
				return true;
			}else{
				return false;
			}
		}

		/**
		 * Removes the Knox container only when Knox is enabled. It then writes the register state
		 * false and the unregister state true as a pair before the stored data is cleared.
		 */
		private void onUnregisterSuccess() {
			if(KnoxManager.isEnabled()) {
				KnoxService.removeContainer(context);
			}

			LicenseStatus.enableTrial(context);
			RegisterSharedPreferencesHandler.setRegisterState(context, false);
			RegisterSharedPreferencesHandler.setUnregisterState(context, true);

			ProxyInformation.setProxyEnabled(false);
			UnRegister.clearRegisterData(context);
		}

		@Override
		public void run() {
			// The http address is tried only when the https attempt returns false, so a wipe or
			// keep answer over https also stops the fallback.
			if (unregisterWith(internetHttpsUri)) {
				Log.d(TAG, "unregister succeeded through internetHttpsUri : "
						+ internetHttpsUri);
			} else if (unregisterWith(internetHttpUri)) {
				Log.d(TAG, "unregister succeeded through internetHttpUri : "
						+ internetHttpUri);
			} else {
				Log.d(TAG, "unregister failed");
			}
		}
	}

	/**
	 * Opens the enrolment screen that matches the server's enrol method for the given form.
	 */
	private class EnrollThread extends Thread {
		private Context context;
		private RegisterForm registerForm;

		EnrollThread(final Context context, final RegisterForm registerForm) {
			this.context = context;
			this.registerForm = registerForm;
		}

		@Override
		public void run() {
			final Intent intent = new Intent();
			// An activity started from a non-activity context needs a new task, because there is
			// no calling task for it to join.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			// The fixed host name skips the server query and is handled as method 0.
			switch ("ccs.pelsavio.com".equalsIgnoreCase(registerForm.getServerHost()) ?
					0 : Register.getEnrollMethod(context, registerForm.getServerUrl())) {
			case 0:
				// Without an enrolment key the user is asked to enter one. With a key, the flow
				// goes to the EULA web view, flagged as coming from the SMS sender.
				if (TextUtils2.isEmpty(registerForm.getEnrollKey())) {
					intent.setClass(context, EnrollByEkActivity.class);
					intent.putExtra("registerForm", registerForm);
					context.startActivity(intent);
				} else {
					intent.putExtra("registerForm", registerForm);
					intent.putExtra("RegisterFromSmsSender", true);
					intent.setClass(context, TmmsEulaWebView.class);
					context.startActivity(intent);
				}
				break;
			case 1:
				intent.setClass(context, EnrollByAdActivity.class);
				intent.putExtra("registerForm", registerForm);
				context.startActivity(intent);
				break;
			// An unknown method is only logged, and any other code is ignored, so no screen opens
			// in either case.
			case -1:
				Log.e(LOG_TAG, "Register failed because unknown enroll method.");
				break;
			default:
				break;
			}
		}
	}
}
