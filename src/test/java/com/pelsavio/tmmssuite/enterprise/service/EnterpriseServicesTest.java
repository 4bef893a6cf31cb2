package com.pelsavio.tmmssuite.enterprise.service;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The enterprise services. */
@RunWith(CoreTestRunner.class)
public class EnterpriseServicesTest {
    private final Device device = new Device();

    @Test
    public void enterpriseServiceGivesTheDeviceItsIdAndStartsTheKeepAlive() {
        shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Robolectric.buildService(TmmsSuiteServiceEnterprise.class).create().startCommand(0, 1).destroy();
        assertTrue(RegisterSharedPreferencesHandler.getDeviceGuid(device.app),
                RegisterSharedPreferencesHandler.getDeviceGuid(device.app).equals("35693803-5643-8090-0000-000000000000"));
        assertTrue(shadowOf(device.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(KeepAliveService.class.getName())));
    }

    @Test
    public void debugModeLockSendsTheUserToTurnUsbDebuggingOff() {
        Settings.Global.putInt(device.app.getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1);
        Settings.Secure.putInt(device.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        Robolectric.buildService(PolicyEnforceService.class).create().startCommand(0, 1);
        assertNull(shadowOf(device.app).getNextStartedActivity());

        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("DEBUG_MODE_LOCK", true).commit();
        Robolectric.buildService(PolicyEnforceService.class).create().startCommand(0, 1);
        assertEquals("com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity", shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
    }
}
