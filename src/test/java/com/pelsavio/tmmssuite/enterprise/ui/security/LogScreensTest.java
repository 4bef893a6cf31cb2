package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.UpdateRecordDao;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update and message logs, and the licence gate in front of them. */
@RunWith(CoreTestRunner.class)
public class LogScreensTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        ScanScreensTest.clearScanLogs();
    }
    private final NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static String firstRow(android.widget.ListView list, int id) {
        shadowOf(list).populateItems();
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    @Test
    public void updateLogListsTheRecordedUpdate() {
        UpdateRecordDao.insertUpdateRecord(device.app, 2, device.app.getString(R.string.update_success));
        UpdateLog log = Robolectric.buildActivity(UpdateLog.class).setup().get();
        assertTrue(firstRow(log.getListView(), R.id.scan_type).endsWith(device.app.getString(R.string.update_success)));
    }

    @Test
    public void broadcastMessageIsNotifiedAndLoggedAndDeletedWithTheOthers() {
        MessageLog.clearEntries();
        Bundle data = new Bundle();
        data.putString("message", "Policy updated");
        data.putInt("type", 1);
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.MESSAGE_LOG_SAVE").putExtra("com.pelsavio.tmmssuite.MESSAGE_DATA", data));
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MessageLog log = Robolectric.buildActivity(MessageLog.class, open).setup().get();
        assertEquals("Policy updated", firstRow(log.getListView(), R.id.message_result));

        // delete all: the worker, run at once here, leaves the entries that the list shows to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        shadowOf(log).clickMenuItem(R.id.item_deleteall);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 50 && MessageLog.getEntryCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(log.getListView().getCount(), MessageLog.getEntryCount());
        }
        assertEquals(0, log.getListView().getCount());
    }

    @Test
    public void expiredLicenceInFallbackModeOnlyTellsAndTakesDownTheNotices() {
        AppConfig.setFallbackMode(1);
        try {
            UpdateNotifier.showUpdateNotification(device.app, UpdateNotifier.STATE_SUCCESS);
            UpdateLog updates = Robolectric.buildActivity(UpdateLog.class).setup().get();
            assertNull(updates.getListAdapter());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(updates.isFinishing());
            assertEquals(0, shadowOf(notifications).size());

            MessageLog messages = Robolectric.buildActivity(MessageLog.class).setup().get();
            assertNull(messages.getListAdapter());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(messages.isFinishing());
        } finally {
            AppConfig.setFallbackMode(2);
        }
    }
}
