/*
 * Sets securityInfo.status from the system development-settings flag: 1 gives STATE_ON, 0 gives
 * STATE_OFF, and any other value or a missing setting leaves status unchanged.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class DevelopmodeCheck extends BaseSecurityCheck {

	public DevelopmodeCheck(SecurityInfo nsi, Context c) {
		super(nsi, c);
	}

	@Override
	public void performCheck() {
		int develop_state = SecurityInfo.UNKNOWN_STATUS;
		try {
			// Settings.Global exists from SDK 17; older releases read the same key from
			// Settings.Secure.
			if (Build.VERSION.SDK_INT >= 17) {
				develop_state = Settings.Global.getInt(context.getContentResolver(),
						Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
			} else {
				develop_state = Settings.Secure.getInt(context.getContentResolver(),
						Settings.Global.DEVELOPMENT_SETTINGS_ENABLED);
			}
		} catch (Settings.SettingNotFoundException e) {
			develop_state = SecurityInfo.UNKNOWN_STATUS;
			e.printStackTrace();
		}
		if (develop_state == 1) {
			securityInfo.status = SecurityInfo.STATE_ON;
		} else if (develop_state == 0) {
			securityInfo.status = SecurityInfo.STATE_OFF;
		}
	}

}
