package com.pelsavio.tmmssuite.service;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.common.AppExecutors;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.concurrent.ThreadPoolExecutor;

import standin.LicenseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Remote commands: the FCM opCodes and the legacy push registration and command confirmation. */
@RunWith(CoreTestRunner.class)
public class PushTest {
    private LicenseServer server;
    private Device device;
    private KeyguardManager keyguard;

    @Before
    public void setUp() throws Exception {
        server = new LicenseServer();
        device = new Device();
        keyguard = (KeyguardManager) device.app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void push(String opCode) {
        Robolectric.buildService(FcmService.class).get()
                .onMessageReceived(new RemoteMessage.Builder("server").addData("opCode", opCode).build());
    }

    @Test
    public void lockCommandLocksTheScreenAndTokenIsKept() {
        device.enrol();
        push("LOCK");
        device.waitFor(keyguard::isKeyguardLocked);

        Robolectric.buildService(FcmService.class).get().onNewToken("token-2");
        assertEquals("token-2", FcmRegAgent.loadToken());
        assertEquals("token-2", PrefsUtil.get(device.app, "fcm_token", ""));
    }

    @Test
    public void lockIsRefusedWithoutALicence() throws Exception {
        ThreadPoolExecutor commands = (ThreadPoolExecutor) AppExecutors.getInstance().getExecutor();
        long handled = commands.getCompletedTaskCount();
        push("LOCK");
        device.waitFor(() -> commands.getCompletedTaskCount() > handled);
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    public void legacyPushRegistersTheDestinationAndConfirmsACommand() throws Exception {
        device.enrol();
        PreferenceHelper account = PreferenceHelper.getInstance(device.app);
        device.signIn(server);

        NetworkCommunicationService.startNetworkJob(device.app,
                new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "dest-1"));
        device.waitFor(() -> "dest-1".equals(account.getRegistrationId()), NetworkCommunicationService.class);
        assertEquals("dest-1", server.destinations.get(account.getUniqueId()));

        server.commands.put("T1", "LOCK");
        NetworkCommunicationService.startNetworkJob(device.app,
                new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("TransactionID", "T1"));
        device.waitFor(() -> server.requests.stream().anyMatch(r -> r.path.equals("/TMPN/AcceptedCommand")),
                NetworkCommunicationService.class);
        assertEquals(true, keyguard.isKeyguardLocked());
        String accepted = server.requests.stream().filter(r -> r.path.equals("/TMPN/AcceptedCommand")).findFirst().get().body;
        assertEquals("LOCK", new JSONObject(accepted).getJSONObject("AcceptedCommandRequest").getString("Command"));
    }
}
