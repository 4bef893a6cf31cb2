/*
 * Declares browser smart-card authentication switches and a client-certificate alias per host and
 * port on top of SmartCardPolicy. Its constructor, getInstance and every method throw
 * RuntimeException when run, so only compilation against them works.
 */
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

public class SmartCardBrowserPolicy extends SmartCardPolicy {
	SmartCardBrowserPolicy() {
		throw new RuntimeException("Stub!");
	}

	public static SmartCardBrowserPolicy getInstance(Context context) {
		throw new RuntimeException("Stub!");
	}

	public boolean enableAuthentication() {
		throw new RuntimeException("Stub!");
	}

	public boolean disableAuthentication() {
		throw new RuntimeException("Stub!");
	}

	public boolean isAuthenticationEnabled() {
		throw new RuntimeException("Stub!");
	}

	/**
	 * The alias is keyed by the host and port pair, and set, remove and get all take that same
	 * pair.
	 */
	public boolean setClientCertificateAlias(String host, int port,
			String alias) {
		throw new RuntimeException("Stub!");
	}

	public boolean removeClientCertificateAlias(String host, int port) {
		throw new RuntimeException("Stub!");
	}

	public String getClientCertificateAlias(String host, int port) {
		throw new RuntimeException("Stub!");
	}
}
