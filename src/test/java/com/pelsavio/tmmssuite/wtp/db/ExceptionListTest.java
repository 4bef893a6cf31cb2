package com.pelsavio.tmmssuite.wtp.db;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.wtp.blocklogic.WildCardCheck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The approved and blocked URL lists (web reputation and parental control) and the policy screen that shows them. */
@RunWith(CoreTestRunner.class)
public class ExceptionListTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        new Device().enrol();
    }

    @Test
    public void policyScreenShowsTheApprovedAndBlockedSites() {
        new WrsExceptionList(app).addUrl("intranet.example/", "work");
        WrsBlackList blocked = new WrsBlackList(app);
        blocked.addUrl("ads.example", null);
        blocked.addUrl("games.example/*", null);

        PreferenceActivity screen = Robolectric.setupActivity(WebThreatPolicyActivity.class);
        assertEquals("1 website(s)", screen.findPreference("wtpApprovedList").getSummary().toString());
        assertEquals("2 website(s)", screen.findPreference("wtpBlockedList").getSummary().toString());
        screen.getPreferenceScreen().onItemClick(null, null,
                screen.findPreference("wtpApprovedList").getOrder(), 0);
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("intranet.example/*", items.getAdapter().getItem(0));
    }

    @Test
    public void listsNormaliseRejectDuplicatesAndDeleteTheirPatterns() {
        WrsBlackList wrs = new WrsBlackList(app);
        PcBlackList pc = new PcBlackList(app);
        assertTrue(wrs.addUrl("ads.example/", "ads"));
        assertFalse(wrs.addUrl("ads.example/", "again"));
        assertTrue(pc.addUrl("ads.example/", "ads"));
        assertTrue(WildCardCheck.getInstance().isWildcardMatch(2, "ads.example/banner"));
        assertFalse(WildCardCheck.getInstance().isWildcardMatch(2, "www.ads.example/banner"));

        Cursor rows = wrs.queryAll();
        assertTrue(rows.moveToFirst());
        assertEquals("ads.example/*", rows.getString(rows.getColumnIndex("url")));
        int id = rows.getInt(rows.getColumnIndex("_id"));
        rows.close();
        wrs.closeDatabase();

        assertTrue(wrs.deleteUrl(id));
        assertEquals(0, wrs.count());
        assertFalse(WildCardCheck.getInstance().isWildcardMatch(2, "ads.example/banner"));
        assertEquals(1, new PcBlackList(app).count());
        assertTrue(WildCardCheck.getInstance().isWildcardMatch(3, "ads.example/banner"));
    }
}
