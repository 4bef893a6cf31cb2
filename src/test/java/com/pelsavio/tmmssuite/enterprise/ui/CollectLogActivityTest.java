package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.supporttool.logcollect.util.SysLogCollectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The log collection screen starts the log service, then asks where the zip goes. (Robolectric has no memory
 * figures of processes, which the zip's process list reads, so the saving itself is not run here.)
 */
@RunWith(CoreTestRunner.class)
public class CollectLogActivityTest {
    private final Device device = new Device();

    @Test
    public void startsCollectingThenOffersToSaveOnTheStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CollectLogActivity screen = Robolectric.setupActivity(CollectLogActivity.class);
        screen.findViewById(R.id.btn_collect_log).performClick();
        assertTrue(shadowOf(device.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(SysLogCollectService.class.getName())));

        screen.findViewById(R.id.btn_collect_log).performClick();
        AlertDialog save = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(save).getMessage().toString().contains(Environment.getExternalStorageDirectory() + "/sic_log_"));
        save.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent stopped;
        do {
            stopped = shadowOf(device.app).getNextStoppedService();
        } while (!stopped.getComponent().getClassName().equals(SysLogCollectService.class.getName()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void opensItsListWhenTheStorageComesBackAfterAnOpenWithoutIt() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Robolectric.setupActivity(CollectLogActivity.class).finish();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView list = (ListView) Robolectric.setupActivity(CollectLogActivity.class).findViewById(R.id.logList);
        shadowOf(list).populateItems();
        assertEquals(6, list.getChildCount());
    }
}
