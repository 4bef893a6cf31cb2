package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.register.ui.UnRegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.service.SMSRegService;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.PasswordCheckActivity;
import com.pelsavio.tmmssuite.license.LicenseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The REG and UNREG broadcasts and the unregistering screen. */
@RunWith(CoreTestRunner.class)
public class UnregisterTest {
    private final Device device = new Device();

    private boolean registered() {
        return RegisterSharedPreferencesHandler.getRegisterState(device.app);
    }

    @Test
    public void regBroadcastWithAKeyEnrolsOnceTheUserConfirms() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            server.enrollmentKeys.add("ek-valid");
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.REG").putExtra("internetAddress", "127.0.0.1")
                    .putExtra("internetHttpPort", server.port()).putExtra("enrollmentKey", "ek-valid"));
            Intent[] started = new Intent[1];
            device.waitFor(() -> (started[0] = shadowOf(device.app).getNextStartedActivity()) != null, SMSRegService.class);
            assertEquals(TmmsEulaWebView.class.getName(), started[0].getComponent().getClassName());
            assertTrue(started[0].getBooleanExtra("RegisterFromSmsSender", false));

            TmmsEulaWebView confirmation = Robolectric.buildActivity(TmmsEulaWebView.class, started[0]).setup().get();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            device.waitFor(() -> (started[0] = shadowOf(confirmation).getNextStartedActivity()) != null);
            Robolectric.buildActivity(RegisteringActivity.class, started[0]).setup();
            device.waitFor(this::registered);
            assertFalse(LicenseStatus.isLicenseExpired(device.app));
        }
    }

    @Test
    public void unregBroadcastUnregistersAndTurnsTheTrialBackOn() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNREG").putExtra("unreigsterType", 2));
            // The state goes first, the stored registration right after it.
            device.waitFor(() -> !registered() && "N/A".equals(RegisterSharedPreferencesHandler.getTokenString(device.app)));
            assertTrue(LicenseStatus.isTrialEnabled(device.app));
            assertEquals("2", EnterpriseServer.query(server.calls("cgiOsmaOnUnInst.dll").get(0).query).get("TYPE"));
        }
    }

    @Test
    public void serverThatKeepsTheDeviceLeavesItRegistered() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            server.unregisterRc = "502";
            device.enrol(server);
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNREG"));
            device.waitFor(() -> server.calls("cgiOsmaOnUnInst.dll").size() == 1);
            Thread.sleep(100);
            assertTrue(registered());
        }
    }

    @Test
    public void unregisteringScreenAsksForTheUninstallPasswordFirst() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("Enable_Uninstall_Protection", true).commit();
            UnRegisteringActivity screen = Robolectric.buildActivity(UnRegisteringActivity.class).setup().get();
            ShadowActivity.IntentForResult check = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(PasswordCheckActivity.class.getName(), check.intent.getComponent().getClassName());
            assertEquals(1, check.intent.getIntExtra("unregister", 0));

            shadowOf(screen).receiveResult(check.intent, 101, null);
            assertTrue(screen.isFinishing());
            assertTrue(server.calls("cgiOsmaOnUnInst.dll").isEmpty());

            screen = Robolectric.buildActivity(UnRegisteringActivity.class).setup().get();
            check = shadowOf(screen).getNextStartedActivityForResult();
            shadowOf(screen).receiveResult(check.intent, 100, null);
            device.waitFor(() -> !registered());
            assertTrue(LicenseStatus.isTrialEnabled(device.app));
        }
    }
}
