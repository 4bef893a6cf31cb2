/*
 * Declares email smart-card settings per account on top of SmartCardPolicy: an authentication
 * check, separate signature and encryption certificates, and whether credentials are required. Its
 * constructor, getInstance and every method throw RuntimeException when run, so calls compile but
 * fail.
 */
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

public class SmartCardEmailPolicy extends SmartCardPolicy {
	SmartCardEmailPolicy() {
		throw new RuntimeException("Stub!");
	}

	public static SmartCardEmailPolicy getInstance(Context context) {
		throw new RuntimeException("Stub!");
	}

	public boolean isAuthenticationEnabled() {
		throw new RuntimeException("Stub!");
	}

	public String getSMIMESignatureCertificate(String account) {
		throw new RuntimeException("Stub!");
	}

	public String getSMIMEEncryptionCertificate(String account) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeSMIMESignatureCertificate(String account) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeSMIMEEncryptionCertificate(String account) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Signature and encryption certificates are handled separately per account, each with its own
	 * get, remove and force-set method taking the account and an alias.
	 */
	public boolean setForceSMIMESignatureCertificate(String account, String alias) {
		throw new RuntimeException("Stub!");
	}

	public boolean setForceSMIMEEncryptionCertificate(String account, String alias) {
		throw new RuntimeException("Stub!");
	}

	/**
	 * Pairs with isCredentialRequired below, which reads back the per-account flag this sets.
	 */
	public boolean requireCredentials(String account, boolean require) {
		throw new RuntimeException("Stub!");
	}

	public boolean isCredentialRequired(String account) {
		throw new RuntimeException("Stub!");
	}
}
