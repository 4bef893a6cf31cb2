package com.pelsavio.tmmssuite.enterprise.register;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.ui.BarcodeScanActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByAdActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrollByEkActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.ManualEnrolActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.RegisteringActivity;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.register.ui.VerifyEnrollEmailActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.license.LicenseStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import standin.DnsServer;
import standin.EnterpriseServer;
import standin.ProxyServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Enrolment through the screens against the enterprise server stand-in. */
@RunWith(CoreTestRunner.class)
public class EnrolmentTest {
    private final Device device = new Device();

    /** The server, holding the key ek-valid. */
    private static EnterpriseServer server() throws java.io.IOException {
        EnterpriseServer server = new EnterpriseServer();
        server.enrollmentKeys.add("ek-valid");
        return server;
    }

    private static <A extends Activity> A open(Class<A> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The local server tab leads to the screen of the server's enrolment method. */
    private Intent manualEnrolment(EnterpriseServer server, Class<?> methodScreen) {
        ManualEnrolActivity manual = Robolectric.buildActivity(ManualEnrolActivity.class).setup().get();
        ((EditText) manual.findViewById(R.id.serverAddress)).setText("127.0.0.1");
        ((EditText) manual.findViewById(R.id.serverPort)).setText(String.valueOf(server.port()));
        manual.findViewById(R.id.lcsEnrolButton).performClick();
        return device.next(manual, methodScreen);
    }

    private EnrollByEkActivity keyScreen(EnterpriseServer server) {
        return open(EnrollByEkActivity.class, manualEnrolment(server, EnrollByEkActivity.class));
    }

    /** The key entered, the EULA screen goes on to registering, which ends on the main tab, registered with the licence on. */
    private void registerWithAValidKey(EnrollByEkActivity keyScreen) {
        ((EditText) keyScreen.findViewById(R.id.enrollKey)).setText("ek-valid");
        keyScreen.findViewById(R.id.ekEnrolButton).performClick();

        TmmsEulaWebView eula = open(TmmsEulaWebView.class, device.next(keyScreen, TmmsEulaWebView.class));

        device.next(open(RegisteringActivity.class, device.next(eula, RegisteringActivity.class)), TmmsEnterpriseMainTab.class);
        assertTrue(RegisterSharedPreferencesHandler.getRegisterState(device.app));
        assertFalse(LicenseStatus.isTrialEnabled(device.app));
        assertFalse(LicenseStatus.isLicenseExpired(device.app));
    }

    @Test
    public void serverThatEnrolsDirectoryAccountsLeadsToTheAccountScreen() throws Exception {
        try (EnterpriseServer server = server()) {
            server.enrollMethod = "1";
            assertEquals("127.0.0.1:" + server.port(),
                    ((RegisterForm) manualEnrolment(server, EnrollByAdActivity.class).getSerializableExtra("registerForm")).getServerUrl());
        }
    }

    @Test
    public void localServerEnrolmentWithAValidKeyRegistersAndTurnsTheLicenceOn() throws Exception {
        try (EnterpriseServer server = server()) {
            registerWithAValidKey(keyScreen(server));
            assertEquals("ek-valid", EnterpriseServer.query(server.requests.get(server.requests.size() - 1).query).get("EK"));
        }
    }

    /** The cloud host is fixed: the Wi-Fi proxy of the settings points the device at the stand-in. */
    private void useWifiProxy(ProxyServer proxy) {
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ProxySettings.saveProxySettings(device.app, "127.0.0.1", String.valueOf(proxy.port()), null, null);
    }

    /** The key screen that the email lookup opens, the domain's DNS server being the stand-in. */
    private Intent lookUp(String email, DnsServer dns) {
        System.setProperty("dns.server", dns.address());
        try {
            // nothing in the program opens the screen: it is opened as its intent would
            VerifyEnrollEmailActivity screen = Robolectric.buildActivity(VerifyEnrollEmailActivity.class).setup().get();
            ((EditText) screen.findViewById(R.id.emailAddress)).setText(email);
            screen.findViewById(R.id.btnNext).performClick();
            return device.next(screen, EnrollByEkActivity.class);
        } finally {
            System.clearProperty("dns.server");
        }
    }

    @Test
    public void cloudTabEnrolsWithTheCloudServerThroughTheWifiProxySetting() throws Exception {
        try (EnterpriseServer server = server(); ProxyServer proxy = new ProxyServer(server.port())) {
            useWifiProxy(proxy);
            ManualEnrolActivity manual = Robolectric.buildActivity(ManualEnrolActivity.class).setup().get();
            ((EditText) manual.findViewById(R.id.enrollKey)).setText("ek-valid");
            manual.findViewById(R.id.ekEnrolButton).performClick();

            Intent eulaIntent = device.next(manual, TmmsEulaWebView.class);
            assertEquals("ccs.pelsavio.com:443", ((RegisterForm) eulaIntent.getSerializableExtra("registerForm")).getServerUrl());
            TmmsEulaWebView eula = open(TmmsEulaWebView.class, eulaIntent);

            device.next(open(RegisteringActivity.class, device.next(eula, RegisteringActivity.class)), TmmsEnterpriseMainTab.class);
            assertTrue(RegisterSharedPreferencesHandler.getRegisterState(device.app));
            assertEquals("ccs.pelsavio.com", RegisterSharedPreferencesHandler.getHostName(device.app));
        }
    }

    @Test
    public void emailLookupFindsTheServerInTheDomainsTxtRecordAndEnrolsWithIt() throws Exception {
        try (EnterpriseServer server = server(); DnsServer dns = new DnsServer()) {
            dns.txt.put("corp.example", "TM_MDM_SERVER={http://127.0.0.1:" + server.port() + "}");
            Intent keyScreen = lookUp("alice@corp.example", dns);
            RegisterForm form = (RegisterForm) keyScreen.getSerializableExtra("registerForm");
            assertEquals("127.0.0.1:" + server.port(), form.getServerUrl());
            assertEquals("alice", form.getDeviceName());
            registerWithAValidKey(open(EnrollByEkActivity.class, keyScreen));
        }
    }

    @Test
    public void emailDomainWithoutTheRecordIsLookedUpWithTheCloudServer() throws Exception {
        try (EnterpriseServer server = server(); ProxyServer proxy = new ProxyServer(server.port());
             DnsServer dns = new DnsServer()) {
            useWifiProxy(proxy);
            server.emails.add("bob@corp.example");
            assertEquals("127.0.0.1:" + server.port(),
                    ((RegisterForm) lookUp("bob@corp.example", dns).getSerializableExtra("registerForm")).getServerUrl());
            assertTrue(server.requests.get(0).body.contains("\"email\":\"bob@corp.example\""));
        }
    }

    @Test
    public void qrCodeEnrolmentInstallsTheServersCaBeforeTheEula() throws Exception {
        try (EnterpriseServer server = server()) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/wifichecker/pin-ca.p12")) {
                keys.load(in, "KEYSTORE_PASSWORD".toCharArray());
            }
            server.ca = keys.getCertificate(keys.aliases().nextElement()).getEncoded();
            server.policyLevel = server.needDownloadCa = 1;
            EnrolmentActivity enrolment = Robolectric.buildActivity(EnrolmentActivity.class).setup().get();
            enrolment.findViewById(R.id.qrCodeEnrollLayout).performClick();
            Intent scan = shadowOf(enrolment).getNextStartedActivity();
            assertEquals(BarcodeScanActivity.class.getName(), scan.getComponent().getClassName());
            shadowOf(enrolment).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("ExtractBarcodeSuccess", true)
                    .putExtra("BarcodeString", "http://127.0.0.1:" + server.port() + "?ek=ek-valid"));

