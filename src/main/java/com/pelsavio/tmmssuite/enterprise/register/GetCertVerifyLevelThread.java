/*
 * Runs on its own thread to learn the server's certificate policy and apply it on the device.
 * run() initializes SSLUtil, then fetches the policy over HTTPS or HTTP and stores the verify
 * level. It reinitializes HttpJobExcuter unless the policy asks for a CA download, and checks the
 * server's host name when verification is on and HTTPS is the saved schema. Finally it reports the
 * level and host to the listener. parseVerifyLevel fills verifyLevel and needDownloadCa during the
 * fetch, and run and verifyHostName read them later, so both stay 0 when no policy is read.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.TextUtils2;
import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.TrustAllCertsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this thread will run a process as follows: 1.fetch certificate verify level from
 * server 2.set certificate verify level on local 3.reinitialize HttpJobExcuter when
 * no CA download is needed 4.check the host name when verification is required
 */
public class GetCertVerifyLevelThread extends Thread {

	private Context context;
	private String host;
	private VerifyLevelListener listener;

	public final static String TAG = GetCertVerifyLevelThread.class.getSimpleName();

	private boolean useRawUrl = false;

	/**
	 * Both stay 0 when no policy is parsed, so a failed fetch stores level 0 and still lets run
	 * reinitialize HttpJobExcuter.
	 */
	private int verifyLevel = 0;
	private int needDownloadCa = 0;

	public GetCertVerifyLevelThread(Context context, String host,
			VerifyLevelListener listener) {
		this.context = context;
		this.host = host;
		this.listener = listener;
	}

	public GetCertVerifyLevelThread(Context context, String host,
			VerifyLevelListener listener, boolean useRawUrl) {
		this.context = context;
		this.host = host;
		this.listener = listener;
		this.useRawUrl = useRawUrl;
	}

	@Override
	public void run() {
		Log.d(TAG, "start to get cert verify level.");
		SSLUtil.initialize(context);
		fetchCertVerifyLevel();
		SSLUtil.setCertVerifyLevel(context, verifyLevel);
		// Only a parsed need_download_ca of 0, or no parsed policy at all, reinitializes
		// HttpJobExcuter at this point.
		if (needDownloadCa == 0) {
			HttpJobExcuter.reinitialize(context);
		}
		// Runs after the level is stored because it reads verifyLevel and the schema that the
		// fetch may have just saved.
		verifyHostName();
		if (listener != null) {
			listener.onVerifyResult(verifyLevel, host);
		}
	}

	private void fetchCertVerifyLevel() {
		if (useRawUrl) {
			String rawUrl = this.host + "/officescan/certpolicy";
			requestCertPolicy(rawUrl);
		} else {
			String httpUrl = "http://" + this.host + "/officescan/certpolicy";
			String httpsUrl = "https://" + this.host + "/officescan/certpolicy";
			// The saved schema picks the URL. For 0, HTTPS is tried first and the first request
			// that completes without an exception is saved, so later runs go straight to that
			// scheme. Any other unknown value sends no request and leaves the level at 0.
			int schema = Register.loadSchema(context);
			Log.d(TAG, "get schema is " + schema);
			// 0: not decided yet, 1: http, 2: https
			switch (schema) {
			case 0:
				if (requestCertPolicy(httpsUrl)) {
					Log.d(TAG, "set schema to https.");
					Register.saveSchema(context, 2);
				} else if (requestCertPolicy(httpUrl)) {
					Log.d(TAG, "set schema to http.");
					Register.saveSchema(context, 1);
				}
				break;
			case 1:
				requestCertPolicy(httpUrl);
				break;
			case 2:
				requestCertPolicy(httpsUrl);
				break;
			default:
				break;
			}
		}
		Log.d(TAG, "get cert verify level done, level = " + verifyLevel);
	}

