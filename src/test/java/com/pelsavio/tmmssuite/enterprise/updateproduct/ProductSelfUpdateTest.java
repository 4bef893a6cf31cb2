package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.EnterpriseServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product's self-update from the enterprise server: notice, download, install intent and result. */
@RunWith(CoreTestRunner.class)
public class ProductSelfUpdateTest {
    private final Device device = new Device();

    private Intent update(EnterpriseServer server, String path) {
        device.enrol(server);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 10000, 10000);
        UpdateNotifier.showUpdateNotification(device.app, path, "9.9.9");
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(nm).getNotification(10003);
        assertEquals(device.app.getString(R.string.update_title), notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Activity updating = Robolectric.buildActivity(UpdatingProcessActivity.class,
                shadowOf(notice.contentIntent).getSavedIntent()).setup().get();
        Intent[] started = new Intent[1];
        device.waitFor(() -> (started[0] = shadowOf(updating).getNextStartedActivity()) != null);
        return started[0];
    }

    @Test
    public void downloadedPackageIsHandedToTheInstaller() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            server.productPackage = "apk".getBytes(StandardCharsets.UTF_8);
            Intent install = update(server, "officescan/download/TmmsSuite.apk");
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            File apk = new File(install.getData().getPath());
            assertEquals(UpdatingProcessActivity.getApkFilePath(device.app), apk.getPath());
            assertArrayEquals(server.productPackage, Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void failedDownloadShowsTheFailureResult() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            Intent result = update(server, "officescan/download/missing.zip");
            assertEquals(300, result.getIntExtra("Update_Product_Result_Type", 0));
            Robolectric.buildActivity(UpdateProductResult.class, result).setup();
            assertEquals(device.app.getString(R.string.download_failed),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
    }

    @Test
    public void fullStorageStopsTheUpdateBeforeDownloading() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            Intent updating = new Intent(device.app, UpdatingProcessActivity.class).putExtra("Patch_Download_Url", "a.apk");
            Activity screen = Robolectric.buildActivity(UpdatingProcessActivity.class, updating).setup().get();
            assertEquals(200, shadowOf(screen).getNextStartedActivity().getIntExtra("Update_Product_Result_Type", 0));
            assertTrue(server.requests.stream().noneMatch(r -> r.path.endsWith(".apk")));
        }
    }
}
