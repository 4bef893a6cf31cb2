/*
 * Declares static callback registration and version checks, plus accessors that return
 * ComponentPolicy, AppPolicy, BooleanSetting and the imported b and c types. All bodies throw a
 * RuntimeException, so none of these objects can actually be obtained through this class at
 * runtime.
 */
package com.b.a.knox;

import android.app.enterprise.b;

public class KnoxManager {

    public static boolean registerCallback(ResultCallback cb) {
		throw new RuntimeException("Stub!");
	}
	
	/**
	 * Takes a profile id, unlike registerCallback; the callback is a Binder subclass through
	 * IEnterpriseService.Stub.
	 */
	public static boolean registerCallbackAt(int profileId, ResultCallback cb) {
		throw new RuntimeException("Stub!");
	}
	
	public static boolean isSdkVersionAtLeast(int versionCode) {
		throw new RuntimeException("Stub!");
	}

	public b getPolicyManager() {
		throw new RuntimeException("Stub!");
	}
	
	public android.app.enterprise.c getDeviceManager() {
		throw new RuntimeException("Stub!");
	}

	public ComponentPolicy getComponentPolicy() {
		throw new RuntimeException("Stub!");
	}

	public AppPolicy getAppPolicy() {
		throw new RuntimeException("Stub!");
	}

	public BooleanSetting getBooleanSetting() {
		throw new RuntimeException("Stub!");
	}
	
	public boolean isKnoxEnabled() {
		throw new RuntimeException("Stub!");
	}

	public boolean isContainerActive() {
		throw new RuntimeException("Stub!");
	}

}
