package com.pelsavio.tmmssuite.supporttool;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.SysLogCollectService;
import com.pelsavio.tmmssuite.supporttool.receiver.LogCollectionCallbackReceiver;
import com.pelsavio.tmmssuite.supporttool.service.BackendService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The support tool: log collection into a report zip, its callback, and the system log service. */
@RunWith(CoreTestRunner.class)
public class SupportToolTest {
    private final Device device = new Device();

    private void task(String action, String code) {
        Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool." + action);
        if (code != null) intent.putExtra("tCode", code);
        device.app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        device.runServices(BackendService.class);
    }

    /** The zip is written in place: it opens once its end is written. */
    private static boolean complete(File zip) {
        try (ZipFile ignored = new ZipFile(zip)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    public void collectedLogsAreZippedIntoTheReportFolderWhenStopped() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File reports = new File(Environment.getExternalStorageDirectory(), "TMMS/supporttool");
        task("TMMS_LOG_COLLECT_TASK", null);
        assertTrue(shadowOf(device.app).getAllStartedServices().stream()
                .noneMatch(i -> i.getComponent().getClassName().equals(BackendService.class.getName())));

        task("TMMS_LOG_COLLECT_TASK", "General");
        File deviceInfo = new File(device.app.getFilesDir(), "collect/device_info.txt");
        device.waitFor(deviceInfo::exists);
        task("STOP_LOG_COLLECT_TASK", null);
        device.waitFor(() -> reports.list() != null && reports.list().length == 1 && complete(reports.listFiles()[0]));

        try (ZipFile zip = new ZipFile(reports.listFiles()[0])) {
            assertTrue(zip.getName().contains("TMMS_Log_"));
            assertEquals("result=100", zip.getComment());
            assertNotNull(zip.getEntry("collect/device_info.txt"));
        }
    }

    @Test
    public void callbackTokenIsRecordedInTheHistory() {
        Bundle callback = new Bundle();
        callback.putInt("CALLBACK_BUNDLE_WHAT_KEY", 36865);
        callback.putString("CALLBACK_BUNDLE_TOKEN_KEY", "token-7");
        device.app.sendBroadcast(new Intent(device.app, LogCollectionCallbackReceiver.class).putExtra("CALLBACK_BUNDLE_KEY", callback));
        shadowOf(Looper.getMainLooper()).idle();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(device.app.getDatabasePath("logCollector.db").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT Token FROM log_history", null)) {
            assertTrue(c.moveToFirst());
            assertEquals("token-7", c.getString(0));
        }
        db.close();
    }

    @Test
    public void systemLogServiceShowsItsOngoingNoticeWhileCollecting() {
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        ServiceController<SysLogCollectService> service = Robolectric.buildService(SysLogCollectService.class).create();
        Notification note = shadowOf(nm).getNotification(155);
        assertEquals(device.app.getString(com.pelsavio.tmmssuite.enterprise.R.string.collecting_log),
                note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        service.destroy();
        assertNull(shadowOf(nm).getNotification(155));
    }
}
