package com.pelsavio.tmmssuite.wtp.browseroper;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.pelsavio.tmmssuite.service.BrowserHistoryConfig;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.RatingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The browser history and bookmark watch of TmmsSuiteService: a visited bad page is logged and the block page opened
 * in the browser; rated bookmarks are listed on BookmarkResultActivity.
 */
@RunWith(CoreTestRunner.class)
public class DefaultBrowserBlockerTest {
    /** The stock browser's history table: rows of _id, url, visits, date, bookmark, title. */
    public static class History extends ContentProvider {
        public static final List<Object[]> rows = new ArrayList<>();
        public static final List<String> deleted = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(BrowserHistoryConfig.PROJECTION);
            for (Object[] row : rows) {
                if (!selection.startsWith("bookmark") || (Integer) row[4] != 0) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            deleted.add(uri.getLastPathSegment());
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private Application app;
    private RatingServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        new PcSettings(app).setWrsEnabled(true);
        new PcSettings(app).setWrsLevel(1);
        History.rows.clear();
        History.deleted.clear();
        Robolectric.setupContentProvider(History.class, "browser");
        server = new RatingServer(18090).rate("malware.example", 93, 15, 3).rate("good.example", 7, 90, 0);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Visits the page on an enrolled device and returns what the watch opened; the block page is in block.html. */
    private Intent visit(String url) throws Exception {
        new Device().enrol();
        Robolectric.setupService(TmmsSuiteService.class);
        History.rows.add(new Object[]{7, url, 1, System.currentTimeMillis() - 50, 0, "Login"});
        app.getContentResolver().notifyChange(BrowserHistoryConfig.defaultHistoryUri, null);
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void visitedBadPageIsLoggedAndItsBlockPageOpenedInTheBrowser() throws Exception {
        Intent intent = visit("http://malware.example/login");
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("com.android.browser", intent.getComponent().getPackageName());
        File redirect = new File(app.getFilesDir(), "redirect.html");
        assertEquals("file://" + redirect.getPath(), intent.getStringExtra(SearchManager.QUERY));
        assertTrue(redirect.exists());
        String page = new String(Files.readAllBytes(new File(app.getFilesDir(), "block.html").toPath()));
        assertTrue(page, page.contains("malware.example/login") && page.contains(app.getString(
                com.pelsavio.tmmssuite.R.string.block_type_name_93)));
        assertEquals(1, WtpLog.countLogs(app, 0));
    }

    @Test
    public void secureBadPageWithAnAddressInItsQueryIsBlockedAndShownEscaped() throws Exception {
        assertNotNull(visit("https://malware.example/login?next=http://good.example/<b>"));
        String page = new String(Files.readAllBytes(new File(app.getFilesDir(), "block.html").toPath()));
        assertTrue(page, page.contains("malware.example/login?next=http://good.example/&lt;b&gt;"));
        assertEquals(1, WtpLog.countLogs(app, 0));
    }

    @Test
    public void anUnregisteredDeviceHasNoLicenceAndNoWatch() throws Exception {
        Robolectric.setupService(TmmsSuiteService.class);
        History.rows.add(new Object[]{7, "http://malware.example/login", 1, System.currentTimeMillis() - 50, 0, "Login"});
        app.getContentResolver().notifyChange(BrowserHistoryConfig.defaultHistoryUri, null);
        ShadowLooper.idleMainLooper();

        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, WtpLog.countLogs(app, 0));
        assertEquals(0, server.requests.size());
    }

    @Test
    public void ratedBookmarksAreListedForTheUser() throws Exception {
        new Device().enrol();
        History.rows.add(new Object[]{3, "http://good.example/", 5, 1000L, 1, "Good"});
        History.rows.add(new Object[]{4, "http://malware.example/", 2, 2000L, 1, "Bad"});
        Robolectric.setupService(TmmsSuiteService.class);

        Intent intent = null;
        for (int i = 0; i < 100 && (intent = shadowOf(app).getNextStartedActivity()) == null; i++) Thread.sleep(50);
        assertNotNull(intent);
        assertEquals("com.pelsavio.tmmssuite.wtp.ui.BookmarkResultActivity", intent.getComponent().getClassName());
        assertEquals(List.of("http://malware.example/"), intent.getStringArrayListExtra("WRSURL"));
        assertEquals(List.of(4), intent.getIntegerArrayListExtra("WRSID"));
        assertEquals(1, WtpLog.countLogs(app, 0));
    }
}
