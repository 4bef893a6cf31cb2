/*
 * Builds an Apache HTTP client for HTTP/1.1 with 20-second connect and read timeouts, plain and
 * TLS schemes on ports 80 and 443, and a thread-safe pooled connection manager. All setup happens
 * in the constructor, which stores the client and manager in fields; httpPost starts null.
 */
package com.pelsavio.tmmssuite.util;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class MailAddressPost {
	private final static String LOG_TAG = "MailAddressPost";
	private HttpClient client = null;
	private BasicHttpParams params = null;
	private SchemeRegistry schemes = null;
	private ClientConnectionManager connManager = null;
	private HttpPost httpPost = null;

	public MailAddressPost() {
		this.params = new BasicHttpParams();
		HttpProtocolParams.setVersion(this.params, HttpVersion.HTTP_1_1);

		HttpProtocolParams.setContentCharset(this.params, "ISO-8859-1");

		// With expect-continue, a request carrying a body first sends its headers and waits for
		// the server's 100 response.
		HttpProtocolParams.setUseExpectContinue(this.params, true);
		HttpConnectionParams.setConnectionTimeout(this.params, 20000);
		HttpConnectionParams.setSoTimeout(this.params, 20000);
		HttpConnectionParams.setSocketBufferSize(this.params, 8192);
		HttpConnectionParams.setTcpNoDelay(this.params, true);
		this.schemes = new SchemeRegistry();
		this.schemes.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		this.schemes.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));

		// Allows up to 10 connections per route; the params must hold this before the connection
		// manager is built from them.
		ConnManagerParams.setMaxConnectionsPerRoute(params,
				new ConnPerRouteBean(10));
		this.connManager = new ThreadSafeClientConnManager(params, schemes);
		// The client shares the same params and pooled manager, so its requests follow the
		// settings above.
		this.client = new DefaultHttpClient(connManager, params);
	}
}
