package com.pelsavio.tmmssuite.wifisecurity;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;
import com.pelsavio.tmmssuite.wifisecurity.rougeaccess.KarmaDetectService;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;
import com.pelsavio.tmmssuite.wifisecurity.utils.WifiProtectionHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import kotlin.Unit;
import module.scanner.core.event.scan.ScanResultEvent;
import standin.WifiCheckerServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Wi-Fi check that the security scan starts (WifiProtectionHelper): WifiCheckService's chain of checks ends in a
 * WifiCheckResult, which WifiEventObserver stores and hands back to the scan.
 */
@RunWith(CoreTestRunner.class)
public class WifiCheckServiceTest {
    private Application app;
    private final List<ScanResultEvent> scanResults = new CopyOnWriteArrayList<>();
    private ServiceController<WifiCheckService> service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the Application of a new process hands its context to AppConfig (one process here runs many)
        AppConfig.init(app);
        new Device().enrol();
        // a new process: no observer registered yet, no attack seen
        Field observer = WifiProtectionHelper.class.getDeclaredField("observer");
        observer.setAccessible(true);
        if (observer.get(null) != null) EventBus.getDefault().unregister(observer.get(null));
        observer.set(null, null);
        ArpAttackHelper.setAttacked(false);
        // the scan turns on the checks, as ScanEntManager does
        ArpAttackHelper.setMitmCheckEnabled(true);
        ArpAttackHelper.setCertificateCheckEnabled(true);
        ArpAttackHelper.setRogueAccessCheckEnabled(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        EventDispatcher.getInstance().subscribe(this, ScanResultEvent.class, event -> {
            scanResults.add(event);
            return Unit.INSTANCE;
        });
        WifiProtectionHelper.startCheck(app);
        Intent started = shadowOf(app).getNextStartedService();
        while (!WifiCheckService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        service = Robolectric.buildService(WifiCheckService.class, started).create();
        Thread.sleep(200);
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        EventDispatcher.getInstance().unsubscribe(this);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    private SharedPreferences results() {
        return app.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Runs the checks that follow a network that answers, with the given test pages, to the end of the chain. */
    private void checkReachableNetwork(boolean stripped, String certificate) throws Exception {
        boolean pinned = certificate.startsWith("pin");
        try (WifiCheckerServer page = WifiCheckerServer.sslStripPage(18090, stripped);
             WifiCheckerServer pin = WifiCheckerServer.pinPages(18443, certificate)) {
            EventBus2.getInstance().post(new WifiCheckEvent("ssl_strip_detect", "wifi_safe"));
            Intent karma = null;
            for (int i = 0; i < 200 && karma == null && scanResults.isEmpty(); i++) {
                Thread.sleep(50);
                karma = shadowOf(app).getNextStartedService();
            }
            if (karma != null) {
                assertEquals(KarmaDetectService.class.getName(), karma.getComponent().getClassName());
                Robolectric.buildService(KarmaDetectService.class, karma).create().startCommand(0, 1);
            }
            await(() -> scanResults.size() == 2);
            assertEquals(1, page.requests.size());
            assertEquals(pinned ? 1 : 0, pin.requests.size());
        }
    }

    @Test
    public void scanWithoutWifiGetsItsNetworkResults() throws Exception {
        service.startCommand(0, 1);
        await(() -> scanResults.size() == 2);

        assertEquals(app.getString(R.string.mitm_attack), scanResults.get(0).getScanningFileName());
        assertEquals(app.getString(R.string.rogue_access), scanResults.get(1).getScanningFileName());
        assertEquals(app.getString(R.string.scan_network), scanResults.get(0).getScanningType());
        assertEquals(SecurityInfo.STATUS_SAFE, results().getInt("mitm", -1));
        assertEquals(0, results().getInt("rogue_access", -1));
    }

    @Test
    public void strippedPageIsAManInTheMiddle() throws Exception {
        // the policy blocks the network of a man in the middle, and the device is on Wi-Fi
        new ScanSettings(app).setMitmBlocked(true);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        checkReachableNetwork(true, "pin-server.p12");

        assertEquals(SecurityInfo.STATUS_RISK, results().getInt("mitm", -1));
        assertEquals(SecurityInfo.STATE_OFF, results().getInt("malicious_cert", -1));
        assertFalse(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled());
    }

    @Test
    public void foreignCertificateIsAMaliciousCertificate() throws Exception {
        checkReachableNetwork(false, "mitm-server.p12");

        assertEquals(SecurityInfo.STATUS_RISK, results().getInt("mitm", -1));
        assertEquals(SecurityInfo.STATE_ON, results().getInt("malicious_cert", -1));
        assertEquals("127.0.0.1", results().getString(SecurityInfo.KEY_ISSUER, null));
        assertTrue(results().getString(SecurityInfo.KEY_HASH, "").startsWith("127.0.0.1_"));
        assertEquals(0, results().getInt("rogue_access", -1));
    }

    @Test
    public void cleanPageAndPinnedCertificateAreSafe() throws Exception {
        checkReachableNetwork(false, "pin-server.p12");

        assertEquals(SecurityInfo.STATUS_SAFE, results().getInt("mitm", -1));
        assertEquals(SecurityInfo.STATE_OFF, results().getInt("malicious_cert", -1));
    }
}
