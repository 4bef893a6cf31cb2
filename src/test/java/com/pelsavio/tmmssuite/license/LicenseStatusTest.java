package com.pelsavio.tmmssuite.license;

import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The licence of the enterprise mode is the enrolment, while the policy keeps the AC switch on. */
@RunWith(CoreTestRunner.class)
public class LicenseStatusTest {
    private final Device device = new Device();

    @Test
    public void enterpriseLicenceFollowsEnrolmentAndTheAcSwitch() throws Exception {
        assertTrue(LicenseStatus.isLicenseExpired(device.app));

        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            assertFalse(LicenseStatus.isLicenseExpired(device.app));

            // the server turns the AC switch off, and the next sync takes it
            server.policy.put("global.ini", "[ACStatus]\r\nAC_Status=0\r\n");
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            device.waitFor(() -> LicenseStatus.isLicenseExpired(device.app));
        }
    }
}
