/*
 * Declares an entry point with a static getInstance, a version query returning SdkVersion, and
 * synchronized per-profile factories for KnoxManager and KnoxHelper; every body, including the
 * package-private constructor, throws a RuntimeException.
 */
package com.b.a.knox;

import android.content.Context;

import com.b.a.knox.settings.KnoxHelper;

public class KnoxSdk {

	/**
	 * Constants run from 1_0 up to 2_0 with NONE last, so ordinal() rises with version but NONE
	 * has the highest ordinal; comparisons by ordinal must treat NONE separately.
	 */
	public enum SdkVersion {KNOX_ENTERPRISE_SDK_VERSION_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_0_1, KNOX_ENTERPRISE_SDK_VERSION_1_0_2,
		KNOX_ENTERPRISE_SDK_VERSION_1_1_0, KNOX_ENTERPRISE_SDK_VERSION_1_2_0, KNOX_ENTERPRISE_SDK_VERSION_2_0, KNOX_ENTERPRISE_SDK_VERSION_NONE};
	
	KnoxSdk() {
		throw new RuntimeException("Stub!");
    }

	public static KnoxSdk getInstance() {
		throw new RuntimeException("Stub!");
	}

	public SdkVersion getVersion() {
		throw new RuntimeException("Stub!");
	}

	public synchronized KnoxManager getManager(int profileId) {
		throw new RuntimeException("Stub!");
	}

	public synchronized KnoxHelper getHelper(Context ctx, int profileId) {
		throw new RuntimeException("Stub!");
	}
	
}
