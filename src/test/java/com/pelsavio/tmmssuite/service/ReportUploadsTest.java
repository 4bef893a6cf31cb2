package com.pelsavio.tmmssuite.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.scanner.security.AppScanInfo;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The scan reports that the scanners broadcast are kept until they are delivered to the server. */
@RunWith(CoreTestRunner.class)
public class ReportUploadsTest {
    private EnterpriseServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device().enrol(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void report(String action, String dataKey, String json) {
        Bundle data = new Bundle();
        data.putString("AppInfo", json);
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite." + action).putExtra(dataKey, data));
    }

    private JSONObject deliver(String action, String section) throws Exception {
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite." + action));
        device.waitFor(() -> server.calls("cgiOsmaLog.dll").stream().anyMatch(r -> r.body.contains("\"" + section + "\"")),
                NetworkCommunicationService.class);
        return server.upload(section).getJSONObject(section);
    }

    @Test
    public void privacyRisksAreKeptUntilDelivered() throws Exception {
        report("PRIVACY_SCAN_REPORT", "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA",
                "{\"PackageName\":\"com.risky\",\"MarsPrivacyRiskLevel\":300}");
        report("PRIVACY_SCAN_REPORT", "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA",
                "{\"PackageName\":\"com.safe\",\"MarsPrivacyRiskLevel\":100}");
        device.waitFor(() -> PrivacyReportReceiver.getEntries().size() == 1);
        assertTrue(device.app.getSharedPreferences("unsent_privacy_scan_logs", Context.MODE_PRIVATE).contains("com.risky"));

        JSONArray logs = deliver("PRIVACY_SCAN_LOG_DELIVER", "PrivacyScanLog").getJSONArray("Logs");
        assertEquals(1, logs.length());
        assertEquals("com.risky", logs.getJSONObject(0).getString("PackageName"));
        device.waitFor(() -> PrivacyReportReceiver.getEntries().isEmpty());
        assertTrue(device.app.getSharedPreferences("unsent_privacy_scan_logs", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void privacyRiskOfAnAppScannedTwiceIsDeliveredOnce() throws Exception {
        report("PRIVACY_SCAN_REPORT", "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA",
                "{\"PackageName\":\"com.risky\",\"MarsPrivacyRiskLevel\":300}");
        report("PRIVACY_SCAN_REPORT", "com.pelsavio.tmmssuite.antimalware.PRIVACY_SCAN_DATA",
                "{\"PackageName\":\"com.risky\",\"MarsPrivacyRiskLevel\":300}");

        JSONArray logs = deliver("PRIVACY_SCAN_LOG_DELIVER", "PrivacyScanLog").getJSONArray("Logs");
        assertEquals(1, logs.length());
    }

    @Test
    public void repackedAppsAreKeptUntilDelivered() throws Exception {
        report("REPACK_SCAN_REPORT", "com.pelsavio.tmmssuite.antimalware.REPACK_SCAN_DATA", "{\"PackageName\":\"com.fake\"}");
        device.waitFor(() -> RepackReportReceiver.getPendingLogs().size() == 1);

        JSONArray logs = deliver("REPACK_SCAN_LOG_DELIVER", "RepackScanLog").getJSONArray("Logs");
        assertEquals("com.fake", logs.getJSONObject(0).getString("PackageName"));
        device.waitFor(() -> RepackReportReceiver.getPendingLogs().isEmpty());
    }

    @Test
    public void scanResultIsDelivered() throws Exception {
        // the scan result database outlives the test's app; the last scan found a new malicious app
        ScanResultDatabaseHelper scanned = ScanResultDatabaseHelper.getInstance(device.app);
        scanned.clearAllTables();
        AppScanInfo app = new AppScanInfo();
        app.packageName = "com.bad.app";
        app.versionCode = 3;
        app.isMalware = true;
        scanned.saveScanResult(app, "[]", 400);
        try {
            JSONObject result = deliver("SCAN_RESULT_DELIVER", "ScanResult");
            JSONArray added = result.getJSONArray("Add");
            assertEquals(1, added.length());
            assertEquals("com.bad.app", added.getJSONObject(0).getString("PackageName"));
            assertEquals(400, added.getJSONObject(0).getInt("MarsMaliciousRiskLevel"));
            assertEquals(3, result.getInt("SecurityStatus"));
        } finally {
            scanned.clearAllTables();
        }
    }
}
