package com.pelsavio.tmmssuite.antispam.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.ui.antispam.ServerCallFilteringAlertActivity;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Call filtering: the listener that AntiSpamServiceControl starts ends and logs a blacklisted call; the outgoing call receiver stops a call that the server does not approve. */
@RunWith(CoreTestRunner.class)
@Config(shadows = CallFilteringTest.EndingTelecom.class)
public class CallFilteringTest {
    /** Android's TelecomManager, which ends the ringing call. */
    @Implements(TelecomManager.class)
    public static class EndingTelecom extends ShadowTelecomManager {
        @Implementation
        public boolean endCall() {
            setIsInCall(false);
            return true;
        }
    }

    private final Device device = new Device();
    private final TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
    private final TelecomManager telecom = (TelecomManager) device.app.getSystemService(Context.TELECOM_SERVICE);

    private int ring(String number) {
        shadowOf(telecom).setIsInCall(true);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, number);
        return DBOperImpl.getInstance().countCalls();
    }

    @Test
    public void blacklistedCallIsEndedAndLoggedAndAnotherRings() {
        device.enrol();
        CallSmsSettings settings = new CallSmsSettings(device.app);
        settings.setBlockPhoneType(1);
        settings.setBlockPhoneList(3);
        settings.setBlockPhoneAction(0);
        AppConfig.init(device.app);
        DBOperImpl.getInstance().addCallBlackContact(new Contact("0912345678", "Spammer"));
        AntiSpamServiceControl.setDefaultPhoneControl(device.app);
        device.runServices(TmmsSuiteService.class);

        assertEquals(0, ring("0277778888"));
        assertTrue(telecom.isInCall());

        assertEquals(1, ring("0912345678"));
        assertFalse(telecom.isInCall());
        assertNotNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20002));
    }

    @Test
    public void callToANumberThatTheServerDoesNotApproveIsCancelledLoggedAndExplained() {
        device.enrol();
        AppConfig.init(device.app);
        ServerCallFilteringPolicy.updateSettings(device.app, true, false, true, "", "Office:0277778888");
        device.runServices(TmmsSuiteService.class);

        assertEquals("0277778888", dial("0277778888"));
        assertEquals(null, dial("0912345678"));
        assertEquals(1, DBOperImpl.getInstance().countCalls());
        assertEquals(ServerCallFilteringAlertActivity.class.getName(),
                shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }

    private String dial(String number) {
        String[] result = new String[1];
        device.app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number),
                null, new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        result[0] = getResultData();
                    }
                }, null, 0, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }
}
