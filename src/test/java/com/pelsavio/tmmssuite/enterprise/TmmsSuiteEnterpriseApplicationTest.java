package com.pelsavio.tmmssuite.enterprise;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Set;
import java.util.TreeSet;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Application sets the app up per process start: services and alarms, the licensed ones only under a licence. */
@RunWith(CoreTestRunner.class)
public class TmmsSuiteEnterpriseApplicationTest {
    private final Device device = new Device();

    private Set<String> startedServices() {
        Set<String> names = new TreeSet<>();
        for (Intent intent : shadowOf(device.app).getAllStartedServices()) {
            String name = intent.getComponent().getClassName();
            names.add(name.substring(name.lastIndexOf('.') + 1));
        }
        return names;
    }

    private Set<String> alarms() {
        Set<String> actions = new TreeSet<>();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            actions.add(shadowOf(alarm.operation).getSavedIntent().getAction().replace("com.pelsavio.tmmssuite.", ""));
        }
        return actions;
    }

    @Test
    public void registeredStartStartsTheServicesAndAlarms() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            shadowOf(device.app).clearStartedServices();

            device.app.onCreate();

            assertTrue(startedServices().containsAll(Set.of("NetworkCommunicationService", "AppPushService",
                    "AntiMalwareService", "TmmsSuiteServiceEnterprise", "PolicyEnforceService")));
            assertEquals(Set.of("DO_PRODUCT_UPDATE_CHECK", "DO_SCHEDULE_UPDATE_MARS_PATTERN_RESULT",
                    "DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT", "DO_SCHEDULE_UPLOAD_APP_SCAN_RESULT"), alarms());
        }
    }

    @Test
    public void firstStartWithoutLicenceSkipsTheGatedJobs() {
        assertEquals("com.pelsavio.tmmssuite.enterprise.provider.scan", AppConfig.getScanProvider());
        Set<String> started = startedServices();
        assertTrue(started.containsAll(Set.of("AntiMalwareService", "TmmsSuiteServiceEnterprise", "PolicyEnforceService")));
        assertFalse(started.contains("NetworkCommunicationService"));
        assertFalse(started.contains("AppPushService"));
        assertTrue(alarms().isEmpty());
    }
}
