package com.pelsavio.tmmssuite.knox;

import android.content.Context;

import com.b.a.a.f;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Knox: KnoxService creates a container that takes the restriction policy, and removes it. */
@RunWith(CoreTestRunner.class)
public class KnoxTest {
    private final Device device = new Device();

    @Test
    public void containerIsCreatedRestrictedAndRemoved() {
        // A Knox 2 device, as KnoxManager finds it when the process starts.
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_1);
        KnoxManager.enabled = true;
        KnoxManager.policy = new Knox2X();
        device.app.getSharedPreferences("KNOX_SHARE", Context.MODE_PRIVATE).edit().putBoolean("LICENSE", true).commit();
        try {
            createRestrictAndRemove();
        } finally {
            f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE);
            KnoxManager.enabled = false;
            KnoxManager.policy = null;
        }
    }

    private void createRestrictAndRemove() {

        assertTrue(KnoxService.createContainer(device.app));
        device.waitFor(() -> KnoxManager.isContainerValid(device.app), KnoxService.class);
        int id = KnoxManager.getContainerId(device.app);

        KnoxManager.getPolicy().applyCameraPolicy(device.app, id, false, true);
        assertFalse(f.a().a(id).e().isCameraEnabled());

        assertTrue(KnoxService.removeContainer(device.app));
        device.waitFor(() -> KnoxManager.getContainerId(device.app) == -1, KnoxService.class);
        assertEquals(null, f.a().a(id));
    }
}
