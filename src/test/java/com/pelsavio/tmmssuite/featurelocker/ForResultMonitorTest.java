package com.pelsavio.tmmssuite.featurelocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature locker's request screen: a left set-password request is brought back, then encryption, until it is done. */
@RunWith(CoreTestRunner.class)
public class ForResultMonitorTest {
    private final Device device = new Device();

    private Intent relaunched(int request) {
        Intent[] next = new Intent[1];
        device.waitFor(() -> (next[0] = shadowOf(device.app).getNextStartedActivity()) != null
                && next[0].getIntExtra("EXTRA_REQ", 0) == request);
        return next[0];
    }

    @Test
    public void leftPasswordRequestComesBackThenEncryptionUntilDone() throws Exception {
        device.enrol(8080);
        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        device.app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_ENCRYPTION", true).commit();
        FeatureLocker locker = FeatureLockerFactory.create(device.app);
        AppConfig.setFeatureLocker(locker);
        locker.startSetPassword();
        Intent request = shadowOf(device.app).getNextStartedActivity();
        ActivityController<ForResultActivity> screen = Robolectric.buildActivity(ForResultActivity.class, request).setup();

        // the user leaves for another app: the request comes back
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.example.other", "com.example.other.Main");
        shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(other));
        screen.pause().stop();
        relaunched(100);

        // the password now suffices: encryption is what comes back
        shadowOf(dpm).setActivePasswordSufficient(true);
        device.app.sendBroadcast(new Intent("com.tmmssuite.broadcast.password.sufficient").addCategory(device.app.getPackageName()));
        ActivityController<ForResultActivity> encryption = Robolectric.buildActivity(ForResultActivity.class, relaunched(107)).setup();

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent encrypt = shadowOf(encryption.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encrypt.getAction());
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf(encryption.get()).receiveResult(encrypt, Activity.RESULT_OK, null);
        assertTrue(encryption.get().isFinishing());
        assertTrue(!ForResultActivity.isMonitorRunning());
    }
}
