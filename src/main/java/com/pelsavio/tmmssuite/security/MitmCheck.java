/*
 * Tests the active network for interception of TLS and for links served without HTTPS.
 * performCheck opens an HTTPS connection whose handshake is checked by a MitmTrustManager built
 * over the app's own certificate store. During that handshake the trust manager calls
 * onCertificateChecked, which ORs a level into securityInfo.status, records the certificate result
 * and then runs checkSslStrip over plain HTTP. The resulting status decides whether networks are
 * disabled when MITM blocking is on in ScanSettings.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.CertConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.xmlpull.v1.XmlPullParser;

public class MitmCheck extends BaseSecurityCheck implements
		BaseSecurityCheck.SecurityCheckCallback {
	/**
	 * Hides the inherited static LOG_TAG, so logging in this class uses this tag.
	 */
	public String LOG_TAG = "MitmCheck";

	public MitmCheck(SecurityInfo nsi, Context c) {
		super(nsi, c);
	}

	@Override
	public void performCheck() {
		checkUrlConnection("https://check.service.example");
	}

	public void checkUrlConnection(String urlStr) {
		ConnectivityManager mConnMgr = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = mConnMgr.getActiveNetworkInfo();

		// Without a connected, available network the check returns at once and status stays as it
		// was.
		if (info != null && info.isConnected() && info.isAvailable()) {
			SecurityUtil.saveNetworkNames(context,
					"mitm_wifi",
					"mitm_cellular");
		} else {
			return;
		}

		HttpsURLConnection httpsConnection = null;
		try {
			URL url = new URL(urlStr);
			String protocal = url.getProtocol();
			protocal = protocal.toLowerCase();

			// Only an https URL is opened; any other protocol ends the method with no request
			// made.
			if (protocal.equals("https")) {
				httpsConnection = (HttpsURLConnection) url
						.openConnection();

				// set hostname verify
				httpsConnection.setHostnameVerifier(new HostnameVerifier() {
					/*
					 * if verify hostname, this function would be called here
					 * and there's method getDefaultHostnameVerifier to get
					 * default hostname verify
					 */
					@Override
					public boolean verify(String hostname, SSLSession session) {

						// Delegates to the platform default verifier and only logs its answer, so
						// hostname checking behaves as it would without this verifier.
						boolean result = HttpsURLConnection
								.getDefaultHostnameVerifier().verify(hostname,
										session);
						Log.d(LOG_TAG, "hostname verify result is " + result);
						return result;
					}
				});

				// set ssl socket factory
				SSLContext ctx = SSLContext
						.getInstance("TLS");
				// The self store comes from loadCertificateStore; the trust manager reports both
				// verdicts back to this object through onCertificateChecked.
				X509TrustManager mitmX509TrustManager = new MitmTrustManager(
						this, loadCertificateStore(context));
				ctx.init(null,
						new TrustManager[] { mitmX509TrustManager },
						new SecureRandom());
				httpsConnection.setSSLSocketFactory(ctx.getSocketFactory());

				// send request
				httpsConnection.setRequestMethod("GET");
				// The getResponseCode call below drives the handshake, and with it
				// onCertificateChecked and the whole SSL strip check, before the response code is
				// logged.
				httpsConnection.setConnectTimeout(5000);
				// get the response
				int responseCode = httpsConnection.getResponseCode();
				Log.d(LOG_TAG, "response is " + responseCode);
			}

		} catch (Exception exception) {
			exception.printStackTrace();
		} finally {
			if (httpsConnection != null) {
				httpsConnection.disconnect();
			}
		}
	}

	@Override
	public void onCertificateChecked(boolean isValidFromSystem,
			boolean isValidFromSelf, X509Certificate certificate) {
		// A chain trusted by the app's own store gets LEVEL_CLEAR and no certificate details are
		// saved. Otherwise LEVEL_LOW is added, and only a chain the system trusts but the app's
		// store does not is saved with FLAG_ENABLED and its issuer, subject, hash and expiry.
		if (isValidFromSelf) {
			securityInfo.status = securityInfo.status
					| SecurityInfo.LEVEL_CLEAR;
			saveCertificateResult(SecurityInfo.FLAG_DISABLED, certificate);
		} else {
			securityInfo.status = securityInfo.status
					| SecurityInfo.LEVEL_LOW;
			if (isValidFromSystem) {
				saveCertificateResult(SecurityInfo.FLAG_ENABLED, certificate);
			} else {
				saveCertificateResult(SecurityInfo.FLAG_DISABLED, certificate);
			}
		}
		
		// Runs on every handshake callback, whatever the certificate verdict.
		checkSslStrip();
	}

	private void checkSslStrip() {
		InputStream streamFromWebServer = null;
		HttpURLConnection httpURLConnection = null;
		Log.d(LOG_TAG, "start ssl strip check");

		try {
			URL linkUrl = new URL("http://check.service.example/check.html");
			httpURLConnection = (HttpURLConnection) linkUrl
					.openConnection();

			// send request
			httpURLConnection.setRequestMethod("GET");
			httpURLConnection
					.setConnectTimeout(5000);

			// Only an HTTP 200 page is parsed; any other code skips to the blocking step with
			// status unchanged.
			if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				List<String> urlList = new ArrayList<String>();

				/*
				 * get the input stream according the response and parse the
				 * html according the input stream
				 */
				streamFromWebServer = httpURLConnection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(streamFromWebServer, "UTF-8");
				// The page is read as XML, and each a tag whose class is "Pelsavio" and whose href
				// scheme is not https, for example http, is collected. If parsing throws, the
				// catch below swallows it and no high level is added, even for links already
				// collected.
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					switch (eventType) {
					case XmlPullParser.START_TAG:
						if (parser.getName().equals("a")
								&& parser.getAttributeValue(null, "class")
										.equals("Pelsavio")) {
							String urlString = parser.getAttributeValue(null,
									"href");
							Uri uri = Uri.parse(urlString.trim());
							if (!uri.getScheme().equalsIgnoreCase(
									"https")) {
								urlList.add(urlString);
							}
						}
					}
				}

				if (streamFromWebServer != null) {
					streamFromWebServer.close();
				}

				// One non-https link is enough to add LEVEL_HIGH.
				if (urlList.size() > 0) {
					securityInfo.status = securityInfo.status
							| SecurityInfo.LEVEL_HIGH;
				}
			}

		} catch (Exception Exception) {
			Exception.printStackTrace();
		} finally {
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}

		// Any nonzero status, from whichever levels were ORed in above, disables networks when
		// ScanSettings has MITM blocking turned on.
		if (securityInfo.status > 0) {
			if (new ScanSettings(context).isMitmBlocked()) {
				SecurityUtil.disableNetworks(context,
						SecurityInfo.MITM_BLOCK_NETWORK_KEY);
			}
		}
		Log.d(LOG_TAG, "end ssl strip check");
	}

	/**
	 * Always writes ret under "malicious_cert"; only for FLAG_ENABLED does it also store the
	 * issuer and subject common names, a hash of issuer name and serial, and the expiry in
	 * seconds. For example issuer CN "Example CA" with serial 12345 gives hash "Example CA_12345",
	 * and an expiry of 5000 ms is stored as 5.
	 */
	private void saveCertificateResult(int ret, X509Certificate certificate) {
		Log.d(LOG_TAG, "start malicious certificate handle");
		SharedPreferences.Editor edit = context.getSharedPreferences(resultPrefsName, Context.MODE_PRIVATE).edit();

		if (ret == SecurityInfo.FLAG_ENABLED) {
			String issuerName = extractCommonName(certificate.getIssuerDN()
					.getName());
			String subjectName = extractCommonName(certificate
					.getSubjectDN().getName());
			long expireDate = 0;
			String serial = "";
			// If reading expiry or serial throws, whatever was not yet read keeps its default of 0
			// or an empty string.
			try {
				expireDate = certificate.getNotAfter().getTime() / 1000;
				serial = certificate.getSerialNumber().toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String hash = issuerName + "_" + serial;

			edit.putString(SecurityInfo.ISSUER_KEY, issuerName);
			edit.putString(SecurityInfo.NAME_KEY, subjectName);
			edit.putString(SecurityInfo.HASH_KEY, hash);
			edit.putLong(SecurityInfo.EXPIRE_DATE_KEY, expireDate);
		}

		edit.putInt("malicious_cert", ret);
		edit.commit();
		Log.d(LOG_TAG, "end malicious certificate handle");
	}

	/**
	 * Returns the value of the CN attribute from a distinguished name string, or an empty string
	 * when none is found. It walks the commas, treating only unescaped ones as separators; end
	 * marks the start of the current attribute and sta the character after the last comma of
	 * either kind. For "O=Acme, CN=Root\, Inc, C=US" the first segment is O=Acme, the escaped
	 * comma after Root is skipped, and the next segment " CN=Root\, Inc" yields "Root\, Inc" with
	 * the backslash kept.
	 */
	private String extractCommonName(String dn) {
		int pos = dn.indexOf(',');
		String cnKey = "";
		int sta = 0;
		int end = 0;
		while (pos >= 0) {
			// A comma at index 0 is never treated as a separator.
			if (pos > 0) {
				if (!isEscaped(pos, sta, dn)) {
					String temp_sub = dn.substring(end, pos);
					String[] strArray = temp_sub.split("=");
					if (strArray.length >= 2){
						String temp = strArray[0].trim();
						if (temp.equals("CN")) {
							cnKey = temp_sub.substring(temp_sub.indexOf("=") + 1);
							break;
						}
					}
					end = pos + 1;
				}
			}
			sta = pos + 1;
			pos = dn.indexOf(',', sta);
		}
		
		// The last attribute has no trailing comma, so it is checked here; a DN such as "CN=Leaf"
		// with no commas is handled only by this branch and yields "Leaf".
		if (cnKey.equals("")) {
			String temp_sub = dn.substring(end);
			String[] strArray = temp_sub.split("=");
			if (strArray.length >= 2) {
				String temp = strArray[0].trim();
				if (temp.equals("CN")) {
					cnKey = temp_sub.substring(temp_sub.indexOf("=") + 1);
				}
			}
		}
		return cnKey;
	}
	
	/**
	 * Decides whether the comma at pos is escaped: a single backslash just before it escapes it
	 * unless that backslash is itself preceded by another. With two backslashes before the comma,
	 * every backslash from sta up to the comma is counted and an odd count means escaped; so two
	 * backslashes then a comma make a separator, while three make an escaped comma.
	 */
	private static boolean isEscaped(int pos, int sta, String subStr) {
		boolean isEscaped = false;
		int c= 0;
		int count = 0;
		if (pos == 1 && subStr.charAt(pos - 1) == '\\') {
			isEscaped = true;
		} else if (pos > 1 && subStr.charAt(pos - 1) == '\\' && subStr.charAt(pos-2) != '\\') {
			isEscaped = true;
		} else if (pos > 1 && subStr.charAt(pos - 1) == '\\' && subStr.charAt(pos - 2) == '\\'){
			for (c = pos -1; c >= sta; c--) {
				if (subStr.charAt(c) == '\\') {
					count++;
				}	
			} 
			
			if (count%2 != 0) {
				isEscaped = true;
			}
		}
		return isEscaped;
	}

	/**
	 * Builds a KeyStore of the default type holding each file in the app's certificate directory
	 * as a trusted X.509 entry named ca0, ca1 and so on in listing order. A missing directory
	 * gives an empty store; an exception stops loading and returns the store as it stood, or null
	 * if it could not be created.
	 */
	private KeyStore loadCertificateStore(Context context) {
		KeyStore keyStore = null;

		try {
			File certificate_folder = new File(context.getFilesDir()
					+ CertConfig.certDirectory);
			String KeyStoreType = KeyStore.getDefaultType();
			keyStore = KeyStore.getInstance(KeyStoreType);
			// Loading with a null stream creates an empty store, which must happen before entries
			// can be set.
			keyStore.load(null, null);

			if (certificate_folder.exists()) {
				File certificateFiles[] = certificate_folder.listFiles();
				int count = 0;
				for (File certificateFile : certificateFiles) {
					InputStream certificateInputStream = new FileInputStream(
							certificateFile);
					CertificateFactory certificateFactory = CertificateFactory
							.getInstance("X.509");
					Certificate certificate_unit = certificateFactory
							.generateCertificate(certificateInputStream);
					keyStore.setCertificateEntry("ca" + count,
							certificate_unit);

					if (certificateInputStream != null) {
						certificateInputStream.close();
					}
					count++;
				}
			}
		} catch (Exception Exception) {
			Exception.printStackTrace();
		}

		return keyStore;
	}
}
