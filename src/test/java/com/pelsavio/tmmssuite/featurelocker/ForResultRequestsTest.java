package com.pelsavio.tmmssuite.featurelocker;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Feature locker's request screen: each request stays until the device meets it, and one that is left comes back. */
@RunWith(CoreTestRunner.class)
public class ForResultRequestsTest {
    private final Device device = new Device();
    private final DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);

    private ActivityController<ForResultActivity> screen(int request) {
        Intent next;
        do {
            next = shadowOf(device.app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ForResultActivity.class.getName()));
        assertEquals(request, next.getIntExtra("EXTRA_REQ", 0));
        return Robolectric.buildActivity(ForResultActivity.class, next).setup();
    }

    /** The user takes the dialog's OK: the settings screen that it opens. */
    private Intent confirm(ActivityController<ForResultActivity> screen) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen.get()).getNextStartedActivityForResult().intent;
    }

    private Intent relaunched(int request) {
        Intent[] next = new Intent[1];
        device.waitFor(() -> (next[0] = shadowOf(device.app).getNextStartedActivity()) != null
                && next[0].getIntExtra("EXTRA_REQ", 0) == request);
        return next[0];
    }

    @Test
    public void leftPasswordRequestComesBackThenEncryptionUntilDone() throws Exception {
        device.enrol();
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        device.app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_ENCRYPTION", true).commit();
        FeatureLocker locker = FeatureLockerFactory.create(device.app);
        AppConfig.setFeatureLocker(locker);
        locker.startSetPassword();
        ActivityController<ForResultActivity> screen = screen(100);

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
        Intent encrypt = confirm(encryption);
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encrypt.getAction());
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE);
        shadowOf(encryption.get()).receiveResult(encrypt, Activity.RESULT_OK, null);
        assertTrue(encryption.get().isFinishing());
        assertTrue(!ForResultActivity.isMonitorRunning());
    }

    @Test
    public void syncedPasswordAndEncryptionRuleAsksForEncryptionOnceThePasswordIsSet() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            shadowOf(dpm).setActiveAdmin(admin);
            shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
            ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
            home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
            shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
            server.policy.put("individual.ini", "[Compliance_Check]\r\nEnable_Encryption=1\r\n");
            server.policy.put("encrypt.ini", "[Common]\r\nEnable_Encryption=1\r\nPassword_Quality=2\r\n");
            device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            ActivityController<ForResultActivity> screen = Robolectric.buildActivity(ForResultActivity.class, relaunched(100)).setup();

            // the user sets a password that suffices: the same screen now asks for encryption
            Intent setPassword = confirm(screen);
            shadowOf(dpm).setActivePasswordSufficient(true);
            shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_OK, null);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, confirm(screen).getAction());
        }
    }

    @Test
    public void expiredPasswordAndDebugModeRequestsStayUntilMet() {
        device.enrol();
        shadowOf(dpm).setActiveAdmin(admin);
        AppConfig.setFeatureLocker(FeatureLockerFactory.create(device.app));

        device.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING).setComponent(admin));
        device.waitFor(() -> true);
        ActivityController<ForResultActivity> screen = screen(104);
        Intent setPassword = confirm(screen);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, setPassword.getAction());
        shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_CANCELED, null);
        assertFalse(screen.get().isFinishing());
        shadowOf(dpm).setActivePasswordSufficient(true);
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() + 86400000L);
        shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());

        // USB debugging is on under the debug-mode lock
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("DEBUG_MODE_LOCK", true).commit();
        Settings.Secure.putInt(device.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        AppConfig.getFeatureLocker().clearLock();
        screen = screen(106);
        Intent developer = confirm(screen);
        assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, developer.getAction());
        shadowOf(screen.get()).receiveResult(developer, Activity.RESULT_CANCELED, null);
        assertFalse(screen.get().isFinishing());
        Settings.Secure.putInt(device.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        shadowOf(screen.get()).receiveResult(developer, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void missingUsageAccessOfTheSettingsGuardIsAskedFor() {
        device.enrol();
        SharedPreferences guard = device.app.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE);
        guard.edit().putBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", true).commit();
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MonitorSystemSettingService.updateMonitoring(device.app);
        device.runServices(MonitorSystemSettingService.class);
        try {
            device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null);
            ActivityController<ForResultActivity> screen = screen(108);
            assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, confirm(screen).getAction());
            assertTrue(screen.get().isFinishing());
        } finally {
            guard.edit().putBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", false).commit();
            MonitorSystemSettingService.updateMonitoring(device.app);
        }
    }
}