            Intent[] install = new Intent[1];
            device.waitFor(() -> (install[0] = shadowOf(enrolment).getNextStartedActivity()) != null);
            assertEquals("tmmsmdm-ca", install[0].getStringExtra("name"));
            assertArrayEquals(server.ca, install[0].getByteArrayExtra("CERT"));
            shadowOf(enrolment).receiveResult(install[0], Activity.RESULT_OK, null);
            Intent eula = device.next(enrolment, TmmsEulaWebView.class);
            assertEquals("ek-valid", ((RegisterForm) eula.getSerializableExtra("registerForm")).getEnrollKey());
        }
    }

    @Test
    public void aWrongKeyShowsTheInvalidKeyMessageWithoutRegistering() throws Exception {
        try (EnterpriseServer server = server()) {
            EnrollByEkActivity keyScreen = keyScreen(server);
            ((EditText) keyScreen.findViewById(R.id.enrollKey)).setText("ek-wrong");
            keyScreen.findViewById(R.id.ekEnrolButton).performClick();

            device.waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(device.app.getString(R.string.enroll_key_invalid), shadowOf(dialog).getMessage().toString());
            assertFalse(RegisterSharedPreferencesHandler.getRegisterState(device.app));
        }
    }

    @Test
    public void keyThatTheServerRefusesAtRegisteringShowsTheInvalidKeyMessage() throws Exception {
        try (EnterpriseServer server = server()) {
            Register.saveSchema(device.app, 1);
            String port = String.valueOf(server.port());
            RegisterForm form = new RegisterForm("Android Device", "127.0.0.1", port, "127.0.0.1:" + port, "", "", "", "");
            form.setEnrollKey("ek-revoked");
            open(RegisteringActivity.class, new Intent(device.app, RegisteringActivity.class).putExtra("registerForm", form));

            device.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals(device.app.getString(R.string.enroll_key_invalid),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            assertFalse(RegisterSharedPreferencesHandler.getRegisterState(device.app));
            assertTrue(LicenseStatus.isLicenseExpired(device.app));
        }
    }
}
