package com.pelsavio.tmmssuite.wtp.browseroper;

import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.CoreTestRunner;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import standin.RatingServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** WTPService: the URL in a browser's address bar is checked, and a bad page is logged and replaced. */
@RunWith(CoreTestRunner.class)
public class WTPServiceTest {
    private Application app;
    private RatingServer server;
    private WTPService service;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the Application of a new process hands its context to AppConfig (one process here runs many)
        AppConfig.init(app);
        new Device().enrol();
        new PcSettings(app).setWrsEnabled(true);
        new PcSettings(app).setWrsLevel(1);
        server = new RatingServer(18090).rate("malware.example", 92, 10, 3).rate("good.example", 7, 90, 0);
        service = Robolectric.setupService(WTPService.class);
        service.onServiceConnected();
    }

    @After
    public void tearDown() {
        service.onDestroy();
        server.close();
    }

    /** Shows the address bar text in Chrome's window and sends the event that the service gets. */
    private void browse(String address) throws InterruptedException {
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        root.setClassName("android.widget.FrameLayout");
        root.setPackageName("com.android.chrome");
        root.setBoundsInScreen(new Rect(0, 0, 1080, 1920));
        AccessibilityNodeInfo bar = AccessibilityNodeInfo.obtain();
        bar.setClassName("android.widget.EditText");
        bar.setPackageName("com.android.chrome");
        bar.setText(address);
        bar.setBoundsInScreen(new Rect(0, 20, 700, 120));
        shadowOf(root).addChild(bar);
        shadowOf(service).setRootInActiveWindow(root);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.chrome");
        service.onAccessibilityEvent(event);
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(50);
    }

    @Test
    public void badPageInTheAddressBarIsLoggedAndReplacedByTheBlockPage() throws Exception {
        assertTrue(app.getSharedPreferences("MISC_CONFIGURE", 0).getBoolean("is_accessibility_on", false));
        browse("malware.example/login");

        ShadowApplication shadowApp = shadowOf(app);
        await(() -> shadowApp.peekNextStartedActivity() != null);
        Intent blockPage = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, blockPage.getAction());
        assertEquals("com.android.chrome", blockPage.getStringExtra("com.android.browser.application_id"));
        String page = blockPage.getDataString();
        assertTrue(page, page.startsWith(app.getString(com.pelsavio.tmmssuite.R.string.wrs_block_page)));
        assertTrue(page, page.contains("Address=malware.example%2Flogin") && page.contains("BlockedType=WRS"));

        Cursor log = WtpLog.queryLog(app, 0);
        assertTrue(log.moveToFirst());
        assertEquals("malware.example/login", log.getString(log.getColumnIndex("URL")));
        assertEquals(app.getString(com.pelsavio.tmmssuite.R.string.block_type_name_92), log.getString(log.getColumnIndex("Category")));
        log.close();

        Intent upload = shadowApp.getNextStartedService();
        while (upload != null && !"com.pelsavio.tmmssuite.start.UploadWTPLogRequest".equals(upload.getAction())) {
            upload = shadowApp.getNextStartedService();
        }
        assertTrue(upload != null);
    }

    @Test
    public void goodPageIsLeftAlone() throws Exception {
        browse("good.example/news");
        await(() -> server.requests.size() == 1);
        Thread.sleep(200);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(0, WtpLog.countLogs(app, 0));
    }
}
