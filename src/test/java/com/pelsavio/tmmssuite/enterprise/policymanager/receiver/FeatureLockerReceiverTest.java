package com.pelsavio.tmmssuite.enterprise.policymanager.receiver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import standin.EnterpriseServer;
import standin.StandInServer.Request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The remote commands that FeatureLockerReceiver dispatches, as the SMS, long poll and push send them. */
@RunWith(CoreTestRunner.class)
public class FeatureLockerReceiverTest {
    private EnterpriseServer server;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private void command(Intent intent) {
        device.app.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
    }

    private Intent sent(String action) {
        Intent found = null;
        for (Intent i : shadowOf(device.app).getBroadcastIntents()) if (action.equals(i.getAction())) found = i;
        return found;
    }

    @Test
    public void wipeCommandUnregistersWithAFullWipe() {
        device.enrol(server);
        command(new Intent("com.pelsavio.tmmssuite.WIPE"));
        device.waitFor(() -> sent("com.pelsavio.tmmssuite.UNREG") != null);
        assertEquals(1, sent("com.pelsavio.tmmssuite.UNREG").getIntExtra("unreigsterType", -1));
    }

    @Test
    public void expiredLicenceKeepsTheWipeFromActing() throws Exception {
        command(new Intent("com.pelsavio.tmmssuite.WIPE"));
        device.waitFor(() -> true);
        assertNull(sent("com.pelsavio.tmmssuite.UNREG"));
    }

    @Test
    public void adminRemovalIsReported() {
        device.enrol(server);
        command(new Intent("com.pelsavio.tmmssuite.ADMIN_DEACTIVE"));
        device.waitFor(() -> server.calls("CgiOsmaRemoveAdmin.dll").size() == 1);
        assertEquals("1", EnterpriseServer.param(server.calls("CgiOsmaRemoveAdmin.dll").get(0), "RA"));
    }

