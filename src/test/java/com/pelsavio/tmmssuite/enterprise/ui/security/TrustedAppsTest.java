package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The trusted-app list: entries added from the installed apps or the scan history, and removed again. */
@RunWith(CoreTestRunner.class)
public class TrustedAppsTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        ScanScreensTest.clearScanLogs();
    }
    private final PrivacyApprovedDb trusted = PrivacyApprovedDb.getInstance(device.app);

    private void install(String name) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        pkg.versionCode = 3;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        shadowOf(device.app.getPackageManager()).installPackage(pkg);
    }

    /** Taps the action-mode button that the screen shows for this title. */
    private static boolean clickAction(View view, String title) {
        if (title.contentEquals(String.valueOf(view.getContentDescription()))) return view.performClick();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickAction(((ViewGroup) view).getChildAt(i), title)) return true;
            }
        }
        return false;
    }

    private void addRow(Activity screen, ListView list, int position) {
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        clickAction(screen.getWindow().getDecorView(), device.app.getString(R.string.add));
    }

    @Test
    public void installedAppIsAddedFromTheListMenu() {
        install("com.chat");
        TrustedAppListActivity list = Robolectric.buildActivity(TrustedAppListActivity.class).setup().get();
        shadowOf(list).clickMenuItem(R.id.item_add);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        Intent intent = shadowOf(device.app).getNextStartedActivity();

        TrustedAppAddFromInstalledActivity add = Robolectric.buildActivity(TrustedAppAddFromInstalledActivity.class, intent).setup().get();
        ListView apps = add.getListView();
        int row = 0;
        while (!((PackageInfo) apps.getAdapter().getItem(row)).packageName.equals("com.chat")) row++;
        addRow(add, apps, row);
        device.waitFor(() -> trusted.isAppApproved("com.chat", 3));
    }

    @Test
    public void loggedRiskIsAddedFromTheScanHistory() {
        install("com.leaky");
        TrustRepositories.INSTANCE.addRecord("com.leaky", "Leaky", "/data/app/leaky.apk", System.currentTimeMillis(), 1, 1, "8", 300, null);
        device.waitFor(() -> PrivacyScanDb.getInstance(device.app).queryAll().getCount() == 1);

        TrustedAppAddFromHistoryActivity add = Robolectric.buildActivity(TrustedAppAddFromHistoryActivity.class).setup().get();
        addRow(add, add.getListView(), 0);
        device.waitFor(() -> trusted.isAppApproved("com.leaky", 3));
    }

    @Test
    public void trustedAppIsListedAndRemovedFromItsDetail() {
        install("com.leaky");
        trusted.addApprovedApp("com.leaky", 3, "1.0", "Leaky", "/data/app/leaky.apk", "8", 300);

        TrustedAppListActivity list = Robolectric.buildActivity(TrustedAppListActivity.class).setup().get();
        shadowOf(list.getListView()).populateItems();
        assertEquals("Leaky", ((TextView) list.getListView().getChildAt(0).findViewById(R.id.appName)).getText().toString());
        shadowOf(list.getListView()).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();

        PrivacyAppDetailActivity detail = Robolectric.buildActivity(PrivacyAppDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.privacy_action_approve).performClick();
        assertFalse(trusted.isAppApproved("com.leaky", 3));
    }
}
