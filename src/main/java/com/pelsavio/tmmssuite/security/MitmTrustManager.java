/*
 * Checks a server chain against two trust managers, one over the system default trust store and
 * one over the store passed in, and reports both verdicts to a SecurityCheckCallback.
 * checkServerTrusted catches the CertificateException from each manager, logs the chain, and
 * passes the chain's last certificate to onCertificateChecked. Client checks do nothing and no
 * accepted issuers are advertised.
 */
package com.pelsavio.tmmssuite.security;

import android.util.Log;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MitmTrustManager implements X509TrustManager {

	private X509TrustManager x509SystemTrustManager = null;
	private X509TrustManager x509SelfTrustManager = null;
	private BaseSecurityCheck.SecurityCheckCallback securityCheckCallback;
	private String LOG_TAG = "MitmTrustManager";

	public MitmTrustManager(BaseSecurityCheck.SecurityCheckCallback callBack,
			KeyStore trustedRootCaKeyStore) {
		super();
		// Passing a null KeyStore makes the factory use the platform's default trusted
		// certificates.
		x509SystemTrustManager = createTrustManager(null);
		x509SelfTrustManager = createTrustManager(trustedRootCaKeyStore);
		securityCheckCallback = callBack;
	}

	@Override
	public void checkClientTrusted(java.security.cert.X509Certificate[] chain,
			String authType) throws CertificateException {

	}

	@Override
	public void checkServerTrusted(java.security.cert.X509Certificate[] chain,
			String authType) throws CertificateException {

		// Both flags start true and are cleared only when the matching manager throws a
		// CertificateException, which is not rethrown.
		boolean isCertificateValidateFromSelf = true;
		boolean isCertificateValidateFromSystem = true;

		try {
			x509SystemTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException CertificateException) {
			Log.d(LOG_TAG, " system cert verify fail");
			isCertificateValidateFromSystem = false;
		}

		try {
			x509SelfTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException CertificateException) {
			Log.d(LOG_TAG, "self cert verify fail");
			isCertificateValidateFromSelf = false;
		}

		Log.d(LOG_TAG,
				"serial number is:" + chain[chain.length - 1].getSerialNumber());
		for (int i = 0; i < chain.length; i++) {
			Log.d(LOG_TAG, "cert " + i + " is:" + chain[i].toString());
		}

		// The chain's last entry is the certificate MitmCheck records when it saves certificate
		// details.
		securityCheckCallback.onCertificateChecked(
				isCertificateValidateFromSystem,
				isCertificateValidateFromSelf,
				chain[chain.length - 1]);
	}

	@Override
	public java.security.cert.X509Certificate[] getAcceptedIssuers() {
		return new X509Certificate[0];
	}
	
	/**
	 * Creates a factory with the default algorithm, held in systemKeyStoreType, initialises it
	 * with the given store and returns its first manager cast to X509TrustManager; any failure
	 * while creating or initialising returns null.
	 */
	private X509TrustManager createTrustManager(KeyStore keyStore) {
		X509TrustManager x509TrustManager = null;
		TrustManager trustManagers[] = null;
		TrustManagerFactory trustManagerFactory = null;

		try {
			String systemKeyStoreType = TrustManagerFactory
					.getDefaultAlgorithm();
			trustManagerFactory = TrustManagerFactory
					.getInstance(systemKeyStoreType);
			trustManagerFactory.init(keyStore);
			trustManagers = trustManagerFactory.getTrustManagers();
		} catch (Exception exception) {
			exception.printStackTrace();
			return null;
		}
		x509TrustManager = (X509TrustManager) trustManagers[0];

		return x509TrustManager;
	}
}
