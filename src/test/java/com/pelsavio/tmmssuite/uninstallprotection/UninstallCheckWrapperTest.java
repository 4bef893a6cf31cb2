package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.FileProvider;

import com.pelsavio.tmmssuite.AppResources;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The uninstall gate, the manage-space screen and the app's file provider. */
@RunWith(CoreTestRunner.class)
public class UninstallCheckWrapperTest {
    private final Device device = new Device();

    @Test
    public void uninstallAsksForThePasswordWhileAdminIsActive() {
        assertTrue(Robolectric.buildActivity(UninstallCheckWrapper.class).setup().get().isFinishing());

        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        UninstallCheckWrapper wrapper = Robolectric.buildActivity(UninstallCheckWrapper.class).setup().get();
        Intent check = shadowOf(wrapper).getNextStartedActivity();
        assertEquals("com.pelsavio.tmmssuite.enterprise.uninstallprotection.PasswordCheckActivity", check.getComponent().getClassName());
        assertEquals(1, check.getIntExtra("uninstall", 0));

        shadowOf(wrapper).receiveResult(check, 101, null);
        assertEquals(check.getComponent(), shadowOf(wrapper).getNextStartedActivity().getComponent());
        shadowOf(wrapper).receiveResult(check, 100, null);
        assertTrue(wrapper.isFinishing());
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void manageSpaceClosesFromItsButton() {
        Activity screen = Robolectric.buildActivity(ManageSpace.class).setup().get();
        screen.findViewById(AppResources.id.close_button).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        File report = new File(device.app.getFilesDir(), "supporttool/report.zip");
        report.getParentFile().mkdirs();
        Files.write(report.toPath(), "zip".getBytes(StandardCharsets.UTF_8));

        Uri uri = FileProvider.getUriForFile(device.app, "com.pelsavio.tmmssuite.enterprise.fileprovider", report);
        assertEquals("content://com.pelsavio.tmmssuite.enterprise.fileprovider/files/supporttool/report.zip", uri.toString());
        assertEquals("application/zip", device.app.getContentResolver().getType(uri));
        try (Cursor c = device.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("report.zip", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(3, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
    }
}
