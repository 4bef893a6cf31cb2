package com.pelsavio.tmmssuite.wtp.ui;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.wtp.browseroper.DefaultBrowserBlockerTest.History;
import com.pelsavio.tmmssuite.wtp.db.WrsExceptionList;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpUrlCheckerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.RatingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BookmarkResultActivity, as the bookmark scan of TmmsSuiteService opens it: delete or approve the rated bookmarks. */
@RunWith(CoreTestRunner.class)
public class BookmarkResultActivityTest {
    private Application app;
    private RatingServer server;
    private BookmarkResultActivity screen;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new Device().enrol();
        new PcSettings(app).setWrsEnabled(true);
        new PcSettings(app).setWrsLevel(1);
        History.rows.clear();
        History.deleted.clear();
        History.rows.add(new Object[]{4, "http://malware.example/", 2, 2000L, 1, "Bad"});
        Robolectric.setupContentProvider(History.class, "browser");
        server = new RatingServer(18090).rate("malware.example", 93, 15, 3);

        TmmsSuiteService service = Robolectric.setupService(TmmsSuiteService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TmmsSuiteService.class),
                service.onBind(new Intent(app, TmmsSuiteService.class)));
        Intent intent = null;
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(50);
        assertNotNull(intent);
        screen = Robolectric.buildActivity(BookmarkResultActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        server.close();
    }

    @Test
    public void deleteAllRemovesTheBookmarksFromTheBrowser() {
        screen.findViewById(R.id.btn_delete_all).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("4"), History.deleted);
        assertEquals(app.getString(R.string.bookmark_delete_all_success), ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void approveAllPutsTheBookmarksOnTheApprovedList() {
        View approve = screen.findViewById(R.id.btn_add_all_to_approved_list);
        assertEquals(View.VISIBLE, approve.getVisibility());
        approve.performClick();
        ShadowLooper.idleMainLooper();

        assertEquals(1, new WrsExceptionList(app).count());
        assertFalse(new WtpUrlCheckerImpl(app).shouldBlock("malware.example/", "80", "false", new UrlResult(),
                "malware.example/"));
        assertTrue(screen.isFinishing());
    }
}
