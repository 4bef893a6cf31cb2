package com.pelsavio.tmmssuite.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.b.a.a.e;
import com.b.a.a.f;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.robolectric.Shadows.shadowOf;

/** The server's Knox container commands, on a Knox 2 device with the app's container. */
@RunWith(CoreTestRunner.class)
public class KnoxCommandTest {
    private final Device device = new Device();
    private EnterpriseServer server;
    private e container;

    @Before
    public void setUp() throws Exception {
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_1);
        KnoxManager.enabled = true;
        KnoxManager.policy = new Knox2X();
        server = new EnterpriseServer();
        device.enrol(server);
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
        KnoxService.createContainer(device.app);
        device.waitFor(() -> KnoxManager.isContainerValid(device.app), KnoxService.class);
        container = f.a().a(KnoxManager.getContainerId(device.app));
    }

    @After
    public void tearDown() {
        server.close();
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE);
        KnoxManager.enabled = false;
        KnoxManager.policy = null;
    }

    private void command(String action) {
        device.app.sendBroadcast(new Intent(action), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    @Test
    public void containerCommandsLockAndUnlockTheContainer() {
        command("com.pelsavio.tmmssuite.Knox.DisableContainer");
        device.waitFor(container::isLocked);
        command("com.pelsavio.tmmssuite.Knox.EnableContainer");
        device.waitFor(() -> !container.isLocked());
    }
}
