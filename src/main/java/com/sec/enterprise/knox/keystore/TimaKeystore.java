/*
 * Declares keystore enable and query methods; its constructor and every method throw
 * RuntimeException when run, so calls compile but fail.
 */
package com.sec.enterprise.knox.keystore;

public class TimaKeystore {

	TimaKeystore() {
		throw new RuntimeException("Stub!");
	}

	public boolean isTimaKeystoreEnabled() {
		throw new RuntimeException("Stub!");
	}

	public boolean enableTimaKeystore(boolean enable) {
		throw new RuntimeException("Stub!");
	}

}
