package com.pelsavio.tmmssuite.knox;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.b.a.a.f;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Knox: KnoxService creates a container, the policy sync applies the server's Knox policy to it, and it is removed. */
@RunWith(CoreTestRunner.class)
public class KnoxTest {
    private final Device device = new Device();

    @Before
    public void knox2Device() {
        // A Knox 2 device, as KnoxManager finds it when the process starts.
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_2_1);
        KnoxManager.enabled = true;
        KnoxManager.policy = new Knox2X();
    }

    @After
    public void noKnox() {
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_NONE);
        KnoxManager.enabled = false;
        KnoxManager.policy = null;
    }

    private int createContainer() {
        assertTrue(KnoxService.createContainer(device.app));
        device.waitFor(() -> KnoxManager.isContainerValid(device.app), KnoxService.class);
        return KnoxManager.getContainerId(device.app);
    }

    @Test
    public void containerIsCreatedRestrictedAndRemoved() {
        int id = createContainer();
        // the Knox licence's activation, which creation asks for first, is refused; creation goes on
        assertFalse(KnoxManager.getLicense(device.app));

        KnoxManager.getPolicy().applyCameraPolicy(device.app, id, false, true);
        assertFalse(f.a().a(id).e().isCameraEnabled());

        assertTrue(KnoxService.removeContainer(device.app));
        device.waitFor(() -> KnoxManager.getContainerId(device.app) == -1, KnoxService.class);
        assertEquals(null, f.a().a(id));
    }

    private EnterpriseServer enrolled() throws Exception {
        EnterpriseServer server = new EnterpriseServer();
        device.enrol(server);
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
        return server;
    }

    /** Waits for the n-th policy sync to end. */
    private void synced(long n) {
        device.waitFor(() -> shadowOf(device.app).getBroadcastIntents().stream().filter(i -> "com.pelsavio.tmmssuite.SYNCED".equals(i.getAction())).count() >= n);
    }

    private void sync() {
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    @Test
    public void syncAfterCreationAppliesTheServersKnoxPolicy() throws Exception {
        try (EnterpriseServer server = enrolled()) {
            server.policy.put("knox.ini", "[COMMON]\r\nis_enable_knox_container=1\r\n[ACCOUNT]\r\naccount_blocked=spam@mail.com\r\n"
                    + "[RESTRICTION]\r\nis_allow_camera=0\r\n[BROWSER]\r\nis_enable_http_proxy=1\r\nhttp_proxy_server=10.0.0.8\r\nhttp_proxy_port=3128\r\n"
                    + "[PASSWORD]\r\npwd_max_time_to_lock=5\r\n[APP]\r\napp_use_blocked_list=1\r\napp_installation_blocked=com.game\r\n"
                    + "app_required=K1\r\n[K1]\r\nPackageName=com.corp.vpn\r\nVersion=1.0\r\nFile=vpn.apk\r\n");
            server.pushedFiles.put("/officescan/PLS_TMMS_Mobile/appfiles/vpn.apk", new byte[]{'a', 'p', 'k'});
            int id = createContainer();
            // the container's creation syncs the policy
            synced(1);

            assertFalse(f.a().a(id).e().isCameraEnabled());
            assertEquals("10.0.0.8:3128", f.a().a(device.app, id).b().getHttpProxy());
            assertEquals(300, f.a().a(id).c().getMaxTimeToLockSeconds());
            assertEquals("[spam@mail.com]", f.a().a(id).b().getBlackList("com.google").toString());
            assertTrue(f.a().a(device.app, id).a().isBlackListed("com.game"));
            // the app that the policy requires is pushed into the container
            device.waitFor(() -> f.a().a(device.app, id).a().a("com.corp.vpn"), AppPushService.class);

            server.policy.put("knox.ini", "[COMMON]\r\nis_enable_knox_container=0\r\n");
            sync();
            device.waitFor(() -> KnoxManager.getContainerId(device.app) == -1, KnoxService.class);
        }
    }

    @Test
    public void knox1ContainerTakesTheBrowserAndAppPolicy() throws Exception {
        f.setDeviceVersion(f.SdkVersion.KNOX_ENTERPRISE_SDK_VERSION_1_2_0);
        KnoxManager.policy = new Knox1X();
        try (EnterpriseServer server = enrolled()) {
            server.policy.put("knox.ini", "[COMMON]\r\nis_enable_knox_container=1\r\n[BROWSER]\r\nis_enable_http_proxy=1\r\n"
                    + "http_proxy_server=10.0.0.8\r\nhttp_proxy_port=3128\r\n[APP]\r\napp_disabled=com.game\r\n");
            int id = createContainer();
            synced(1);
            assertEquals("10.0.0.8:3128", f.a().a(id).a().getHttpProxy());

            // an app in the container that the policy disables
            assertTrue(KnoxManager.getPolicy().installApplication(device.app, id, "com.game", null));
            sync();
            synced(2);
            assertTrue(f.a().a(id).d().isDisabled("com.game"));
        }
    }
}
