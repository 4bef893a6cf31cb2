package com.pelsavio.tmmssuite.antitheft.sim;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.policymanager.receiver.FeatureLockerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.robolectric.Shadows.shadowOf;

/** Anti-theft: a SIM card that another replaces locks the device. */
@RunWith(CoreTestRunner.class)
public class SimChangeTest {
    private final Device device = new Device();

    private boolean lockSent() {
        for (Intent sent : shadowOf(device.app).getBroadcastIntents()) {
            if ("com.pelsavio.tmmssuite.LOCK".equals(sent.getAction()) && sent.getBooleanExtra("sim_lock", false)
                    && device.delivers(sent, FeatureLockerReceiver.class)) return true;
        }
        return false;
    }

    @Test
    public void replacedSimCardLocksTheDevice() {
        device.enrol();
        device.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).edit().putBoolean("SIMWATCH", true)
                .putString("SimIMSI", "466920123456789").commit();
        device.app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putString("REGISTRATION_ID", "push-1").commit();
        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(telephony).setSubscriberId("466970987654321");

        device.app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED"));

        device.waitFor(this::lockSent);
    }
}
