/*
 * Runs as a thread that posts a JSON command to a management server, receives a list of CA
 * certificates, and writes each one as a file in the app's certificate directory. run builds the
 * request body and the API path from the device GUID and EK. downloadWithScheme then chooses
 * HTTPS, HTTP, or HTTPS with an HTTP fallback, depending on whether the host string already
 * carries a scheme. Both download methods share the same response handling: on error_code 1 they
 * clear the old certificates and write the new ones. run records success in shared preferences
 * only when that handling returns true.
 */
package com.pelsavio.tmmssuite.cert;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.util.ByteCodec;
import com.pelsavio.tmmssuite.util.CertConfig;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.SharedPrefsHelper;
import com.pelsavio.tmmssuite.util.TrustAllCertsManager;
import com.pelsavio.tmmssuite.util.UtilException;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadMitmCertThread extends Thread {

	Context context;
	String serverHost;
	/**
	 * Static, so all instances share it; run assigns it before any download method reads it.
	 */
	private static String apiPath = "";
	private static final String TAG = DownloadMitmCertThread.class
			.getSimpleName();
	/**
	 * Uses contains rather than startsWith, so a scheme anywhere in the string sets the flag; a
	 * bare host name leaves it false.
	 */
	boolean hasScheme = false;

	public DownloadMitmCertThread(Context context, String intentData) {
		this.context = context;
		this.serverHost = intentData;

		if (serverHost.contains("https://") || serverHost.contains("http://"))
			hasScheme = true;
	}

	@Override
	public void run() {

		try {
			// build request string
			String deviceGuid = Utils.getDeviceGuid(context);
			String ek = Utils.getEk(context);
			// The GUID and EK are inserted into the query string as they are, without URL
			// encoding.
			apiPath = String.format("/api/v1/device/mdms?ID=%s&EK=%s",
					deviceGuid, ek);
			// The same JSON object is sent unchanged on both the HTTPS attempt and the HTTP
			// fallback.
			JSONObject reqJo = new JSONObject();
			String commandInfo = "";
			reqJo.put("command", 536);
			reqJo.put("command_info", commandInfo);
			reqJo.put("device_id", deviceGuid);
			reqJo.put("version", VersionInfo.getVersion());

			Log.d(TAG, "begin to download root certificate from server.");
			// The preference is written only on success; on failure it is left as it was.
			if (downloadWithScheme(hasScheme, reqJo)) {
				SharedPrefsHelper.putPreference(context,
						"SHARED_PREF_KEY_IS_MITM_CERT_INSTALLED",
						true, "mitm_ca");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return true if download successfully
	 */
	private boolean downloadWithScheme(boolean hasScheme, JSONObject reqJo) {
		boolean result = false;
		String url;
		if (hasScheme) {
			url = new StringBuilder(serverHost).append(apiPath).toString();
			if (url.startsWith("https://")) { // https
				result = downloadOverHttps(url, reqJo);
			} else { // http
				result = downloadOverHttp(url, reqJo);
			}
		} else {
			String urlHttps = "https://" + serverHost + apiPath;
			String urlHttp = "http://" + serverHost + apiPath;

			// The || short-circuits, so the HTTP request is made only when the HTTPS attempt
			// returns false.
			result = downloadOverHttps(urlHttps, reqJo)
					|| downloadOverHttp(urlHttp, reqJo);
		}
		return result;
	}

	/**
	 * @param url
	 *            host and path
	 * @param reqJo
	 *            request json body
	 * @return true if download successfully
	 */
	private boolean downloadOverHttp(String url, JSONObject reqJo) {

		Log.d(TAG, "download mitm cert url is:" + url);
		// Applied separately to connecting and to reading, so one attempt can wait up to about 10
		// seconds.
		final int NETWORK_TIMEOUT = 5000;

		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");

			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(NETWORK_TIMEOUT);
			conn.setReadTimeout(NETWORK_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(reqJo.toString());
			dos.flush();
			dos.close();

			String response = "";
			// Any status other than 200 skips the response body and falls through to return false.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// The directory is created before the body is parsed, so it exists even when
				// error_code is not 1.
				String filepath = context.getFilesDir().getAbsolutePath()
						+ CertConfig.certDirectory;
				File dir = new File(filepath);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				InputStream is = conn.getInputStream();
				response = readStreamToString(is);
				is.close();

				// download success if error_code is 1
				JSONObject responseJO = new JSONObject(response);
				// A missing or non-numeric error_code throws JSONException, which is caught below
				// and yields false.
				if (responseJO.getInt("error_code") == 1) {
					// delete previous certificates
					SSLUtil.clearMitmCert(context);

					// download new certificates
					JSONObject body = responseJO.getJSONObject("body");
					JSONArray arr = body
							.getJSONArray("mitm_check_trust_ca_list");
					// Files are named by list position, so three entries give mitm_ca_0.cer,
					// mitm_ca_1.cer and mitm_ca_2.cer; an empty list writes nothing and still
					// returns true.
					for (int i = 0; i < arr.length(); i++) {
						String download = arr.getString(i);
						byte[] certBytes = ByteCodec.decode(download);
						File file = new File(dir + File.separator
								+ "mitm_ca_" + i + ".cer");
						// FileOutputStream truncates the file, so a file left over under the same
						// name is overwritten.
						file.createNewFile();
						FileOutputStream fos2 = new FileOutputStream(file);
						try {
							fos2.write(certBytes);
						} finally {
							fos2.close();
						}
					}
					Log.d(TAG, "download root certificate by http success，url is "
							+ url);
					return true;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (UtilException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * @param url
	 *            host and path
	 * @param reqJo
	 *            request json body
	 * @return true if download successfully
	 */
	private boolean downloadOverHttps(String url, JSONObject reqJo) {
		Log.d(TAG, "download mitm cert url is:" + url);

		final int NETWORK_TIMEOUT = 5000;
		final String REQ_TYPE = "POST";

		try {
			URL u = new URL(url);
			HttpsURLConnection conn = (HttpsURLConnection) u.openConnection();

			if (!serverHost.contains("ccs.pelsavio.com")
					&& !SSLUtil.isRootCertInstalled(context)) {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new TrustAllCertsManager() },
						new java.security.SecureRandom());
				conn.setSSLSocketFactory(sc
						.getSocketFactory());
				conn
						.setHostnameVerifier(new HostnameVerifier() {
							public boolean verify(String arg0,
									SSLSession arg1) {
								return true;
							}
						});
			} else {
				// This branch runs when the host contains the fixed domain string or SSLUtil
				// reports the root certificate as installed; it checks host names with the
				// platform default verifier.
				conn.setHostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return HttpsURLConnection.getDefaultHostnameVerifier()
								.verify(hostname, session);
					}
				});
				SSLContext sslContext = SSLContext.getInstance("TLS");
				// The chain passes if either the system store or the KeyStore built by SSLUtil
				// accepts it, as CompositeTrustManager decides.
				KeyStore ks = SSLUtil.buildKeyStore(context);
				sslContext
						.init(null,
								new TrustManager[] { new CompositeTrustManager(
										ks) }, new SecureRandom());
				conn.setSSLSocketFactory(sslContext.getSocketFactory());
			}

			conn.setRequestMethod(REQ_TYPE);
			conn.setRequestProperty("Content-Type",
					"application/json; charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setConnectTimeout(NETWORK_TIMEOUT);
			conn.setReadTimeout(NETWORK_TIMEOUT);
			conn.setDoOutput(true);
			conn.setDoInput(true);

			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes(reqJo.toString());
			dos.flush();
			dos.close();

			String response = "";
			// From this point the response handling matches downloadOverHttp step for step.
			if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				String filepath = context.getFilesDir().getAbsolutePath()
						+ CertConfig.certDirectory;
				File dir = new File(filepath);
				if (!dir.exists()) {
					dir.mkdirs();
				}
	
				InputStream is = conn.getInputStream();
				response = readStreamToString(is);
				is.close();

				// download success if error_code is 1
				JSONObject responseJO = new JSONObject(response);
				if (responseJO.getInt("error_code") == 1) {
					// delete previous certificates
					SSLUtil.clearMitmCert(context);

					// download new certificates
					JSONObject body = responseJO.getJSONObject("body");
					JSONArray arr = body
							.getJSONArray("mitm_check_trust_ca_list");
					for (int i = 0; i < arr.length(); i++) {
						String download = arr.getString(i);
						byte[] certBytes = ByteCodec.decode(download);
						File file = new File(dir + File.separator
								+ "mitm_ca_" + i + ".cer");
						file.createNewFile();
						FileOutputStream fos2 = new FileOutputStream(file);
						try {
							fos2.write(certBytes);
						} finally {
							fos2.close();
						}
					}
					Log.d(TAG, "download mitm certificate by https success，url is "
							+ url);
					return true;
				}
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (UtilException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * @param is
	 *            InputStream
	 * @return String
	 * @throws IOException
	 */
	public static String readStreamToString(InputStream is) throws IOException {
		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder(1024);
		char[] buffer = new char[512];
		try {
			reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 512);
			// Reads up to 512 chars per call and appends only the count actually read, stopping
			// when read returns -1 at end of stream.
			for (int read = 0; (read = reader.read(buffer)) != -1;) {
				builder.append(buffer, 0, read);
			}
		} finally {
			if (reader != null) {
				try {
					// Closing the reader also closes the wrapped stream; a failure to close is
					// printed but not rethrown.
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}
}
