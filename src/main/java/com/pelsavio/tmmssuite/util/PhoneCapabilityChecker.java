/*
 * Treats a device as phone-capable only when a TelephonyManager is returned, it reports a
 * non-empty device ID, and its phone type is not NONE.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class PhoneCapabilityChecker {

    public static boolean isPhoneCapable(Context ctx) {
        boolean isCapable = false;
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // When there is no telephony service, tm is null and the result stays false.
        if (tm != null) {
            String deviceID = tm.getDeviceId();
            boolean hasImei = deviceID != null && !deviceID.isEmpty();
            boolean hasPhoneType = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
            isCapable = hasImei && hasPhoneType;
        }
        return isCapable;
    }
}
