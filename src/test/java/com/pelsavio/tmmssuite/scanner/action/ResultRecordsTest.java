package com.pelsavio.tmmssuite.scanner.action;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.scan.ScanTarget;
import com.pelsavio.tmmssuite.scan.core.ScanExecutor;
import com.pelsavio.tmmssuite.scan.core.TargetScanner;
import com.pelsavio.tmmssuite.scan.core.task.PostScanTask;
import com.pelsavio.tmmssuite.scan.database.marsdb.MarsDataBase;
import com.pelsavio.tmmssuite.scan.database.scandb.ScanDataBase;
import com.pelsavio.tmmssuite.scan.marssdk.bitmap.MarsBitmapPatternParser;
import com.pelsavio.tmmssuite.scanner.broadcast.MalwareReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.PrivacyScanReportBroadcaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the engine found for a scanned app is recorded where the screens read it, and reported. */
@RunWith(CoreTestRunner.class)
public class ResultRecordsTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
        ScanEntHandler.initialize(device.app);
        // the scan databases outlive the test's app
        DetectedVirusDateHelper.runAndWait(() -> {
            ScanDataBase.Companion.getDatabase().clearAllTables();
            MarsDataBase.getInstance(device.app).clearAllTables();
        });
    }

    @After
    public void tearDown() {
        DetectedVirusDateHelper.getInstance(device.app).deleteAll();
    }

    /** A test-made app installed on the device, as the real-time scan hands it on after the engine. */
    private ScanTarget installed(String pkg, String detection) throws Exception {
        File apk = new File(device.app.getFilesDir(), pkg + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write("PK".getBytes());
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 3;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(device.app.getPackageManager()).installPackage(info);
        ScanTarget target = new ScanTarget();
        target.setFile(apk);
        target.setTag("Installed");
        target.setSource("RealTimeScan");
        target.setInfo(info);
        target.setMarsResult(detection == null ? 0 : 1);
        target.setDetectionName(detection);
        target.setRawMarsKey("pkg=" + pkg + ";pk=CAFE:1");
        return target;
    }

    private int threats() {
        try (Cursor cursor = DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true)) {
            return cursor.getCount();
        }
    }

    private static int count(Cursor cursor) {
        try (Cursor c = cursor) {
            return c.getCount();
        }
    }

    private static String column(Cursor cursor, String name) {
        try (Cursor c = cursor) {
            return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(name)) + "/" + c.getCount() : null;
        }
    }

    private boolean reported(String action) {
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return true;
        }
        return false;
    }

    private void await(BooleanSupplier condition) {
        device.waitFor(condition);
    }

    @Test
    public void threatIsRecordedAndReportedAndACleanAppIsNot() throws Exception {
        // the clean app's results are handed on before the threat's, which the test waits for
        DetectedVirusDateHelper.runAndWait(new PostScanTask(null, installed("com.test.clean", null)));
        ScanExecutor.getInstance().submit(new PostScanTask(null, installed("com.test.bad", "TROJ_FAKE.A")));
        await(() -> threats() == 1 && reported(MalwareReportBroadcaster.ACTION_REPORT));
        try (Cursor cursor = DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true)) {
            cursor.moveToFirst();
            assertEquals("com.test.bad", DetectedVirusDateHelper.getInstance(device.app).getInfo(cursor.getInt(0)).getHost());
        }
        assertEquals("[com.test.bad=TROJ_FAKE.A]", ManualScanTest.threats(device));
    }

    @Test
    public void privacyFindingIsRecordedLoggedAndReportedUnlessTheAppIsTrusted() throws Exception {
        // the app's start reads the shipped bitmap pattern, whose one leak kind is bit 0x8 (high), in the background
        await(() -> !MarsBitmapPatternParser.getInstance().getPrivacyList().isEmpty());
        PrivacyApprovedDb.getInstance(device.app).addApprovedApp("com.test.trusted", 3, "3", "Trusted", null, "8", 300);
        ScanTarget trusted = installed("com.test.trusted", null);
        trusted.setPrivacyInfo("0x8");
        ScanTarget leaky = installed("com.test.leaky", null);
        leaky.setPrivacyInfo("0x8");

        DetectedVirusDateHelper.runAndWait(new PostScanTask(null, trusted));
        DetectedVirusDateHelper.runAndWait(new PostScanTask(null, leaky));
        MarsResultDataHelper risks = MarsResultDataHelper.getInstance(device.app);
        await(() -> count(risks.queryPrivacyRisks()) > 0 && count(PrivacyScanDb.getInstance(device.app).queryAll()) > 0
                && reported(PrivacyScanReportBroadcaster.ACTION_REPORT));
        assertEquals("com.test.leaky/1", column(risks.queryPrivacyRisks(), "PackageName"));
        assertEquals("com.test.leaky/1", column(PrivacyScanDb.getInstance(device.app).queryAll(), "PackageName"));
    }

    @Test
    public void threatOfAnAppVersionTheServerApprovedIsNotRecorded() throws Exception {
        ScanDataBase.Companion.getDatabase().getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO mdm_approved_list (_id, PackageName, CertHash, VersionCode) VALUES ('1', ?, ?, ?)",
                new Object[]{"com.test.approved", "CAFE", 3});
        DetectedVirusDateHelper.runAndWait(new PostScanTask(null, installed("com.test.approved", "TROJ_FAKE.A")));
        DetectedVirusDateHelper.runAndWait(new PostScanTask(null, installed("com.test.bad", "TROJ_FAKE.A")));
        await(() -> threats() > 0);
        assertEquals("[com.test.bad=TROJ_FAKE.A]", ManualScanTest.threats(device));
    }

    @Test
    public void unchangedFileIsAnsweredFromTheScanCache() throws Exception {
        File file = new File(device.app.getFilesDir(), "dropped.bin");
        Files.write(file.toPath(), "PELSAVIO-TEST-TROJAN-SIGNATURE".getBytes(StandardCharsets.US_ASCII));
        assertEquals("ANDROIDOS_TESTTROJAN.A", scanStored(file));

        // same size and time: the cache answers, though the bytes are clean now
        long time = file.lastModified();
        Files.write(file.toPath(), "PELSAVIO-TEST-CLEAN-FILE-BYTES".getBytes(StandardCharsets.US_ASCII));
        file.setLastModified(time);
        assertEquals("ANDROIDOS_TESTTROJAN.A", scanStored(file));
        file.setLastModified(time + 2000);
        assertEquals(null, scanStored(file));
    }

    private static String scanStored(File file) {
        ScanTarget target = new ScanTarget();
        target.setFile(file);
        target.setTag("Storage");
        DetectedVirusDateHelper.runAndWait(() -> new TargetScanner().scan(target, false, false));
        return target.getDetectionName();
    }
}
