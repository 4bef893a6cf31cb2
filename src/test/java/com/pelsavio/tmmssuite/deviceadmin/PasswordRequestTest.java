package com.pelsavio.tmmssuite.deviceadmin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic;
import com.pelsavio.tmmssuite.deviceadmin.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.enterprise.ui.ForResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The password requests of the device admin and of the anti-theft password policy (enterprise ForResultActivity). */
@RunWith(CoreTestRunner.class)
public class PasswordRequestTest {
    private final Device device = new Device();
    private final DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    private final ComponentName admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);

    private ActivityController<ForResultActivity> screen(int request) {
        Intent next;
        do {
            next = shadowOf(device.app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(ForResultActivity.class.getName()));
        assertEquals(request, next.getIntExtra("EXTRA_REQ", 0));
        // started by the app itself, as a device reports it
        next.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + device.app.getPackageName()));
        return Robolectric.buildActivity(ForResultActivity.class, next).setup();
    }

    @Test
    public void expiringPasswordIsAskedForUntilANewOneIsSet() {
        shadowOf(dpm).setActiveAdmin(admin);
        device.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_EXPIRING).setComponent(admin));
        device.waitFor(() -> true);
        ActivityController<ForResultActivity> screen = screen(104);

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent setPassword = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, setPassword.getAction());
        shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_CANCELED, null);
        assertFalse(screen.get().isFinishing());

        shadowOf(dpm).setActivePasswordSufficient(true);
        shadowOf(screen.get()).receiveResult(setPassword, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void changedPasswordExpiresAfterThePolicysDays() {
        shadowOf(dpm).setActiveAdmin(admin);
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("PASSWORD_SETTING", true)
                .putInt("Password_Expiration", 30).commit();
        device.app.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        device.waitFor(() -> dpm.getPasswordExpirationTimeout(admin) == 30 * 86400000L);
    }

    @Test
    public void sufficientPasswordTurnsThePolicyRequestIntoEncryption() {
        shadowOf(dpm).setActiveAdmin(admin);
        shadowOf(dpm).setActiveAdmin(new ComponentName(device.app, com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver.class));
        shadowOf(dpm).setStorageEncryptionStatus(DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE);
        device.app.getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_ENCRYPTION", true).commit();
        AntiTheftLogic.enforcePolicyLock();
        ActivityController<ForResultActivity> screen = screen(100);

        AntiTheftLogic.releasePolicyLock();
        device.waitFor(() -> screen.get().getIntent().getIntExtra("EXTRA_REQ", 0) == 107);
        Intent encrypt = screen.get().getIntent().getParcelableExtra("EXTAR_INTENT");
        assertEquals(DevicePolicyManager.ACTION_START_ENCRYPTION, encrypt.getAction());
        assertFalse(screen.get().isFinishing());
    }
}
