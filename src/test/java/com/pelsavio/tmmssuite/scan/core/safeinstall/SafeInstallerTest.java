package com.pelsavio.tmmssuite.scan.core.safeinstall;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;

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

/** Opening a package file with the app scans it before it may be installed. */
@RunWith(CoreTestRunner.class)
public class SafeInstallerTest {
    private final Device device = new Device();

    private SafeInstaller open(String name, String content) throws Exception {
        File apk = new File(device.app.getCacheDir(), name);
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        assertEquals(SafeInstaller.class.getName(),
                device.app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        return Robolectric.buildActivity(SafeInstaller.class, view).setup().get();
    }

    private static String firstText(SafeInstaller screen) {
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(R.id.safe_installer_container)).getChildAt(0);
        return ((TextView) layout.getChildAt(0)).getText().toString();
    }

    private static boolean installable(SafeInstaller screen) {
        android.view.ViewGroup layout = (android.view.ViewGroup) ((android.view.ViewGroup) screen.findViewById(R.id.safe_installer_container)).getChildAt(0);
        return ((Button) layout.getChildAt(1)).isEnabled();
    }

    @Test
    public void listedPackageIsShownAsRiskyAndCannotBeInstalled() throws Exception {
        SafeInstaller screen = open("game.apk", "PELSAVIO-TEST-TROJAN-SIGNATURE");
        device.waitFor(() -> firstText(screen).contains("game.apk"));
        assertTrue(firstText(screen), firstText(screen).contains("ANDROIDOS_TESTTROJAN.A"));
        assertFalse(installable(screen));
    }

    @Test
    public void cleanPackageMayBeInstalled() throws Exception {
        SafeInstaller screen = open("tool.apk", "harmless");
        device.waitFor(() -> firstText(screen).contains("tool.apk"));
        assertTrue(installable(screen));
    }
}
