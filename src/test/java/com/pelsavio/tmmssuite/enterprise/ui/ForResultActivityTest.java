package com.pelsavio.tmmssuite.enterprise.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antitheft.logic.event.ResetPasswordEvent;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Both copies of ForResultActivity carry a request that a receiver or service cannot ask the user itself. */
@RunWith(CoreTestRunner.class)
public class ForResultActivityTest {
    private final Device device = new Device();

    private Intent started(Class<?> cls) {
        Intent next;
        do {
            next = shadowOf(device.app).getNextStartedActivity();
        } while (!next.getComponent().getClassName().equals(cls.getName()));
        return next;
    }

    @Test
    public void remotePasswordResetIsAnnounced() {
        EventDispatcher.getInstance().post(new ResetPasswordEvent());
        Intent request = started(ForResultActivity.class);
        assertEquals(105, request.getIntExtra("EXTRA_REQ", 0));

        // started by the app itself, as a device reports it (Robolectric's own referrer names no app)
        request.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + device.app.getPackageName()));
        ForResultActivity screen = Robolectric.buildActivity(ForResultActivity.class, request).setup().get();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.reset_pwd_remotely_alert), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registeredStartAsksForDeviceAdminUntilItIsActive() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            // the user has since turned the device admin off
            ((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                    .removeActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
            device.app.onCreate();
        }
        Class<? extends Activity> cls = com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity.class;
        Intent request = started(cls);
        assertEquals(101, request.getIntExtra("EXTRA_REQ", 0));

        // the start hands the feature locker to AppConfig from its SD card thread
        device.waitFor(() -> AppConfig.getFeatureLocker() != null);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(cls, request).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent addAdmin = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.getAction());

        ComponentName admin = addAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN);
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        shadowOf(screen.get()).receiveResult(addAdmin, Activity.RESULT_OK, null);
        assertTrue(screen.get().isFinishing());
        assertTrue(shadowOf(device.app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.tmmssuite.broadcast.admin.activated".equals(i.getAction())));
    }
}
