/*
 * Declares static version-code conversions and an activate call that takes a ProfileSettings built
 * by createSettings, plus accessors returning the imported a_2 and b types; every body throws a
 * RuntimeException.
 */
package com.b.a.knox.settings;

import android.app.enterprise.a_2;
import android.content.Context;

public class KnoxHelper {
	
	public static int parseVersionCode(final String name) {
		throw new RuntimeException("Stub!");
	}
	
	public static int toVersionCode(final int versionId) {
		throw new RuntimeException("Stub!");
	}
	
	public static boolean activate(Context ctx, ProfileSettings settings) {
		throw new RuntimeException("Stub!");
	}
	
	public static ProfileSettings createSettings(String purpose) {
		throw new RuntimeException("Stub!");
	}

	public a_2 getAppPolicy() {
		throw new RuntimeException("Stub!");
	}

	public android.app.enterprise.b getEnterpriseManager() {
		throw new RuntimeException("Stub!");
	}
	

}
