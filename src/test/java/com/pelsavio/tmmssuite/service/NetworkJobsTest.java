package com.pelsavio.tmmssuite.service;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** NetworkJobManager queues a job; NetworkCommunicationService runs, stores, retries or parks it. */
@RunWith(CoreTestRunner.class)
public class NetworkJobsTest {
    private EnterpriseServer server;
    private Device device;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device().enrol(server);
        IntentFilter filter = new IntentFilter("com.pelsavio.tmmssuite.UploadAppInventoryRequest.succ");
        filter.addAction("com.pelsavio.tmmssuite.UploadAppInventoryRequest.erro");
        filter.addAction("com.pelsavio.tmmssuite.UploadScanResultRequest.erro");
        filter.addCategory(device.app.getPackageName());
        LocalBroadcastManager.getInstance(device.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private JobErrorInfo<?> result(String suffix) {
        device.waitFor(() -> !results.isEmpty(), NetworkCommunicationService.class);
        assertTrue(results.get(0).getAction().endsWith(suffix));
        return (JobErrorInfo<?>) results.get(0).getSerializableExtra("job_result");
    }

    @Test
    public void queuedUploadReachesTheServerAndLeavesTheStore() throws Exception {
        String jobId = NetworkJobManager.getInstance(device.app).uploadAppInventory(true);

        assertEquals(0, result(".succ").errorCode);
        JSONObject upload = server.upload("AppInventory");
        assertEquals(RegisterSharedPreferencesHandler.getTokenString(device.app), upload.getString("AT"));
        assertTrue(upload.getJSONObject("AppInventory").getJSONArray("Add").toString().contains(device.app.getPackageName()));
        assertFalse(JobStore.getInstance(device.app).ensureJobInMemory(jobId));
    }

    @Test
    public void failedRequestWaitsForTheRetryAlarm() throws Exception {
        server.logReturnCode = "93000000";
        String jobId = NetworkJobManager.getInstance(device.app).uploadAppInventory(false);
        JobStore store = JobStore.getInstance(device.app);
        device.waitFor(() -> "status_waitretry".equals(store.getJob(jobId).status), NetworkCommunicationService.class);
        assertTrue(results.isEmpty());

        server.logReturnCode = "0";
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm[] retry = new ShadowAlarmManager.ScheduledAlarm[1];
        device.waitFor(() -> (retry[0] = alarms.getScheduledAlarms().stream()
                .filter(a -> "com.pelsavio.job.retry".equals(shadowOf(a.operation).getSavedIntent().getAction())).findFirst().orElse(null)) != null);
        retry[0].operation.send();

        assertEquals(0, result(".succ").errorCode);
        assertEquals(2, server.calls("cgiOsmaLog.dll").stream().filter(r -> r.body.contains("\"AppInventory\"")).count());
        assertFalse(store.ensureJobInMemory(jobId));
    }

    @Test
    public void jobsStoredByAnEndedProcessRunAfterTheServiceStartsAgain() throws Exception {
        String jobId = NetworkJobManager.getInstance(device.app).uploadAppInventory(true);
        device.forget(NetworkCommunicationService.class);
        for (Class<?> cls : new Class<?>[]{JobStore.class, NetworkJobManager.class}) {
            Field instance = cls.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }

        NetworkCommunicationService.startNetworkJob(device.app, new Intent());
        device.runServices(NetworkCommunicationService.class);
        assertEquals("status_waitretry", JobStore.getInstance(device.app).getJob(jobId).status);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE));
        alarms.getNextScheduledAlarm().operation.send();

        assertEquals(0, result(".succ").errorCode);
        assertNotNull(server.upload("AppInventory"));
    }

    @Test
    public void finalServerErrorIsReportedAndDropped() throws Exception {
        server.logReturnCode = "95000606";
        String jobId = NetworkJobManager.getInstance(device.app).uploadAppInventory(false);

        JobErrorInfo<?> error = result(".erro");
        assertEquals(95000606, error.errorCode);
        assertEquals(jobId, error.jobTag);
        assertNull(JobStore.getInstance(device.app).getJob(jobId));
    }

    @Test
    public void withoutNetworkARetryJobWaitsAndOthersFail() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        NetworkJobManager manager = NetworkJobManager.getInstance(device.app);
        String parked = manager.uploadAppInventory(true);
        JobStore store = JobStore.getInstance(device.app);
        device.waitFor(() -> "status_waitnetwork".equals(store.getJob(parked).status), NetworkCommunicationService.class);

        manager.uploadScanResultLog(false, "1");
        assertEquals(1001, result(".erro").errorCode);
        results.clear();
        String newer = manager.uploadAppInventory(true);
        device.waitFor(() -> "status_waitnetwork".equals(store.getJob(newer).status), NetworkCommunicationService.class);
        assertNull(store.getJob(parked));

        shadowOf(cm).setActiveNetworkInfo(connected);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(0, result(".succ").errorCode);
        assertNotNull(server.upload("AppInventory"));
        assertFalse(store.ensureJobInMemory(newer));
    }
}
