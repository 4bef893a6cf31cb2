package com.pelsavio.tmmssuite.update;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsEnterpriseSplashScreen;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The boot receiver starts the services and sets the daily alarms; TimeTaskReceiver runs each alarm. */
@RunWith(CoreTestRunner.class)
public class AlarmsTest {
    private static final String PREFIX = "com.pelsavio.tmmssuite.";
    private EnterpriseServer server;
    private Device device;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device();
        alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        // the user has opened the app once
        Robolectric.setupActivity(TmmsEnterpriseSplashScreen.class);
        device.app.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE).edit()
                .putInt("APP_INVENTORY_PERIOD", 60).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Set<String> boot() {
        // a restart clears the alarms
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            ((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        }
        device.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return scheduled();
    }

    private Set<String> scheduled() {
        Set<String> actions = new TreeSet<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().substring(PREFIX.length()));
        }
        return actions;
    }

    private void fire(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getAction().equals(PREFIX + action)) {
                try {
                    alarm.operation.send();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no alarm " + action);
    }

    @Test
    public void bootStartsTheServicesAndSetsTheAlarmsOfALicensedDevice() {
        device.enrol(server);

        assertEquals("[DO_APPINFO_UPLOAD_CHECK, DO_PRODUCT_UPDATE_CHECK, DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT, "
                + "DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT, DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT]", boot().toString());
        List<Intent> started = shadowOf(device.app).getAllStartedServices();
        for (String service : new String[]{"service.AntiMalwareService", "enterprise.service.TmmsSuiteServiceEnterprise",
                "enterprise.service.PolicyEnforceService"}) {
            assertTrue(service, started.stream().anyMatch(i -> i.getComponent().getClassName().equals(PREFIX + service)));
        }
        int hour = device.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).getInt("RandomHour", -1);
        assertTrue(hour >= 9 && hour <= 17);
    }

    @Test
    public void noAlarmsWithoutALicenceOrAfterEndOfService() {
        assertEquals("[]", boot().toString());

        device.enrol(server);
        device.app.getSharedPreferences("NETWORK_PREF", Context.MODE_PRIVATE).edit().putBoolean("EOSKEY", true).commit();
        assertEquals("[DO_APPINFO_UPLOAD_CHECK]", boot().toString());
    }

    @Test
    public void scanResultAlarmUploadsOnItsWeekdayOnly() throws Exception {
        device.enrol(server);
        boot();
        device.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).edit()
                .putInt("RandomWeek", (AlarmCheckHelp.currentWeekDay() + 1) % 7).commit();
        fire("DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT");
        device.runServices(NetworkCommunicationService.class);
        assertTrue(shadowOf(device.app).getAllStartedServices().stream().noneMatch(i -> "com.pelsavio.tmmssuite.start.ScheduleUploadAppScanResultRequest".equals(i.getAction())));

        device.app.getSharedPreferences("share_preference", Context.MODE_PRIVATE).edit()
                .putInt("RandomWeek", AlarmCheckHelp.currentWeekDay()).commit();
        fire("DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT");
        device.waitFor(() -> server.calls("cgiOsmaLog.dll").stream().anyMatch(r -> r.body.contains("ScurityOnlyScheduleSyncScanResult")),
                NetworkCommunicationService.class);
        JSONObject upload = server.upload("ScurityOnlyScheduleSyncScanResult");
        assertEquals(RegisterSharedPreferencesHandler.getDeviceGuid(device.app), upload.getString("ID"));
        assertNotNull(upload.getJSONObject("ScurityOnlyScheduleSyncScanResult").getJSONArray("Update"));
    }

    @Test
    public void updateCheckAlarmStartsThePushServiceAndSetsItselfAgain() {
        device.enrol(server);
        boot();
        AlarmCheckHelp.cancelUpdateAlarm(device.app);
        assertTrue(!scheduled().contains("DO_PRODUCT_UPDATE_CHECK"));
        device.app.sendBroadcast(new Intent(PREFIX + "DO_PRODUCT_UPDATE_CHECK").addCategory(device.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(device.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getComponent().getClassName().equals(PREFIX + "appcontrol.AppPushService")));
        assertTrue(scheduled().contains("DO_PRODUCT_UPDATE_CHECK"));
    }

    @Test
    public void appInfoAlarmUploadsTheInventoryWhenItIsDue() throws Exception {
        device.enrol(server);
        boot();
        long queued = inventoryUploads();
        fire("DO_APPINFO_UPLOAD_CHECK");
        assertEquals(queued + 1, inventoryUploads());

        device.waitFor(() -> server.calls("cgiOsmaLog.dll").stream().anyMatch(r -> r.body.contains("\"AppInventory\"")),
                NetworkCommunicationService.class);
    }

    private long inventoryUploads() {
        return shadowOf(device.app).getAllStartedServices().stream().filter(i -> "com.pelsavio.tmmssuite.start.UploadAppInventoryRequest".equals(i.getAction())).count();
    }
}
