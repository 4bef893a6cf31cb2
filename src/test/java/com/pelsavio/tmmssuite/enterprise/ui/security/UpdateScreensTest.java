package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antimalware.db.UpdateRecordDao;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import standin.EnterpriseServer;
import standin.PatternServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pattern updates: the update screen, its result, conflict and network dialogs. */
@RunWith(CoreTestRunner.class)
public class UpdateScreensTest {
    private final Device device = new Device();

    @Before
    public void setUp() {
        ScanScreensTest.clearScanLogs();
    }

    private void offline() {
        shadowOf((ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Taps a button of the dialog on top, as the user does. */
    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void offlineUpdateIsLoggedAndItsResultShown() {
        offline();
        TmmsUpdateActivity update = Robolectric.buildActivity(TmmsUpdateActivity.class).setup().get();
        Intent result = shadowOf(update).getNextStartedActivity();
        String networkError = device.app.getString(R.string.update_network_error);
        assertEquals(networkError, result.getStringExtra("logresult"));

        Robolectric.buildActivity(UpdateResultDialog.class, result).setup();
        assertEquals(networkError, dialogText(R.id.tv_update_result));

        UpdateLog log = Robolectric.buildActivity(UpdateLog.class).setup().get();
        shadowOf(log.getListView()).populateItems();
        assertTrue(((TextView) log.getListView().getChildAt(0).findViewById(R.id.scan_type)).getText().toString().endsWith(networkError));
    }

    @Test
    public void updateNowOnAnEnrolledDeviceGetsThePatternFromTheAuServer() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer(); PatternServer au = new PatternServer()) {
            device.enrol(server);
            ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
            shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
            // the process starts on the enrolled device
            device.app.onCreate();
            device.runServices(TmmsSuiteServiceEnterprise.class);

            TmmsUpdateActivity update = Robolectric.buildActivity(TmmsUpdateActivity.class).setup().get();
            Intent[] result = new Intent[1];
            device.waitFor(() -> (result[0] = shadowOf(update).getNextStartedActivity()) != null);
            String success = device.app.getString(R.string.update_success);
            assertEquals(success, result[0].getStringExtra("logresult"));
            assertEquals(PatternServer.AU_PATTERN_VERSION, TmmsAntiMalwareJni.getInstance().patternVersion);
            UpdateLog log = Robolectric.buildActivity(UpdateLog.class).setup().get();
            shadowOf(log.getListView()).populateItems();
            assertTrue(((TextView) log.getListView().getChildAt(0).findViewById(R.id.scan_type)).getText().toString().endsWith(success));
        }
    }

    @Test
    public void scheduledUpdateShowsItsResultWhenItEnds() {
        UpdatePatternService.updateRunning = true;
        ScanSettings.setUpdateStatus("Running");
        ScheduleUpdate progress = Robolectric.buildActivity(ScheduleUpdate.class).setup().get();
        ScanSettings.setUpdateStatus("Quit");
        device.waitFor(() -> progress.isFinishing());
        assertEquals(UpdateResultDialog.class.getName(), shadowOf(progress).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanDuringAnUpdateShowsTheConflict() {
        device.enrol();
        ScanSettings.setUpdateStatus("Running");
        PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        screen.findViewById(R.id.scanButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Robolectric.buildActivity(ConflictDialog.class, intent).setup();
        assertEquals(device.app.getString(R.string.conflict_with_update), dialogText(R.id.conflict_text));
    }

    @Test
    public void offlineScanStartsWhenTheUserContinues() {
        device.enrol();
        offline();
        PrivacyScanActivity screen = Robolectric.buildActivity(PrivacyScanActivity.class).setup().get();
        screen.findViewById(R.id.scanButton).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Activity alert = Robolectric.buildActivity(NetworkAlert4Cloud.class, intent).setup().get();
        tap(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(alert).getResultCode());

        shadowOf(screen).receiveResult(intent, shadowOf(alert).getResultCode(), null);
        assertEquals(ScanningActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyNetworkAlertTellsAndCloses() {
        Activity alert = Robolectric.buildActivity(NetworkAlert4Privacy.class).setup().get();
        assertEquals(device.app.getString(R.string.unable_do_security_scan), shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(alert.isFinishing());
    }
}
