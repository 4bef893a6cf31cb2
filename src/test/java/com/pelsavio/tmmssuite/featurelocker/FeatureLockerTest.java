package com.pelsavio.tmmssuite.featurelocker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature locker and device admin: admin is asked for, both receivers report it, and the camera locks through it. */
@RunWith(CoreTestRunner.class)
public class FeatureLockerTest {
    private final Device device = new Device();

    @Test
    public void adminRequestedReportedAndUsedToLockTheCamera() throws Exception {
        device.enrol(8080);
        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);
        FeatureLocker locker = FeatureLockerFactory.create(device.app);

        locker.requestAdmin();
        Intent request = shadowOf(device.app).getNextStartedActivity();
        assertEquals(ForResultActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(101, request.getIntExtra("EXTRA_REQ", 0));
        assertFalse(locker.isAdminActive());

        shadowOf(dpm).setActiveAdmin(admin);
        device.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        device.waitFor(() -> shadowOf(device.app).getBroadcastIntents().stream()
                .filter(i -> "com.pelsavio.tmmssuite.ADMIN_ACTIVE".equals(i.getAction())).count() == 2);

        assertTrue(locker.lockCamera(true));
        assertTrue(dpm.getCameraDisabled(admin));
    }
}
