package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListView;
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
import static org.junit.Assert.assertFalse;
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
    public void updateLogListsTheRecordedUpdateAndDeletesThemAll() {
        UpdateRecordDao.insertUpdateRecord(device.app, 2, device.app.getString(R.string.update_success));
        UpdateLog log = Robolectric.buildActivity(UpdateLog.class).setup().get();
        assertTrue(firstRow(log.getListView(), R.id.scan_type).endsWith(device.app.getString(R.string.update_success)));

        shadowOf(log).clickMenuItem(R.id.item_deleteall);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(() -> log.getListView().getCount() == 0);
        assertFalse(actionBarMenu(log.getWindow().getDecorView()).findItem(R.id.item_deleteall).isEnabled());
    }

    /** The menu that the action bar shows, with the delete items in its submenu. */
    private static Menu actionBarMenu(View view) {
        if (view instanceof ActionMenuView) return ((ActionMenuView) view).getMenu();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Menu menu = actionBarMenu(((ViewGroup) view).getChildAt(i));
            if (menu != null) return menu;
        }
        return null;
    }

    @Test
    public void broadcastMessageIsNotifiedAndLoggedAndDeletedWithTheOthers() {
        MessageLog.clearEntries();
        Bundle data = new Bundle();
        data.putString("message", "Policy updated");
        data.putInt("type", 1);
        for (int i = 0; i < 3; i++) {
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.MESSAGE_LOG_SAVE").putExtra("com.pelsavio.tmmssuite.MESSAGE_DATA", data));
        }
        shadowOf(Looper.getMainLooper()).idle();

        Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        MessageLog log = Robolectric.buildActivity(MessageLog.class, open).setup().get();
        assertEquals("Policy updated", firstRow(log.getListView(), R.id.message_result));
        log.getListView().performItemClick(log.getListView().getChildAt(0), 0, 0);
        assertEquals("1", shadowOf(log).getNextStartedActivity().getStringExtra("msgtype"));

        // the deletes' workers, run at once here, leave the entries that the list shows to the main thread
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ListView list = log.getListView();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        log.getWindow().getDecorView().findViewById(R.id.item_delete).performClick();
        deleteTo(list, 2);
        shadowOf(log).clickMenuItem(R.id.item_deleteall);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        deleteTo(list, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(actionBarMenu(log.getWindow().getDecorView()).findItem(R.id.item_deleteall).isEnabled());
    }

    /** Runs the main thread's tasks one at a time until the log holds [left] entries; the list shows as many at each step. */
    private static void deleteTo(ListView list, int left) {
        for (int i = 0; i < 50 && MessageLog.getEntryCount() > left; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            assertEquals(list.getCount(), MessageLog.getEntryCount());
        }
        assertEquals(left, list.getCount());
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
