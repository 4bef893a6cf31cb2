/*
 * Reports whether USB debugging is enabled. It reads ADB_ENABLED from Settings.Global on API 17
 * and later, or from Settings.Secure before that, and maps 1 and 0 to STATE_ON and STATE_OFF in
 * securityInfo.status.
 */
package com.pelsavio.tmmssuite.security;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

public class UsbCheck extends BaseSecurityCheck {

	public UsbCheck(SecurityInfo securityInfo, Context context) {
		super(securityInfo, context);
	}

	@Override
	public void performCheck() {
        int state = SecurityInfo.UNKNOWN_STATUS;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                state = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ADB_ENABLED);
            } else {
                state = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ADB_ENABLED);
            }
        } catch (Settings.SettingNotFoundException e) {
            state = SecurityInfo.UNKNOWN_STATUS; // UNKNOWN
            e.printStackTrace();
        }

        // For a missing setting, or any value other than 1 or 0, securityInfo.status is left as it
        // was, such as the default 0.
        if (state == 1) {
            securityInfo.status = SecurityInfo.STATE_ON;
        } else if (state == 0) {
            securityInfo.status = SecurityInfo.STATE_OFF;
        }
	}

}
