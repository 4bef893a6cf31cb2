package com.pelsavio.tmmssuite.common.feature;

import android.content.Context;

import com.pelsavio.tmmssuite.license.LicenseStatus;

/**
 * Which licensed features may run: a feature is enabled while the licence has not expired.
 */
public class FeatureManager {
    public enum FeatureId {
        LOST_DEVICE_PROTECTION
    }

    public static boolean isFeatureEnabled(Context context, FeatureId id) {
        return context != null && !LicenseStatus.isLicenseExpired(context);
    }
}
