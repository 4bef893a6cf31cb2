/*
 * Holds one Wi-Fi network policy as public fields and turns them into the values needed to
 * configure that network: a security level from 0 to 3, a quoted SSID, an EAP method name and
 * decrypted secrets. Both password getters go through decryptValue. It reads the RSA key stored at
 * registration, Base64-decodes the key and the value, decrypts through decryptRsa and returns null
 * if any step fails. A Context is needed only to reach that stored key. Anonymous identity,
 * private-key password and both certificate paths are always the empty string.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.devconfig;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.magicsms.util.RSA;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;


public class WifiConfigPolicy {
	private static final String LOG_TAG = "tmmssuite.WifiConfigPolicy";

	public int securityType = 0;
	public boolean hidden = false;
	public String ssid = null;
	public String password = null;
	public boolean tlsEnabled = false;
	public boolean ttlsEnabled = false;
	public boolean peapEnabled = false;
	public String identity = null;
	public String phase2Password = null;

	private String phase2Protocol = null;

	public String getPhase2Protocol() {
		return this.phase2Protocol;
	}

	public void setPhase2Protocol(String phase2Protocol) {
		this.phase2Protocol = phase2Protocol;
	}

	/**
	 * Maps securityType 1 to 1, 2 to 2, and 4, 5 or 6 to 3; 0, 3 and every other value give 0.
	 */
	public int getSecurityLevel() {
		int level = 0;
		switch (securityType) {
		case 1:
			level = 1;
			break;
		case 2:
			level = 2;
			break;
		case 4:
		case 5:
		case 6:
			level = 3;
			break;
		default:
			break;
		}

		return level;
	}

	public String getQuotedSsid() {
		if (ssid == null || ssid.length() == 0)
			return null;

		return quote(ssid);
	}

	/**
	 * Null or empty input returns null rather than a bare pair of quotes, so getQuotedSsid yields
	 * null when no SSID is set; for example office becomes office wrapped in double quotes.
	 */
	public String quote(String value) {
		if (value == null || value.length() == 0)
			return null;

		return "\"" + value + "\"";
	}

	public String getPassword(Context context) {
		return decryptValue(password, context);
	}

	public boolean isHidden() {
		return hidden;
	}

	public String getEapMethod() {
		// When several flags are true, PEAP wins over TLS and TLS wins over TTLS; with none set
		// the method is the empty string.
		return peapEnabled ?
				"PEAP" :
					tlsEnabled ?
							"TLS" : 
								ttlsEnabled ?
										"TTLS" : "";
	}

	public String getIdentity() {
		return identity;

	}

	public String getPhase2Password(Context context) {
		return decryptValue(phase2Password,context);
	}

	public String getAnonymousIdentity() {

		return "";
	}

	public String getPrivateKeyPassword() {

		return "";
	}

	public String getCaPath() {

		return "";
	}

	public String getUserCertPath() {

		return "";
	}

	// Base64-decodes the value and decrypts it with the stored RSA key; the last byte of the result is dropped
	private String decryptValue(String value, Context context) {
		String result = null;

		if (value != null && value.length() != 0) {
			String rsaKey = RegisterSharedPreferencesHandler
					.getPublicRsaKey(context);

			// A stored key equal to N/A is treated as no key, and the result stays null.
			if ("N/A".equals(rsaKey)) {
				Log.w(LOG_TAG,
						"There is no PublicRSAkey, fail to get wifi password");
			} else {
				byte[] rsaKeyBuffer = decodeBase64(rsaKey.getBytes());

				byte[] valueBuffer = decodeBase64(value.getBytes());

				if (null == valueBuffer) {
					Log.w(LOG_TAG,
							"decodeResult is null, fail to get wifi password");
				} else {
					valueBuffer = decryptRsa(valueBuffer, rsaKeyBuffer);
				}


				// Null here covers both a failed Base64 decode and a failed decryption; a one-byte
				// result gives the empty string.
				if (valueBuffer != null && valueBuffer.length > 0) {
					result = new String(valueBuffer, 0, valueBuffer.length - 1);
				}
			}
		}

		return result;
	}

	private byte[] decodeBase64(byte[] value) {
		return org.apache.commons.codec.binary.Base64.decodeBase64(value);
	}

	private byte[] decryptRsa(byte[] value, byte[] key) {
		byte[] result = null;

		// Any exception from RSA.decryptChunked is logged and becomes a null result, so callers
		// only ever see null, never the exception.
		try {
			result = RSA.decryptChunked(value, key);
		} catch (Exception e) {
			Log.w(LOG_TAG, "decryptRSA exception, fail to get wifi password");
			e.printStackTrace();
		}

		return result;
	}
}
