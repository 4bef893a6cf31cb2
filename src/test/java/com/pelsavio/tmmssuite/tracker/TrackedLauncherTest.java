package com.pelsavio.tmmssuite.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The notifications' trampoline screen and the install referrer receiver. */
@RunWith(CoreTestRunner.class)
public class TrackedLauncherTest {
    private final Device device = new Device();

    private Intent launch(Intent intent) {
        Activity launcher = Robolectric.buildActivity(TrackedLauncher.class, intent).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(launcher).getNextStartedActivity();
    }

    private String target(int trigger, int showType) {
        Intent next = launch(new Intent().putExtra(TrackedLauncher.TRIGGER_EXTRA_KEY, trigger).putExtra("showtype", showType));
        return next.getComponent().getClassName().replace("com.pelsavio.tmmssuite.enterprise.ui.", "");
    }

    @Test
    public void eachTriggerOpensItsScreen() {
        assertEquals("TmmsEnterpriseMainTab", target(TrackedLauncher.TRIGGER_EXPIRED_ALERT, 2));
        assertEquals("security.ScanningActivity", target(TrackedLauncher.TRIGGER_EXPIRED_ALERT, 1));
        assertEquals("antispam.CallBlockHistoryActivity", target(TrackedLauncher.TRIGGER_CALL_BLOCKED, 0));
        assertEquals("antispam.SmsBlockHistoryActivity", target(TrackedLauncher.TRIGGER_TEXT_BLOCKED, 0));
        assertEquals("security.UpdateLog", target(TrackedLauncher.TRIGGER_UPDATE, 0));
        assertEquals("security.ScanningActivity", target(TrackedLauncher.TRIGGER_MANUAL_SCAN, 0));
        assertNull(launch(new Intent()));
    }

    @Test
    public void installReferrerIsStored() {
        device.app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=store&utm_campaign=spring&utm_content=user@example.com"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("spring", device.app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getString("utm_campaign", null));
        assertEquals("store", device.app.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).getString("utm_source", null));
        assertEquals("user@example.com", device.app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).getString("PreFillEmail", null));
    }
}
