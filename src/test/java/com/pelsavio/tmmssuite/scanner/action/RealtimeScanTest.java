package com.pelsavio.tmmssuite.scanner.action;

import android.content.Intent;
import android.net.Uri;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A newly installed app is scanned at once; one that the patterns list raises the alert and is recorded. */
@RunWith(CoreTestRunner.class)
public class RealtimeScanTest {
    private final Device device = new Device();

    @After
    public void tearDown() {
        DetectedVirusDateHelper.getInstance(device.app).deleteAll();
    }

    private Intent added(String packageName) throws Exception {
        ManualScanTest.install(device, packageName, packageName.contains("bad") ? "PELSAVIO-TEST-TROJAN-SIGNATURE" : "fine");
        device.app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        Intent[] alert = new Intent[1];
        device.waitFor(() -> (alert[0] = shadowOf(device.app).getNextStartedActivity()) != null);
        return alert[0];
    }

    @Test
    public void installedMalwareRaisesTheAlertAndIsRecorded() throws Exception {
        Intent alert = added("com.bad.app");
        assertEquals("com.pelsavio.tmmssuite.enterprise.ui.alert.RealtimeAlert", alert.getComponent().getClassName());
        assertEquals("com.bad.app", alert.getStringExtra("MalwarePackageName"));
        device.waitFor(() -> ManualScanTest.threats(device).contains("com.bad.app"));
        assertTrue(ManualScanTest.threats(device).contains("com.bad.app=ANDROIDOS_TESTTROJAN.A"));
    }
}
