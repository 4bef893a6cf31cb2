package com.pelsavio.tmmssuite.updateproduct;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.update.CancelUpdate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowStatFs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.EnterpriseServer;
import standin.LicenseServer;
import standin.PatternServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product update service, its install screen and cancel action, and the PMAC upgrade notice. */
@RunWith(CoreTestRunner.class)
public class ProductUpdateTest {
    private final Device device = new Device();
    private final NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notifications = shadowOf(nm);

    private String text(int id) {
        Notification n = notifications.getNotification(id);
        return n == null ? null : n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void update() {
        Robolectric.buildService(UpdateProductService.class).create().startCommand(0, 1);
    }

    @Test
    public void updateWithoutAnUpdateSourceEndsInTheFailureNotice() {
        update();

        device.waitFor(() -> text(UpdateProductService.resultNotificationId) != null);
        assertEquals("The update failed.", text(UpdateProductService.resultNotificationId));
        assertNull(notifications.getNotification(UpdateProductService.progressNotificationId));
    }

    /** The product update, started in a process on a device enrolled with the server, the AU server holding a newer product. */
    private void updateOnAnEnrolledDevice(EnterpriseServer server, PatternServer au) {
        au.productVersion = "99.0";
        au.productPackage = "apk".getBytes(StandardCharsets.UTF_8);
        device.enrol(server);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
        // the process starts on the enrolled device
        device.app.onCreate();
        device.runServices(TmmsSuiteServiceEnterprise.class);
        update();
    }

    @Test
    public void updateOfAnEnrolledDeviceDownloadsTheNewerProductFromTheAuServer() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer(); PatternServer au = new PatternServer()) {
            updateOnAnEnrolledDevice(server, au);

            device.waitFor(() -> text(UpdateProductService.resultNotificationId) != null);
            Intent install = shadowOf(notifications.getNotification(UpdateProductService.resultNotificationId).contentIntent).getSavedIntent();
            assertEquals(InstallProductActivity.class.getName(), install.getComponent().getClassName());
            assertArrayEquals(au.productPackage, Files.readAllBytes(Paths.get(install.getStringExtra("apk_path"))));
        }
    }

    @Test
    public void updateWaitsForTheNetworkAndStopsAtEndOfService() {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        update();
        assertEquals("The update failed because of a network problem.", text(UpdateProductService.resultNotificationId));

        nm.cancelAll();
        device.app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putBoolean("EOSKEY", true).commit();
        update();
        assertEquals(0, notifications.size());
    }

    @Test
    public void cancelActionOfTheProgressNoticeStopsTheDownload() throws Exception {
        CountDownLatch cancelled = new CountDownLatch(1);
        try (EnterpriseServer server = new EnterpriseServer(); PatternServer au = new PatternServer() {
            @Override
            protected Reply answer(Request request) {
                // the package arrives once the user has cancelled
                if (request.path.endsWith(".apk")) {
                    try {
                        cancelled.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                return super.answer(request);
            }
        }) {
            updateOnAnEnrolledDevice(server, au);
            device.waitFor(() -> au.requests.stream().anyMatch(r -> r.path.endsWith(".apk")));

            PendingIntent cancel = UpdateProductService.notificationBuilder.build().contentIntent;
            assertTrue(device.delivers(shadowOf(cancel).getSavedIntent(), CancelUpdate.class));
            cancel.send();
            shadowOf(Looper.getMainLooper()).idle();
            cancelled.countDown();
            device.waitFor(() -> text(UpdateProductService.resultNotificationId) != null);
            assertEquals("The update was cancelled.", text(UpdateProductService.resultNotificationId));
        }
    }

    @Test
    public void installScreenOpensThePackageUnlessAScanRuns() {
        Intent install = new Intent(device.app, InstallProductActivity.class).putExtra("apk_path", "/sdcard/mobile_security/tmms.apk");
        Intent next = shadowOf(Robolectric.buildActivity(InstallProductActivity.class, install).setup().get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("file:///sdcard/mobile_security/tmms.apk", next.getDataString());
        assertEquals("application/vnd.android.package-archive", next.getType());

        device.app.getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE).edit().putString("KEY_MANUAL_SCAN_STATUS", "Running").commit();
        next = shadowOf(Robolectric.buildActivity(InstallProductActivity.class, install).setup().get()).getNextStartedActivity();
        assertEquals(5, next.getIntExtra("Au_Scan_Conflict_Type", 0));
    }

    @Test
    public void pmacNoticeIsShownAsANotification() throws Exception {
        try (LicenseServer server = new LicenseServer()) {
            server.pmacNotice = "Upgrade to the new edition";
            NetworkJobManager.JobArguments args = new NetworkJobManager.JobArguments();
            args.args = new Object[]{false, "lang=en", "pmac1"};
            NetworkJobManager.getInstance(device.app).dispatchJob(args, "com.pelsavio.tmmssuite.start.PmacUpgrade", "pmac1");

            device.waitFor(() -> text(1014) != null, NetworkCommunicationService.class);
            assertEquals("Upgrade to the new edition", text(1014));
            assertEquals("/pmac/upgrade", server.requests.get(0).path);
            assertEquals("PID=" + device.app.getString(R.string.url_parameter_PID_value),
                    server.requests.get(0).query.split("&")[0]);
        }
    }
}