    @Test
    public void remoteMessageIsShownAsANotification() {
        device.enrol(server);
        command(new Intent("com.pelsavio.tmmssuite.REMOTE_NOTIFY_MESSAGE").putExtra("PARAM_NOTIFY_MESSAGE", "Return the phone"));
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor(() -> shadowOf(nm).size() == 1);
        assertEquals("Return the phone", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void remotePasswordResetOpensTheResetScreen() {
        device.enrol(server);
        command(new Intent("com.pelsavio.tmmssuite.RESET_PWD_REMOTELY").putExtra("PARAM_PASSWORD_STR", "4711"));
        device.waitFor(() -> "0".equals(device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).getString("PASSWORD_SYNC_FLAG", null)));
        assertEquals(105, shadowOf(device.app).getNextStartedActivity().getIntExtra("EXTRA_REQ", 0));
    }

    /** Enrols, sends the locate command and gives the finder a GPS fix; returns the report that the server took. */
    private Request locate() {
        device.enrol(server);
        LocationManager lm = (LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.5);
        fix.setLongitude(9.25);
        fix.setTime(System.currentTimeMillis());
        command(new Intent("com.pelsavio.tmmssuite.GPS"));
        device.waitFor(() -> {
            try {
                shadowOf(lm).simulateLocation(fix);
            } catch (java.util.concurrent.RejectedExecutionException e) {
                // the finder has its fix and has stopped its thread
            }
            return server.calls("cgiOsmaGPS.dll").size() > 0;
        });
        return server.calls("cgiOsmaGPS.dll").get(0);
    }

    @Test
    public void locateCommandReportsTheLocation() {
        assertEquals("48.500000", EnterpriseServer.param(locate(), "LAT"));
        // the server took it: the feature locker's request screen tells the user (GPS notice)
        device.waitFor(() -> {
            Intent next = shadowOf(device.app).getNextStartedActivity();
            return next != null && next.getIntExtra("EXTRA_REQ", 0) == 102;
        });
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void locateCommandReportsTheLocationWithDotsInAGermanLocale() {
        Request report = locate();
        assertEquals("48.500000", EnterpriseServer.param(report, "LAT"));
        assertEquals("9.250000", EnterpriseServer.param(report, "LONG"));
    }

    @Test
    public void serverTriggersAScanAndAnUpdate() {
        device.enrol(server);
        command(new Intent("com.pelsavio.tmmssuite.SERVER_TRIGGER_SCAN"));
        command(new Intent("com.pelsavio.tmmssuite.UPDATE"));
        device.waitFor(() -> shadowOf(device.app).getAllStartedServices().stream().anyMatch(i ->
                i.getComponent().getClassName().equals(TmmsSuiteService.class.getName()) && i.getIntExtra("cmd", 0) == 1));
        Intent update = shadowOf(device.app).getNextStartedActivity();
        assertEquals(TmmsUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(true, update.getBooleanExtra("UPDATE_DRIVEN_BY_SERVER", false));
    }

    @Test
    public void adminActivationSyncsThePolicy() {
        device.enrol(server);
        int synced = server.calls("cgiOsmaRqINI.dll").size();
        new TMMSDeviceAdminReceiver().onEnabled(device.app, new Intent());
        device.waitFor(() -> sent("com.pelsavio.tmmssuite.SYNCED") != null);
        assertEquals(synced + 1, server.calls("cgiOsmaRqINI.dll").size());
    }

    @Test
    public void selectiveWipeRemovesExchangeAccountsOnly() {
        device.enrol(server);
        AccountManager am = AccountManager.get(device.app);
        shadowOf(am).addAccount(new Account("boss@corp", "com.android.exchange"));
        shadowOf(am).addAccount(new Account("me@mail", "com.example.mail"));
        command(new Intent("com.pelsavio.tmmssuite.SELECTIVE_WIPE"));
        device.waitFor(() -> sent("com.pelsavio.tmmssuite.UNREG") != null && am.getAccounts().length == 1);
        assertEquals("com.example.mail", am.getAccounts()[0].type);
        assertEquals(2, sent("com.pelsavio.tmmssuite.UNREG").getIntExtra("unreigsterType", -1));
    }

    @Test
    public void unlockCommandClosesTheLockScreen() {
        Robolectric.buildService(LockScreenUIService.class).create().startCommand(0, 1);
        assertTrue(LockScreenUIService.isLocked());
        command(new Intent("com.pelsavio.tmmssuite.UNLOCK"));
        device.waitFor(() -> !LockScreenUIService.isLocked());
    }

    @Test
    public void securityModeCommandsSwitchTheModeAndSync() {
        device.enrol(server);
        int fetched = server.calls("cgiOsmaRqINI.dll").size();
        server.policy.put("global.ini", "[SyncFlag]\r\nSequenceNumber=1\r\n");
        command(new Intent("com.pelsavio.tmmssuite.ENABLE_SECURITY_MODE"));
        device.waitFor(() -> sent("com.pelsavio.tmmssuite.SYNCED") != null);
        assertTrue(Utils.isSecurityOnly(device.app));
        // the limited sync's baseline: power saving on, internet locked for mobile data only
        SharedPreferences policy = device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        assertTrue(policy.getBoolean("FEATURELOCKER_SWITCH_FLAG", false) && policy.getBoolean("MOBILE_DATA_LOCK", false));
        assertFalse(policy.getBoolean("WIFI_LOCK", true));
        command(new Intent("com.pelsavio.tmmssuite.DISABLE_SECURITY_MODE"));
        device.waitFor(() -> server.calls("cgiOsmaRqINI.dll").size() == fetched + 2);
        assertFalse(Utils.isSecurityOnly(device.app));
    }

    @Test
    public void featureLockCommandsLockTheFeaturesAndRestoreThem() {
        device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit().putBoolean("CAMERA_LOCK", true)
                .putBoolean("BLUETOOTH_LOCK", true).putBoolean("WIFI_LOCK", true).commit();
        DevicePolicyManager dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        BluetoothAdapter.getDefaultAdapter().enable();
        command(new Intent("com.pelsavio.tmmssuite.ENABLE_FEATURELOCK"));
        device.waitFor(() -> dpm.getCameraDisabled(null));
        assertFalse(wifi.isWifiEnabled());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());

        command(new Intent("com.pelsavio.tmmssuite.DISABLE_FEATURELOCK"));
        device.waitFor(() -> !dpm.getCameraDisabled(null));
    }
}
