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
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The licence expiry reminders, shown when the date or time changes. */
@RunWith(CoreTestRunner.class)
public class Notification4LicenseTest {
    private final Device device = new Device();
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Signed in and registered, with the licence that the licence server last reported. */
    private void licence(String bizType, long expiresInMs) {
        PreferenceHelper account = PreferenceHelper.getInstance(device.app);
        account.setAuthKey("ak");
        account.setFinishRegister(true);
        String expiry = String.valueOf((System.currentTimeMillis() + expiresInMs) / 1000);
        account.saveLicenseInfo(new NetworkJobManager.JobInfo("1", bizType, expiry, "N"));
    }

    private String dateChanged(String action) {
        device.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        Notification n = notifications.getNotification(40000);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void trialEndingInFiveDaysAsksToBuyOncePerDay() {
        licence("T", 5 * 86400000L + 3600000L);

        assertEquals("Your license expires in 5 days. Buy now.", dateChanged(Intent.ACTION_DATE_CHANGED));
        ((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        assertNull(dateChanged(Intent.ACTION_TIME_CHANGED));
    }

    @Test
    public void expiredFullLicenceAsksToRenew() {
        licence("F", -86400000L);

        assertEquals("Your license has expired. Renew now.", dateChanged(Intent.ACTION_DATE_CHANGED));
    }

    @Test
    public void noReminderOnOtherDaysOrWithoutALicence() {
        licence("T", 7 * 86400000L + 3600000L);
        assertNull(dateChanged(Intent.ACTION_DATE_CHANGED));

        PreferenceHelper.getInstance(device.app).saveLicenseInfo(new NetworkJobManager.JobInfo("95000515", "", "0", "N"));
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
