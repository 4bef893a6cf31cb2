package com.pelsavio.android.base.util;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenViewProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The device checks as the jobs ask them. */
@RunWith(CoreTestRunner.class)
public class DeviceUtilTest {
    private final Device device = new Device();

    /** Locks the device on a device of this phone type; the visibility of the lock screen's emergency call. */
    private int emergencyCall(int phoneType) {
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(phoneType);
        Robolectric.buildService(LockScreenUIService.class).create().startCommand(0, 1);
        return LockScreenViewProvider.getInstance(device.app).getLockView().findViewById(R.id.emergency_call).getVisibility();
    }

    @Test
    public void lockScreenOffersTheEmergencyCallOnlyWithTelephony() {
        assertEquals(View.GONE, emergencyCall(TelephonyManager.PHONE_TYPE_NONE));
        assertEquals(View.VISIBLE, emergencyCall(TelephonyManager.PHONE_TYPE_GSM));
    }
}
