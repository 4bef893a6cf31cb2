package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The uninstall gate and the manage-space screen. */
@RunWith(CoreTestRunner.class)
public class UninstallCheckWrapperTest {
    private final Device device = new Device();

    @Test
    public void uninstallAsksForThePasswordWhileAdminIsActive() {
        assertTrue(Robolectric.buildActivity(UninstallCheckWrapper.class).setup().get().isFinishing());

        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        UninstallCheckWrapper wrapper = Robolectric.buildActivity(UninstallCheckWrapper.class).setup().get();
        Intent check = shadowOf(wrapper).getNextStartedActivity();
        assertEquals("com.pelsavio.tmmssuite.enterprise.uninstallprotection.PasswordCheckActivity", check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("uninstall", 0));

        shadowOf(wrapper).receiveResult(check, 101, null);
        assertEquals(check.getComponent(), shadowOf(wrapper).getNextStartedActivity().getComponent());
        shadowOf(wrapper).receiveResult(check, 100, null);
        assertTrue(wrapper.isFinishing());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void manageSpaceClosesFromItsButton() {
        Activity screen = Robolectric.buildActivity(ManageSpace.class).setup().get();
        screen.findViewById(R.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }
}
