/*
 * Combines the platform's default trust store with a trust manager built from a supplied KeyStore.
 * A server chain is checked against the default store first, and the custom store is consulted
 * only when that check throws. The accepted issuers of both stores are merged into one array.
 * DownloadMitmCertThread and MitmSocketFactory install this class as the only trust manager of
 * their TLS contexts.
 */
package com.pelsavio.tmmssuite.cert;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CompositeTrustManager implements X509TrustManager {
	private X509TrustManager defaultTrustManager;
	private X509TrustManager customTrustManager;

	public CompositeTrustManager(KeyStore keyStore) throws KeyStoreException {

		try {
			// Passing a null KeyStore to TrustManagerFactory.init makes the factory use the system
			// default trust store.
			this.defaultTrustManager = createTrustManager(null);
			this.customTrustManager = createTrustManager(keyStore);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	private X509TrustManager createTrustManager(KeyStore keyStore)
			throws NoSuchAlgorithmException, KeyStoreException {

		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		// Takes the first manager the factory returns and casts it; the cast throws
		// ClassCastException if that manager is not an X509TrustManager.
		return (X509TrustManager) tmf.getTrustManagers()[0];
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException ce) {
			// Any exception from the custom manager propagates, so a chain is rejected only when
			// both stores reject it.
			customTrustManager.checkServerTrusted(chain, authType);
		}
	}

	public void checkClientTrusted(X509Certificate[] xcs, String string)
			throws CertificateException {
	}

	public X509Certificate[] getAcceptedIssuers() {

		X509Certificate[] DefaultX509Certs = defaultTrustManager
				.getAcceptedIssuers();
		X509Certificate[] CustomX509Certs = customTrustManager
				.getAcceptedIssuers();
		// For example, 150 default and 2 custom issuers give a 152-slot array: default issuers at
		// 0..149 and custom issuers at 150..151.
		X509Certificate[] allX509Certs = Arrays.copyOf(DefaultX509Certs,
				DefaultX509Certs.length + CustomX509Certs.length);
		System.arraycopy(CustomX509Certs, 0, allX509Certs,
				DefaultX509Certs.length, CustomX509Certs.length);
		return allX509Certs;
	}
}
