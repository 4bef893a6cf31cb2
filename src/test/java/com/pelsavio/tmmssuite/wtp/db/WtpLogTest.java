package com.pelsavio.tmmssuite.wtp.db;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WtpBlockHistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WtpBlockHistoryDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The block log in WtpDbProvider, as the web threat and parental control history screens and the detail of a row read it. */
@RunWith(CoreTestRunner.class)
public class WtpLogTest {

    private ListView open(String logType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WtpBlockHistoryActivity.class)
                .putExtra("LogType", logType);
        WtpBlockHistoryActivity screen = Robolectric.buildActivity(WtpBlockHistoryActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = screen.getListView();
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    @Test
    public void blockedPagesAreListedByKindAndDeletedByKind() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        new Device().enrol();
        WtpLog.insertLog(app, 0, "malware.example/a", "Malware sites", "3");
        WtpLog.insertLog(app, 1, "games.example/", "Games", "0");
        Thread.sleep(5);
        WtpLog.insertLog(app, 2, "listed.example/", "Blocked list", "0");

        ListView wtp = open("WTPLOG");
        assertEquals(2, wtp.getAdapter().getCount());
        TextView newest = wtp.getAdapter().getView(0, null, wtp).findViewById(R.id.itemSummary);
        assertEquals("listed.example/", newest.getText().toString());
        assertEquals(1, open("PCLOG").getAdapter().getCount());
        wtp.performItemClick(wtp.getChildAt(1), 1, wtp.getItemIdAtPosition(1));
        Activity detail = Robolectric.buildActivity(WtpBlockHistoryDetailActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("malware.example/a", ((TextView) detail.findViewById(R.id.block_url)).getText().toString());
        assertEquals(detail.getString(R.string.risk_type_name_3), ((TextView) detail.findViewById(R.id.risk_lvl)).getText().toString());

        assertEquals(2, WtpLog.deleteLogByType(app, 0));
        assertEquals(0, WtpLog.countLogs(app, 0));
        assertEquals(1, WtpLog.countLogs(app, 1));
    }
}
