package com.pelsavio.tmmssuite.scan.core;

import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The scan keeps its process in the foreground, with the scan notification, until it ends. */
@RunWith(CoreTestRunner.class)
public class ScanGuardServiceTest {
    @Test
    public void runningScanStaysInForegroundUntilItEnds() {
        Device device = new Device();
        ScanGuardService.Companion.startGuardService(device.app);
        device.runServices(ScanGuardService.class);
        ScanGuardService service = device.service(ScanGuardService.class);
        assertEquals(ManualScanNotification.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("manual_scan_notification_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertFalse(shadowOf(service).isStoppedBySelf());

        // the scan ends: the service leaves half a second later
        shadowOf(Looper.getMainLooper()).idle();
        ScanGuardService.Companion.postScanEvent();
        device.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(service).isStoppedBySelf();
        });
    }
}
