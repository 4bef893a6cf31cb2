/*
 * Supplies Apache HttpClient with TLS sockets from its own context, whose only trust manager is a
 * CompositeTrustManager over the given truststore. A server chain is accepted if the system store
 * or that truststore accepts it. The superclass is still built from the same truststore, and its
 * host name verifier is reused for layered sockets.
 */
package com.pelsavio.tmmssuite.cert;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MitmSocketFactory extends SSLSocketFactory {

	/**
	 * Field initializers run right after super(truststore), so the context exists before the
	 * constructor body calls init on it.
	 */
	SSLContext sslContext = javax.net.ssl.SSLContext.getInstance("TLS");

	public MitmSocketFactory(KeyStore truststore)
			throws NoSuchAlgorithmException, KeyManagementException,
			KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		CompositeTrustManager tm = new CompositeTrustManager(truststore);
		sslContext.init(null, new TrustManager[] { tm }, new SecureRandom());
	}

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the composite-trust context instead of the parent's
		// context.
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory()
				.createSocket(socket, host, port, autoClose);
		// The verifier throws an IOException when the host does not match the certificate, so a
		// mismatched socket is never returned.
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}
}
