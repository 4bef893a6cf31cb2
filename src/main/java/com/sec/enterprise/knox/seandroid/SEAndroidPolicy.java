/*
 * Declares policy intent names, integer codes and method signatures. The package-private
 * constructor, getInstance and every method throw RuntimeException when run, so code compiles
 * against these names but any call fails at run time. Only the constants are usable, since static
 * final strings and ints are compile-time values inlined into calling code.
 */
package com.sec.enterprise.knox.seandroid;

import android.content.Context;

public class SEAndroidPolicy {
	/**
	 * Intent action and extra names as plain strings, for use in broadcasts and intent filters
	 * without calling into the class.
	 */
	public static final String ACTION_SEANDROID_POLICY_CHANGED = "mdm.intent.action.seandroid.policy.state.changed";
	public static final String ACTION_SEANDROID_POLICY_ENFORCED = "mdm.intent.action.seandroid.policy.enforced";
	public static final String EXTRA_NEW_STATE = "mdm.intent.extra.seandroid.state";
	/**
	 * The four groups of int codes (NONE to ALL, the two agents, the three POLICY_SET results) are
	 * separate sets, and their values overlap across groups, so a code only has meaning next to
	 * its own group.
	 */
	public static final int NONE = 0;
	public static final int DENIAL_ONLY = 1;
	public static final int ALL = 2;
	public static final int MDM_AGENT = 1;
	public static final int SPOTA_AGENT = 2;
	public static final int POLICY_SET_OK = 0;
	public static final int POLICY_SET_FAILED = -1;
	public static final int POLICY_SET_REFUSED = -2;
	
	/**
	 * Package-private, so getInstance is the only public way to get an instance, and it throws as
	 * well.
	 */
	SEAndroidPolicy() {
		throw new RuntimeException("Stub!");
	}
	
	public static SEAndroidPolicy getInstance(Context context) {
		throw new RuntimeException("Stub!");
	}

	public int setFileContexts(byte[] data) {
		throw new RuntimeException("Stub!");
	}

	public int setPropertyContexts(byte[] data) {
		throw new RuntimeException("Stub!");
	}

	public int setSEAppContexts(byte[] data) {
		throw new RuntimeException("Stub!");
	}

	public int setSELinuxPolicy(byte[] data) {
		throw new RuntimeException("Stub!");
	}

	public int setMacPermission(byte[] data) {
		throw new RuntimeException("Stub!");
	}

	public String getSEInfoFromPackageName(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public String getSEInfoFromCertificate(String certificate) {
		throw new RuntimeException("Stub!");
	}

	public String getDomainFromPackageName(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public String getDataTypeFromPackageName(String packageName) {
		throw new RuntimeException("Stub!");
	}

	public String getDomain(String packageName, String certificate) {
		throw new RuntimeException("Stub!");
	}

	public String getDataType(String packageName, String certificate) {
		throw new RuntimeException("Stub!");
	}

	public int getSEAndroidAgent() {
		throw new RuntimeException("Stub!");
	}

	public boolean getSELinuxMode() {
		throw new RuntimeException("Stub!");
	}

	public boolean amsGetEnforce() {
		throw new RuntimeException("Stub!");
	}

	public int amsSetEnforce(boolean enforce) {
		throw new RuntimeException("Stub!");
	}

	public boolean setSELinuxEnforcing() {
		throw new RuntimeException("Stub!");
	}

	public int revokeSELinuxPolicy() {
		throw new RuntimeException("Stub!");
	}

	public int amsSetLogLevel(int level) {
		throw new RuntimeException("Stub!");
	}
}
