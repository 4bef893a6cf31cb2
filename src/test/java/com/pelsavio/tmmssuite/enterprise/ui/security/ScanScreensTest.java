package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.scan.core.AppInfo;
import com.pelsavio.tmmssuite.scan.database.scandb.ScanDataBase;
import com.pelsavio.tmmssuite.scan.database.updatedb.UpdateDataBase;
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckService;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan screen starts scans, and the result screens show what the last scan stored. */
@RunWith(CoreTestRunner.class)
public class ScanScreensTest {
    private final Device device = new Device();

    /** A new device has no scan logs; the scan databases stay open from one test to the next. */
    static void clearScanLogs() {
        DetectedVirusDateHelper.runAndWait(() -> {
            ScanDataBase.Companion.getDatabase().clearAllTables();
            UpdateDataBase.Companion.getInstance().clearAllTables();
        });
    }

    @Test
    public void scanButtonStartsTheScanOnlyWithALicence() {
        PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        screen.findViewById(R.id.scanButton).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());

        device.enrol();
        screen.findViewById(R.id.scanButton).performClick();
        assertEquals(ScanningActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ScanningActivity.needStartScan);
    }

    @Test
    public void cancelledScanOpensNoResultScreen() {
        device.enrol();
        PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        screen.findViewById(R.id.scanButton).performClick();
        ScanningActivity scanning = Robolectric.buildActivity(ScanningActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        device.waitFor(ScanEntUtils::isScanActive);
        scanning.findViewById(R.id.btn_scan_cancel).performClick();
        device.waitFor(scanning::isFinishing, WifiCheckService.class);
        assertNull(shadowOf(scanning).getNextStartedActivity());
    }

    @Test
    public void scanSettingIsStoredFromTheScanMenu() {
        PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.item_setting);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        PrivacyScanSettingActivity setting = Robolectric.buildActivity(PrivacyScanSettingActivity.class, intent).setup().get();
        boolean wasOn = new ScanSettings(device.app).isPrivacyRtScan();
        setting.getPreferenceScreen().onItemClick(setting.getListView(), null, 0, 0);
        assertEquals(!wasOn, new ScanSettings(device.app).isPrivacyRtScan());
    }

    @Test
    public void scanningScreenShowsTheResultOfAnEndedScan() {
        ScanThread.getInstance(device.app);
        ScanningActivity screen = Robolectric.buildActivity(ScanningActivity.class).setup().get();
        Intent result = shadowOf(screen).getNextStartedActivity();
        assertEquals(SecurityScanResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resultScreenCountsDeviceRisksAndOpensThem() {
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        SecurityScanResultActivity result = Robolectric.buildActivity(SecurityScanResultActivity.class).setup().get();
        assertEquals("1", ((TextView) result.findViewById(R.id.behaviorAnomalyThreatNum)).getText().toString());

        result.findViewById(R.id.behaviorAnomalyResultLayout).performClick();
        Intent intent = shadowOf(result).getNextStartedActivity();
        SecurityRiskActivity risks = Robolectric.buildActivity(SecurityRiskActivity.class, intent).setup().get();
        ListView list = (ListView) risks.findViewById(R.id.security_content);
        shadowOf(list).populateItems();
        assertEquals(device.app.getString(R.string.usb_debug), ((TextView) list.getChildAt(0).findViewById(R.id.title)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(risks).getNextStartedActivity().getAction());
    }

    @Test
    public void malwareFileIsListedAndRemoved() throws Exception {
        File apk = new File(device.app.getFilesDir(), "bad.apk");
        assertTrue(apk.createNewFile());
        DetectedVirusDateHelper.runAndWait(() -> TrustRepositories.virusRepository().insert("MALWARE", apk.getPath(), 2, "TROJ_BAD"));

        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class,
                new Intent().putExtra(ScanResultActivity.SCAN_TYPE_TAG, ScanningActivity.SCAN_TYPE_MALWARE)).setup().get();
        assertEquals(String.format(device.app.getString(R.string.n_threats_found), 1),
                ((TextView) list.findViewById(R.id.scanResultTitle)).getText().toString());
        shadowOf(list.getListView()).populateItems();
        list.getListView().getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertFalse(apk.exists());
        assertEquals(0, DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true).getCount());
    }

    @Test
    public void malwareFileRemovedElsewhereIsRemovedFromTheList() throws Exception {
        File apk = new File(device.app.getFilesDir(), "gone.apk");
        assertTrue(apk.createNewFile());
        DetectedVirusDateHelper.runAndWait(() -> TrustRepositories.virusRepository().insert("MALWARE", apk.getPath(), 2, "TROJ_BAD"));

        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class,
                new Intent().putExtra(ScanResultActivity.SCAN_TYPE_TAG, ScanningActivity.SCAN_TYPE_MALWARE)).setup().get();
        shadowOf(list.getListView()).populateItems();
        assertTrue(apk.delete());
        list.getListView().getChildAt(0).findViewById(R.id.deleteButton).performClick();
        assertEquals(0, DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true).getCount());
    }

    @Test
    public void privacyRiskIsListedAndTrustedFromItsDetail() {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = "com.leaky";
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = "com.leaky";
        shadowOf(device.app.getPackageManager()).installPackage(pkg);
        AppInfo found = new AppInfo();
        found.packageName = "com.leaky";
        found.appName = "Leaky";
        found.marsResult.setPrivacyLevel(300);
        DetectedVirusDateHelper.runAndWait(() -> TrustRepositories.privacyRepository().insert(found));

        ScanResultActivity list = Robolectric.buildActivity(ScanResultActivity.class,
                new Intent().putExtra(ScanResultActivity.SCAN_TYPE_TAG, ScanningActivity.SCAN_TYPE_PRIVACY)).setup().get();
        assertEquals(String.format(device.app.getString(R.string.n_privacy_risks_found), 1),
                ((TextView) list.findViewById(R.id.scanResultTitle)).getText().toString());
        shadowOf(list.getListView()).populateItems();
        list.getListView().getChildAt(0).performClick();
        Intent intent = shadowOf(device.app).getNextStartedActivity();

        PrivacyAppDetailActivity detail = Robolectric.buildActivity(PrivacyAppDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.privacy_action_approve).performClick();
        assertTrue(PrivacyApprovedDb.getInstance(device.app).isAppApproved("com.leaky", 0));
    }
}
