package com.pelsavio.tmmssuite.antitheft.receiver;

import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antitheft.setting.AntiTheftSetting;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Anti-theft: a lock that the settings keep comes back (local lock action) when the device's user is back. */
@RunWith(CoreTestRunner.class)
public class UserSwitchTest {
    private final Device device = new Device();

    private boolean lockScreenStarted() {
        return shadowOf(device.app).getAllStartedServices().stream()
                .anyMatch(i -> LockScreenUIService.class.getName().equals(i.getComponent().getClassName()));
    }

    @Test
    public void keptLockStartsAgainWhenTheUserComesBack() {
        AntiTheftSetting.setLocked(true);
        AntiTheftSetting.setLockedSim(true);

        device.app.sendBroadcast(new Intent(Intent.ACTION_USER_BACKGROUND));
        device.waitFor(() -> true);
        assertFalse(lockScreenStarted());

        device.app.sendBroadcast(new Intent(Intent.ACTION_USER_FOREGROUND));
        device.waitFor(this::lockScreenStarted);
        assertTrue(AntiTheftSetting.isLocked() && AntiTheftSetting.isLockedSim());
    }
}
