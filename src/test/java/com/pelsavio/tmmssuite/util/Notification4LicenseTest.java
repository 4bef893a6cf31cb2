package com.pelsavio.tmmssuite.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.service.GetLicenseBroadcastReceiver;
import com.pelsavio.tmmssuite.service.JobErrorInfo;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

import standin.LicenseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The licence expiry reminders, shown when the date or time changes. */
@RunWith(CoreTestRunner.class)
public class Notification4LicenseTest {
    private final Device device = new Device();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE));

    private String dateChanged(String action) {
        device.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getNotification(40000);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void noReminderWithTheRefusedLicenceOfASignIn() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            device.signIn(server);
            assertEquals(LicenseServer.NO_LICENSE, PreferenceHelper.getInstance(device.app).getLicenseInfo().jobName);
        }
        assertNull(dateChanged(Intent.ACTION_DATE_CHANGED));
    }

    @Test
    public void endOfServiceErrorShowsTheUpgradeNotice() {
        JobErrorInfo<Object> error = new JobErrorInfo<>();
        error.errorCode = 95000518;
        new GetLicenseBroadcastReceiver().onReceive(device.app,
                new Intent("com.pelsavio.tmmssuite.GetLicenseRequest.erro").putExtra("job_result", error));

        assertEquals("This version is no longer supported. Please upgrade.", notifications.getNotification(50000)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
