package com.pelsavio.tmmssuite.scanner.action;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.scan.ScanTarget;
import com.pelsavio.tmmssuite.scan.core.ScanExecutor;
import com.pelsavio.tmmssuite.scan.core.task.PostScanTask;
import com.pelsavio.tmmssuite.scanner.broadcast.MalwareReportBroadcaster;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.File;
import java.io.FileOutputStream;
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
    public void threatIsRecordedAndReported() throws Exception {
        ScanExecutor.getInstance().submit(new PostScanTask(null, installed("com.test.bad", "TROJ_FAKE.A")));
        await(() -> threats() == 1 && reported(MalwareReportBroadcaster.ACTION_REPORT));
        try (Cursor cursor = DetectedVirusDateHelper.getInstance(device.app).getQueryCursor(true)) {
            cursor.moveToFirst();
            assertEquals("com.test.bad", DetectedVirusDateHelper.getInstance(device.app).getInfo(cursor.getInt(0)).getHost());
        }

        ScanExecutor.getInstance().submit(new PostScanTask(null, installed("com.test.clean", null)));
        Thread.sleep(200);
        assertEquals(1, threats());
    }
}