	/**
	 * Returns false only when an exception is thrown. A non-200 status or an empty body still
	 * returns true with verifyLevel unchanged, so in schema case 0 any HTTPS reply saves schema 2.
	 */
	private boolean requestCertPolicy(String url) {

		boolean isFetchSuccess = true;

		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// The all-accepting trust manager and the host name verifier below mean the policy
			// request does not depend on any certificate already installed on the device.
			sslContext.init(null, new TrustManager[] { new TrustAllCertsManager() },
					new SecureRandom());
			URL urlSer = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) urlSer.openConnection();
			if (conn instanceof HttpsURLConnection) {
				HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
				httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
				httpsConn.setHostnameVerifier(new HostnameVerifier() {

					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			}
			conn.setRequestMethod("GET");
			// Only connecting is bounded to 5 seconds; reading the reply has no timeout set here.
			conn.setConnectTimeout(5000);
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				InputStream res = conn.getInputStream();
				String text = TextUtils2.readStreamToString(res);
				if (!TextUtils2.isEmpty(text)) {
					Log.d(TAG, "Get cert verify level response data:" + text);
					verifyLevel = parseVerifyLevel(text);
				} else {
					Log.e(TAG, "Response data is empty");
				}
			} else {
				Log.d(TAG, "get cert verify level response is: " + code);
			}
		} catch (ProtocolException e) {
			e.printStackTrace();
			isFetchSuccess = false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			isFetchSuccess = false;
		} catch (IOException e) {
			e.printStackTrace();
			isFetchSuccess = false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			isFetchSuccess = false;
		} catch (KeyManagementException e) {
			e.printStackTrace();
			isFetchSuccess = false;
		}
		return isFetchSuccess;
	}

	/**
	 * Acts only for level 1 with saved schema 2. Certificates are still accepted as they are, but
	 * BrowserCompatHostnameVerifier checks the host name. An IOException whose message contains
	 * "Hostname" stores status 1; success or any other error stores 0.
	 */
	private void verifyHostName() {
		int verifyResult = 0;
		if (1 == verifyLevel && 2 == Register.loadSchema(context)) {
			String httpsUrl = useRawUrl ? this.host + "/officescan/certpolicy" : "https://" + this.host + "/officescan/certpolicy";
			try {
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, new TrustManager[] { new TrustAllCertsManager() },
						new SecureRandom());
				URL urlSer = new URL(httpsUrl);
				
				HttpsURLConnection conn = (HttpsURLConnection)urlSer.openConnection();
				conn.setSSLSocketFactory(sslContext.getSocketFactory());
				conn.setHostnameVerifier(new BrowserCompatHostnameVerifier());
				
				conn.setRequestMethod("GET");
				conn.setConnectTimeout(5000);
				conn.getResponseCode();
			} catch (NoSuchAlgorithmException e) { 
				e.printStackTrace();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (ProtocolException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			} catch (IOException e) {
				if (e.getMessage() != null && e.getMessage().contains("Hostname")) {
					Log.e(TAG, "hostname not match!");
					verifyResult = 1;
				} else {
					verifyResult = 0;
				}
				e.printStackTrace();
			}
			Log.d(TAG, "verify host name result is " + verifyResult);
			SSLUtil.setHostnameVerifyStatus(context, verifyResult);
		}
	}

	/**
	 * Reads body.policy_level and body.need_download_ca. For example,
	 * {"body":{"policy_level":1,"need_download_ca":0}} returns 1 and stores 0. If body or
	 * policy_level is missing, the result is 0. If only need_download_ca is missing, the level is
	 * kept and the field keeps its prior value. SSLUtil receives the need-download flag in every
	 * case.
	 */
	private int parseVerifyLevel(String text) {
		// 0 no need verify
		// 1 need verify
		int verifyLevel = 0;

		try {
			JSONObject json = new JSONObject(text);
			json = json.getJSONObject("body");
			verifyLevel = json.getInt("policy_level");
			needDownloadCa = json.getInt("need_download_ca");
			Log.d(TAG, "parse json success, cert verify level is: " + verifyLevel);
			Log.d(TAG, "parse json success, need download ca is: " + needDownloadCa);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		SSLUtil.setNeedDownloadCa(context, needDownloadCa);

		return verifyLevel;
	}

	/**
	 * onVerifyResult is called on this worker thread with the stored level, which is 0 when no
	 * policy was read.
	 */
	public interface VerifyLevelListener {
		public void onVerifyResult(int verifyLevel, String host);
	}
}
