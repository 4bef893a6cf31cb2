package com.pelsavio.tmmssuite.deviceadmin;

import android.content.Context;

import com.pelsavio.tmmssuite.featurelocker.DeviceAdmin;

/**
 * Tells whether the app's device administrator is active.
 */
public class DeviceAdminChecker {

    private DeviceAdminChecker() {
    }

    public static boolean isAdminActive(Context context) {
        return DeviceAdmin.isAdminActive(context);
    }
}
