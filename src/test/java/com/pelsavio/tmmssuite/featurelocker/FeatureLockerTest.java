package com.pelsavio.tmmssuite.featurelocker;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockPhone;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.reciver.LockReceiver;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature locker and device admin: admin is asked for, both receivers report it, and the camera locks through it; disabling it locks for uninstall protection. */
@RunWith(CoreTestRunner.class)
public class FeatureLockerTest {
    private final Device device = new Device();

    @Test
    public void adminRequestedReportedAndUsedToLockTheCamera() throws Exception {
        device.enrol();
        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);
        // the user has since turned the device admin off
        dpm.removeActiveAdmin(admin);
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

    @Test
    public void adminDisableLocksForUninstallProtectionWarnsAndIsReported() {
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("Enable_Uninstall_Protection", true).commit();
        ComponentName[] admins = {new ComponentName(device.app, TMMSDeviceAdminReceiver.class),
                new ComponentName(device.app, com.pelsavio.tmmssuite.deviceadmin.receiver.TMMSDeviceAdminReceiver.class)};
        List<CharSequence> warnings = new ArrayList<>();
        for (ComponentName admin : admins) {
            device.app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null,
                    new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            warnings.add(getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING));
                        }
                    }, null, 0, null, null);
        }
        Intent[] started = new Intent[1];
        device.waitFor(() -> warnings.size() == 2 && (started[0] = shadowOf(device.app).getNextStartedActivity()) != null);
        assertEquals(LockScreenActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(device.app.getString(R.string.deactivate_admin_warning_ent), warnings.get(1).toString());
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream().anyMatch(i -> "com.pelsavio.tmmssuite.UNINSTALL_LOCK".equals(i.getAction())
                && device.delivers(i, LockReceiver.class)));

        for (ComponentName admin : admins) {
            device.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED).setComponent(admin));
        }
        device.waitFor(() -> shadowOf(device.app).getBroadcastIntents().stream()
                .filter(i -> "com.pelsavio.tmmssuite.ADMIN_DEACTIVE".equals(i.getAction())).count() == 2);
        LockPhone.canLeave = true;
    }
}
