package com.pelsavio.tmmssuite.license;

import android.content.Context;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The licence of the enterprise mode is the enrolment, while the policy keeps the AC switch on. */
@RunWith(CoreTestRunner.class)
public class LicenseStatusTest {
    private final Device device = new Device();

    @Test
    public void enterpriseLicenceFollowsEnrolmentAndTheAcSwitch() {
        assertTrue(LicenseStatus.isLicenseExpired(device.app));

        device.enrol(8080);
        assertFalse(LicenseStatus.isLicenseExpired(device.app));

        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("AC_Status", false).commit();
        assertTrue(LicenseStatus.isLicenseExpired(device.app));
    }
}
