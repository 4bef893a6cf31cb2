package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Uninstall protection: the password gate of uninstalling and the lock screen. */
@RunWith(CoreTestRunner.class)
public class UninstallProtectionTest {
    private final Device device = new Device();

    @Before
    public void protect() throws Exception {
        String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest("secret".getBytes(StandardCharsets.UTF_8)));
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("Enable_Uninstall_Protection", true)
                .putString("Uninstall_Password", hash).commit();
    }

    private int passwordResult(Intent check, String password) {
        PasswordCheckActivity screen = Robolectric.buildActivity(PasswordCheckActivity.class, check).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password_chk_edit)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(screen).getResultCode();
    }

    @Test
    public void uninstallGoesOnOnlyWithTheUninstallPassword() {
        Uninstall uninstall = Robolectric.buildActivity(Uninstall.class).setup().get();
        ShadowActivity.IntentForResult check = shadowOf(uninstall).getNextStartedActivityForResult();
        assertEquals(101, passwordResult(check.intent, "wrong"));
        assertEquals(100, passwordResult(check.intent, "secret"));

        shadowOf(uninstall).receiveResult(check.intent, 100, null);
        Intent delete = shadowOf(uninstall).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:" + device.app.getPackageName(), delete.getDataString());
    }

    @Test
    public void lockScreenStaysUntilTheUninstallPasswordIsGiven() {
        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        shadowOf(dpm).setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.UNINSTALL_LOCK"));
        Intent[] started = new Intent[1];
        device.waitFor(() -> (started[0] = shadowOf(device.app).getNextStartedActivity()) != null);
        assertEquals(LockScreenActivity.class.getName(), started[0].getComponent().getClassName());

        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started[0]).setup().get();
        ((EditText) lock.findViewById(R.id.password)).setText("wrong");
        lock.findViewById(R.id.unlock).performClick();
        assertFalse(lock.isFinishing());
        ((EditText) lock.findViewById(R.id.password)).setText("secret");
        lock.findViewById(R.id.unlock).performClick();
        assertTrue(lock.isFinishing());
        assertTrue(LockPhone.canLeave);
    }
}
