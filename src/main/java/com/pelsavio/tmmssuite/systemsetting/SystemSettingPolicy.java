/*
 * Holds the system settings protection switch and the stored password, read from the private
 * SystemSettingPolicy preferences.
 */
package com.pelsavio.tmmssuite.systemsetting;

import android.content.Context;
import android.content.SharedPreferences;

public class SystemSettingPolicy {
	private boolean enabled = false;
	private String password;
	
	private static SystemSettingPolicy instance = null;
	
	private SystemSettingPolicy() {}

	public boolean isEnabled() {
		return enabled;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Each call rereads both values into the shared instance, so every holder sees the latest
	 * saved settings; unset values give false and null.
	 */
	public static synchronized SystemSettingPolicy getInstance(Context c) {
		SharedPreferences preferences = c.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
		if (instance == null) {
			instance = new SystemSettingPolicy();
		}
		instance.enabled = preferences.getBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", false);
		instance.password = preferences.getString("SYSTEM_SETTING_PROTECTED_PASSWORD", null);
		return instance;
	}
	
}
