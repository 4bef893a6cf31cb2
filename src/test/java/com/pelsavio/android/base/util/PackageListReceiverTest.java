package com.pelsavio.android.base.util;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.pelsavio.mars.marssdk.MarsSdkTest;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The cached list of launchable packages follows installs and removals. */
@RunWith(CoreTestRunner.class)
public class PackageListReceiverTest {
    private final Device device = new Device();

    @Test
    public void launchablePackagesJoinTheListAndRemovedOnesLeaveIt() {
        ShadowPackageManager pm = shadowOf(device.app.getPackageManager());
        PackageInfo app = new PackageInfo();
        app.packageName = "com.new.app";
        pm.installPackage(app);
        ComponentName main = new ComponentName("com.new.app", "com.new.app.Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        PackageInfo service = new PackageInfo();
        service.packageName = "com.only.service";
        pm.installPackage(service);
        PackageHelper.getPackageNames(true);

        MarsSdkTest.deliver(PackageListReceiver.class, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.new.app")));
        MarsSdkTest.deliver(PackageListReceiver.class, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.only.service")));
        assertTrue(AppContextHolder.getCachedPackageList().contains("com.new.app"));
        assertFalse(AppContextHolder.getCachedPackageList().contains("com.only.service"));

        MarsSdkTest.deliver(PackageListReceiver.class, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.new.app"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        assertTrue(AppContextHolder.getCachedPackageList().contains("com.new.app"));
        pm.removePackage("com.new.app");
        MarsSdkTest.deliver(PackageListReceiver.class, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.new.app")));
        assertFalse(AppContextHolder.getCachedPackageList().contains("com.new.app"));
    }
}
