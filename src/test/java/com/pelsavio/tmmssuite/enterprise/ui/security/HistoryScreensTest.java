package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyApprovedDb;
import com.pelsavio.tmmssuite.antimalware.db.PrivacyScanDb;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories;
import com.pelsavio.tmmssuite.scanner.db.RepackDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The scan logs: privacy and repack findings as the scans write them. */
@RunWith(CoreTestRunner.class)
public class HistoryScreensTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        ScanScreensTest.clearScanLogs();
    }

    private static String rowText(ListView list, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void privacyHistoryListsTheLoggedRiskAndDeletesAll() {
        TrustRepositories.INSTANCE.addRecord("com.leaky", "Leaky", "/data/app/leaky.apk", System.currentTimeMillis(), 1, 1, "8", 300, null);
        device.waitFor(() -> PrivacyScanDb.getInstance(device.app).queryAll().getCount() == 1);

        PrivacyHistoryActivity history = Robolectric.buildActivity(PrivacyHistoryActivity.class).setup().get();
        assertTrue(rowText(history.getListView(), R.id.scan_type).endsWith("Leaky"));

        shadowOf(history).clickMenuItem(R.id.item_deleteall);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(() -> history.getListView().getAdapter().getCount() == 0);
        assertEquals(0, PrivacyScanDb.getInstance(device.app).queryAll().getCount());
    }

    @Test
    public void repackedFileIsLoggedListedAndTrustedFromItsDetail() {
        RepackDatabase.getInstance(device.app).addRepack("com.fake", "Fake Bank", "/sdcard/fake.apk", System.currentTimeMillis(),
                "Bank", "com.bank", "sha1", "url", "site", "PACKAGE", "MANUAL");

        RepackHistoryActivity history = Robolectric.buildActivity(RepackHistoryActivity.class).setup().get();
        assertTrue(rowText(history.getListView(), R.id.scan_type).endsWith("/sdcard/fake.apk"));

        RepackScanResultListActivity results = Robolectric.buildActivity(RepackScanResultListActivity.class).setup().get();
        assertEquals(String.format(device.app.getString(R.string.modified_threat_found), 1),
                ((TextView) results.findViewById(R.id.scanResultTitle)).getText().toString());
        shadowOf(results.getListView()).populateItems();
        results.getListView().getChildAt(0).performClick();
        Intent intent = shadowOf(device.app).getNextStartedActivity();
        RepackAppDetailActivity detail = Robolectric.buildActivity(RepackAppDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.repack_action_approve).performClick();
        assertTrue(PrivacyApprovedDb.getInstance(device.app).isFileApproved("/sdcard/fake.apk"));
    }
}
