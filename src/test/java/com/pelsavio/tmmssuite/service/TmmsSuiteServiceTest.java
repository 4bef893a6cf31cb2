package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.scanner.action.ManualScanTest;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckService;
import com.pelsavio.tmmssuite.wtp.browseroper.DefaultBrowserBlocker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TmmsSuiteService: the SMS listener commands, the scan command and the messages of its binder. */
@RunWith(CoreTestRunner.class)
public class TmmsSuiteServiceTest {
    private final Device device = new Device();
    private ServiceController<TmmsSuiteService> service;

    private void start(Intent intent) {
        if (service == null) service = Robolectric.buildService(TmmsSuiteService.class).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    private void send(int what) throws Exception {
        new Messenger(service.get().onBind(new Intent())).send(Message.obtain(null, what, 1, 2));
    }

    private boolean smsReceiverRegistered() {
        for (ShadowApplication.Wrapper w : shadowOf(device.app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction("android.provider.Telephony.SMS_RECEIVED")) return true;
        }
        return false;
    }

    @Test
    public void antiSpamCommandsStartAndStopTheSmsListener() {
        start(new Intent().putExtra("AntiSpamCommand", 0));
        assertTrue(TmmsSuiteService.isSmsListening());
        assertTrue(smsReceiverRegistered());

        start(new Intent().putExtra("AntiSpamCommand", 1));
        assertFalse(TmmsSuiteService.isSmsListening());
        assertFalse(smsReceiverRegistered());
    }

    @Test
    public void scanCommandRecordsTheThreatsOfTheInstalledApps() throws Exception {
        // the scan databases outlive the test's app: cleared before and after, as the scan screen's tests do
        ManualScanTest records = new ManualScanTest();
        records.clearScanRecords();
        try {
            ManualScanTest.install(device, "com.bad.app", "dex PELSAVIO-TEST-TROJAN-SIGNATURE dex");
            ManualScanTest.install(device, "com.clean.app", "dex clean dex");
            start(new Intent().putExtra("cmd", 1));

            device.waitFor(() -> ScanThread.getCurrentInstance() != null
                    && ScanThread.getCurrentInstance().getState() == Thread.State.TERMINATED
                    && ManualScanTest.threats(device).contains("com.bad.app"), WifiCheckService.class);
            assertEquals("[com.bad.app=ANDROIDOS_TESTTROJAN.A]", ManualScanTest.threats(device));
        } finally {
            records.clearScanRecords();
        }
    }

    @Test
    public void settingChangeMessagesRescanTheBookmarksOnlyUnderALicence() throws Exception {
        device.app.getSharedPreferences("wtppc_preference", Context.MODE_PRIVATE).edit().putBoolean("wrsstatus", true).commit();
        SharedPreferences scan = device.app.getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
        start(new Intent());
        device.waitFor(() -> "Quit".equals(scan.getString("KEY_BMSCAN_STATUS", "")));
        scan.edit().clear().commit();

        send(1);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", scan.getString("KEY_BMSCAN_STATUS", ""));

        device.enrol();
        send(1);
        device.waitFor(() -> "Quit".equals(scan.getString("KEY_BMSCAN_STATUS", "")));
    }

    @Test
    public void leftBlockPageClearsTheIgnoredAddressSixSecondsLaterWithoutHoldingTheMainThread() throws Exception {
        DefaultBrowserBlocker.setIgnoredUrl(true, "http://bad.example/");
        start(new Intent());
        send(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DefaultBrowserBlocker.isIgnoredUrl("http://bad.example/"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(DefaultBrowserBlocker.isIgnoredUrl("http://bad.example/"));
    }
}
