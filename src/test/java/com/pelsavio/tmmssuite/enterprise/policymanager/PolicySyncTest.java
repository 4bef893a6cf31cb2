package com.pelsavio.tmmssuite.enterprise.policymanager;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.NonCompliancePolicyActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseMainTab;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Collections;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Policy sync: the SYNC command fetches the policy package, applies each INI and reports back. */
@RunWith(CoreTestRunner.class)
public class PolicySyncTest {
    private EnterpriseServer server;
    private Device device;
    private DevicePolicyManager dpm;
    private ComponentName admin;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device().enrol(server);
        dpm = (DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        admin = new ComponentName(device.app, TMMSDeviceAdminReceiver.class);
        shadowOf(dpm).setActiveAdmin(admin);
        ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
        home.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
        shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(home));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent syncResult() {
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        Intent[] result = new Intent[1];
        device.waitFor(() -> {
            for (Intent i : shadowOf(device.app).getBroadcastIntents()) {
                if ("com.pelsavio.tmmssuite.SYNCED".equals(i.getAction())) result[0] = i;
            }
            return result[0] != null;
        });
        return result[0];
    }

    @Test
    public void syncAppliesEachIniAndReports() throws Exception {
        server.policy.put("global.ini", "[INTERNET]\r\nip=127.0.0.1\r\nhttp_type=1\r\nhttp_port=" + server.port() + "\r\n[SMS]\r\nPublic_RSA_Key=" + server.publicRsaKey() + "\r\n[SyncFlag]\r\nSequenceNumber=5\r\n");
        // the camera and USB debugging locks, USB debugging being on
        server.policy.put("individual.ini", "[Handset]\r\nDevice_Name=phone-7\r\n[Feature_Lock]\r\nFeature_Lock_Option=8256\r\n");
        server.policy.put("encrypt.ini", "[Common]\r\nEnable_Encryption=1\r\nPassword_Quality=2\r\nPassword_MinLength=6\r\n");
        int updates = server.calls("cgiOsmaOnUpdate.dll").size();
        Settings.Secure.putInt(device.app.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        Intent synced = syncResult();
        assertTrue(synced.getBooleanExtra("global_policy_changed", false));

        SharedPreferences policy = device.app.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
        assertTrue(policy.getBoolean("CAMERA_LOCK", false));
        assertTrue(dpm.getCameraDisabled(admin));
        boolean debuggingPrompt = false;
        for (Intent started; (started = shadowOf(device.app).getNextStartedActivity()) != null; )
            debuggingPrompt |= started.getIntExtra("EXTRA_REQ", 0) == 106;
        assertTrue(debuggingPrompt);
        assertEquals(6, dpm.getPasswordMinimumLength(admin));
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_NUMERIC, dpm.getPasswordQuality(admin));
        assertEquals(updates + 1, server.calls("cgiOsmaOnUpdate.dll").size());
    }

    @Test
    public void complexPasswordRuleSetsTheCharacterMinimumsAndTheExpiry() {
        server.policy.put("encrypt.ini", "[Common]\r\nEnable_Encryption=1\r\nPassword_Quality=5\r\nPassword_MinSymbols=2\r\n"
                + "Password_MinUpperCase=1\r\nPassword_Expiration=90\r\nPassword_FailedForWipe=6\r\n");
        syncResult();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_COMPLEX, dpm.getPasswordQuality(admin));
        assertEquals(2, dpm.getPasswordMinimumSymbols(admin));
        assertEquals(1, dpm.getPasswordMinimumUpperCase(admin));
        assertEquals(90L * 24 * 3600 * 1000, dpm.getPasswordExpirationTimeout(admin));
        assertEquals(6, dpm.getMaximumFailedPasswordsForWipe(admin));
    }

    @Test
    public void expiredLicenceLiftsThePasswordRule() {
        dpm.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
        server.policy.put("global.ini", "[ACStatus]\r\nAC_Status=0\r\n");
        server.policy.put("encrypt.ini", "[Common]\r\nEnable_Encryption=1\r\nPassword_Quality=2\r\n");
        syncResult();
        assertEquals(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED, dpm.getPasswordQuality(admin));
    }

    @Test
    public void wifiZoneLocksTheCameraOnlyWhereItsNetworkIsSeen() {
        server.policy.put("individual.ini", "[Wifi_app]\r\nWifi_feature_lock=1;CorpNet\r\n[Feature_Lock]\r\nFeature_Lock_Option=64\r\n");
        syncResult();
        assertFalse(dpm.getCameraDisabled(admin));
        ScanResult corp = new ScanResult();
        corp.SSID = "CorpNet";
        shadowOf((WifiManager) device.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(corp));
        device.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        device.waitFor(() -> dpm.getCameraDisabled(admin));
    }

    @Test
    public void devConfigWifiProfileBecomesAConfiguredNetwork() {
        server.policy.put("DevConfig.ini", "[WiFi_Count]\r\nCount=1\r\n[WiFi_Account_0]\r\nSSID=CorpNet\r\nEncryptionType=0\r\n");
        syncResult();
        WifiManager wifi = (WifiManager) device.app.getSystemService(Context.WIFI_SERVICE);
        assertEquals("\"CorpNet\"", wifi.getConfiguredNetworks().get(0).SSID);
    }

    @Test
    public void outOfRangeOsIsNotifiedReportedAndShownOnTheStatusScreen() throws Exception {
        server.policy.put("individual.ini", "[Compliance_Check]\r\nCheck_OSVersion=1\r\nAndroid_Version_Lower=99\r\n");
        int uploads = server.calls("cgiOsmaLog.dll").size();
        syncResult();
        Notification notice = shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(60000);
        assertEquals(NonCompliancePolicyActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        device.waitFor(() -> server.calls("cgiOsmaLog.dll").stream().skip(uploads).anyMatch(r -> r.body.contains("ViolationLog")
                && r.body.contains("\"osUnCompliance\":true")),
                NetworkCommunicationService.class);

        TmmsEnterpriseMainTab main = Robolectric.setupActivity(TmmsEnterpriseMainTab.class);
        TextView health = (TextView) main.findViewById(R.id.mdm_status);
        device.waitFor(() -> health.getText().toString().equals(main.getString(R.string.non_compliance)));
    }
}
