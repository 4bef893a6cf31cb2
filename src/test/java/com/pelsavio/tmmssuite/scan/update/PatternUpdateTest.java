package com.pelsavio.tmmssuite.scan.update;

import android.content.Intent;
import android.database.Cursor;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.UpdateRecordDao;
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager;
import com.pelsavio.tmmssuite.scanner.action.MarsSdkUpdateManager;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.wifisecurity.WifiCheckService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import standin.EnterpriseServer;
import standin.PatternServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The background pattern update fetches the newer pattern set from the update server and reports it. */
@RunWith(CoreTestRunner.class)
public class PatternUpdateTest {
    private final Device device = new Device();
    private EnterpriseServer enterprise;
    private PatternServer patterns;

    @Before
    public void setUp() throws Exception {
        enterprise = new EnterpriseServer();
        patterns = new PatternServer();
        device.enrol(enterprise);
        device.waitFor(() -> MarsEngineManager.INSTANCE.getEngine() != null
                && "1.100.00".equals(MarsEngineManager.INSTANCE.getEngine().getPatternVersion()));
    }

    @After
    public void tearDown() {
        patterns.close();
        enterprise.close();
    }

    private boolean synced() {
        for (Intent intent : shadowOf(device.app).getBroadcastIntents()) {
            if ("com.pelsavio.tmmssuite.SYNC".equals(intent.getAction())) return true;
        }
        return false;
    }

    private List<String> updateLog() {
        List<String> log = new ArrayList<>();
        try (Cursor cursor = UpdateRecordDao.queryUpdateRecords(device.app)) {
            while (cursor.moveToNext()) log.add(cursor.getString(2));
        }
        return log;
    }

    @Test
    public void backgroundUpdatesLoadTheNewerPatternAndSyncEachTime() {
        MarsSdkUpdateManager.getInstance().updatePatternVersionBackground(true);
        device.waitFor(this::synced, UpdatePatternService.class);

        assertEquals("1.101.00", MarsEngineManager.INSTANCE.getEngine().getPatternVersion());
        assertEquals(PatternServer.PATH + "/msdkaosl.101", patterns.requests.get(1).path);
        device.waitFor(() -> updateLog().size() == 1);

        // a later request, after the scan that the update started, is reported too
        device.waitFor(() -> !ScanEntUtils.isScanActive(), WifiCheckService.class);
        shadowOf(device.app).clearBroadcastIntents();
        MarsSdkUpdateManager.getInstance().updatePatternVersionBackground(true);
        device.waitFor(this::synced, UpdatePatternService.class);
    }
}
