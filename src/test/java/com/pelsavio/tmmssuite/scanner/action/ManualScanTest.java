package com.pelsavio.tmmssuite.scanner.action;

import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TabHost;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyScanActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.ApplicationRiskActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.PrivacyHistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.ScanningActivity;
import com.pelsavio.tmmssuite.enterprise.ui.security.SecurityScanResultActivity;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.scan.database.marsdb.MarsDataBase;
import com.pelsavio.tmmssuite.scan.database.scandb.ScanDataBase;
import com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapPatternParser;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The manual security scan of the scan screen: installed apps that the patterns list are found and recorded. */
@RunWith(CoreTestRunner.class)
public class ManualScanTest {
    private final Device device = new Device();

    /** The scan databases outlive the test's app: each test starts, and leaves the next one, without scan records. */
    @Before
    @After
    public void clearScanRecords() {
        DetectedVirusDateHelper.getInstance(device.app).deleteAll();
        DetectedVirusDateHelper.runAndWait(() -> {
            ScanDataBase.Companion.getDatabase().clearAllTables();
            MarsDataBase.getInstance(device.app).clearAllTables();
        });
    }

    /** Installs an app whose package file holds these bytes. */
    public static void install(Device device, String packageName, String content) throws Exception {
        File apk = new File(device.app.getCacheDir(), packageName + ".apk");
        Files.write(apk.toPath(), content.getBytes(StandardCharsets.US_ASCII));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(device.app.getPackageManager()).installPackage(info);
    }

    /** The threats that the threat list screen shows: package or file, and threat name. */
    public static String threats(Device device) {
        List<String> all = new ArrayList<>();
        try (Cursor cursor = DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true)) {
            while (cursor.moveToNext()) all.add(cursor.getString(2) + "=" + cursor.getString(4));
        }
        return all.toString();
    }

    /** The user taps the security screen's scan button; the scan runs until its screen closes. */
    private void scanFromTheScanButton() {
        PrivacyScanActivity security = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        security.findViewById(R.id.scanButton).performClick();
        ScanningActivity screen = Robolectric.buildActivity(ScanningActivity.class, shadowOf(security).getNextStartedActivity()).setup().get();
        device.waitFor(screen::isFinishing, WifiCheckService.class);
    }

    @Test
    public void scanFromTheScanButtonFindsTheListedAppAndIsShownAsTheLastScan() throws Exception {
        install(device, "com.bad.app", "dex PELSAVIO-TEST-TROJAN-SIGNATURE dex");
        install(device, "com.clean.app", "dex clean dex");
        device.enrol();
        SimpleDateFormat format = new SimpleDateFormat(device.app.getString(R.string.last_scan_date_format).trim());
        String before = format.format(new Date());

        scanFromTheScanButton();
        String after = format.format(new Date());
        assertEquals(SecurityScanResultActivity.class.getName(),
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(threats(device).contains("com.bad.app=ANDROIDOS_TESTTROJAN.A"));
        assertFalse(threats(device).contains("com.clean.app"));

        PrivacyScanActivity security = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        String shown = ((TextView) security.findViewById(R.id.lastScanTime)).getText().toString();
        String prefix = device.app.getString(R.string.last_scan_time);
        assertTrue(shown, shown.equals(prefix + before) || shown.equals(prefix + after));

        TmmsEnterpriseMainTab main = Robolectric.setupActivity(TmmsEnterpriseMainTab.class);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.dangerous), ((TextView) main.findViewById(R.id.security_status)).getText().toString());
    }

    @Test
    public void scanOfAnAppThatLeaksShowsThePrivacyRiskAndLogsIt() throws Exception {
        install(device, "com.leaky.app", "dex PELSAVIO-TEST-PRIVACY-SIGNATURE dex");
        // the app's start reads the bitmap pattern in the background
        device.waitFor(() -> !MarsBitmapPatternParser.getInstance().getPrivacyList().isEmpty());
        device.enrol();

        scanFromTheScanButton();
        SecurityScanResultActivity result = Robolectric.buildActivity(SecurityScanResultActivity.class,
                shadowOf(device.app).getNextStartedActivity()).setup().get();
        assertEquals("1", ((TextView) result.findViewById(R.id.applicationRiskThreatNum)).getText().toString());
        result.findViewById(R.id.applicationRiskResultLayout).performClick();
        ApplicationRiskActivity risks = Robolectric.buildActivity(ApplicationRiskActivity.class,
                shadowOf(result).getNextStartedActivity()).setup().get();
        shadowOf(risks.getListView()).populateItems();
        assertEquals(String.format(device.app.getString(R.string.n_privacy_risks_found), 1),
                ((TextView) risks.getListView().getChildAt(0).findViewById(android.R.id.text2)).getText().toString());

        device.waitFor(() -> PrivacyScanDb.getInstance(device.app).queryAll().getCount() == 1);
        ListView history = Robolectric.buildActivity(PrivacyHistoryActivity.class).setup().get().getListView();
        shadowOf(history).populateItems();
        assertTrue(((TextView) history.getChildAt(0).findViewById(R.id.scan_type)).getText().toString().endsWith("com.leaky.app"));
    }
}
