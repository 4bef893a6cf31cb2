package com.pelsavio.tmmssuite.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.service.InfoSyncData;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.NotificationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import standin.LicenseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The licence server's jobs: sign-in, licence check, password and super key sync, activation. */
@RunWith(CoreTestRunner.class)
public class LicenseJobsTest {
    private LicenseServer server;
    private Device device;
    private PreferenceHelper account;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LicenseServer();
        server.accounts.put("user@example.com", "secret");
        device = new Device();
        account = PreferenceHelper.getInstance(device.app);
        IntentFilter filter = new IntentFilter();
        for (String job : new String[]{"GetAuthKeyRequest", "SyncPasswordRequest", "ChangeSuperKeyRequest", "SetLicenseRequest"}) {
            filter.addAction("com.pelsavio.tmmssuite." + job + ".succ");
            filter.addAction("com.pelsavio.tmmssuite." + job + ".erro");
        }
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

    private void dispatch(String job, Object... args) {
        NetworkJobManager.JobArguments jobArgs = new NetworkJobManager.JobArguments();
        jobArgs.args = args;
        NetworkJobManager.getInstance(device.app).dispatchJob(jobArgs, "com.pelsavio.tmmssuite.start." + job, (String) args[args.length - 1]);
    }

    private Object result(String action) {
        String expected = "com.pelsavio.tmmssuite." + action;
        device.waitFor(() -> results.stream().anyMatch(i -> i.getAction().equals(expected)), NetworkCommunicationService.class);
        Intent intent = results.stream().filter(i -> i.getAction().equals(expected)).findFirst().get();
        return ((JobErrorInfo<?>) intent.getSerializableExtra("job_result")).errorCode;
    }

    private void signIn() {
        dispatch("GetAuthKeyRequest", false, "user@example.com", "secret", true, "login1");
        result("GetAuthKeyRequest.succ");
        results.clear();
    }

    @Test
    public void loginSignsInAndLearnsThatThereIsNoLicence() {
        dispatch("GetAuthKeyRequest", false, "user@example.com", "secret", true, "login1");

        NetworkJobManager.JobInfo licence = (NetworkJobManager.JobInfo) result("GetAuthKeyRequest.succ");
        assertEquals(LicenseServer.NO_LICENSE, licence.jobName);
        assertEquals("user@example.com", server.authKeys.get(account.getAuthKey()));
        assertEquals(LicenseServer.hash("user@example.com"), account.getHashedAccountId());
        assertEquals(LicenseServer.NO_LICENSE, account.getLicenseInfo().jobName);
        assertTrue(LicenseStatus.isNetworkLicenseExpired(device.app));
        assertEquals("/uniservice/GetLicense", server.requests.get(1).path);
    }

    @Test
    public void wrongPasswordIsRefused() {
        dispatch("GetAuthKeyRequest", false, "user@example.com", "guess", true, "login2");

        assertEquals(95000506, result("GetAuthKeyRequest.erro"));
        assertEquals("", account.getAuthKey());
        assertEquals(1, server.requests.size());
    }

    @Test
    public void expiredAuthKeyIsRenewedWithTheStoredCredentialsBeforeThePasswordSync() {
        signIn();
        String firstKey = account.getAuthKey();
        server.authKeys.clear();

        NetworkJobManager.getInstance(device.app).requestPasswordSync(false);

        assertEquals(LicenseServer.hash("secret"), result("SyncPasswordRequest.succ"));
        assertEquals(LicenseServer.hash("secret"), account.getHashedPassword());
        assertFalse(firstKey.equals(account.getAuthKey()));
        assertEquals("user@example.com", server.authKeys.get(account.getAuthKey()));
    }

    @Test
    public void superKeyChangeStoresTheNewKeyAndHandsItToTheOtherAppsOfTheAccount() {
        signIn();
        NetworkJobManager.getInstance(device.app).requestSuperKeyChange(false);

        Object superKey = result("ChangeSuperKeyRequest.succ");
        assertEquals(superKey, account.getSuperKey());
        Intent[] sync = new Intent[1];
        device.waitFor(() -> (sync[0] = shadowOf(device.app).getBroadcastIntents().stream()
                .filter(i -> "com.pelsavio.tmms.syncInfo".equals(i.getAction())).findFirst().orElse(null)) != null);
        InfoSyncData shared = (InfoSyncData) sync[0].getSerializableExtra("sync_info");
        assertEquals(superKey, shared.getSuperKey());
        assertEquals(account.getHashedAccountId(), shared.getHashedAccountId());
    }

    @Test
    public void licenceActivationIsRefusedAndNothingIsGranted() {
        signIn();
        dispatch("SetLicenseRequest", false, "SUB-1", "ABCD-1234", 1, "set1");

        assertEquals(95000515, result("SetLicenseRequest.erro"));
        assertEquals(LicenseServer.NO_LICENSE, account.getLicenseInfo().jobName);
    }

    @Test
    public void registeringWithTheAccountStoresTheSuperKeyAndChecksTheLicence() {
        signIn();
        dispatch("RegisterWithExistAccountRequest", false, account.getAuthKey(), account.getHashedAccountId(), "reg1");

        assertEquals(LicenseServer.NO_LICENSE, ((NetworkJobManager.JobInfo) result("GetAuthKeyRequest.succ")).jobName);
        assertFalse(account.getSuperKey().isEmpty());
        assertEquals("/uniservice/GetLicense", server.requests.get(server.requests.size() - 1).path);
    }

    @Test
    public void licenceCheckResultReachesTheLicenceReceiver() {
        signIn();
        NotificationHelper.showUpgradeNotification(device.app, 0);
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        dispatch("GetLicenseRequest", true, "check1");

        device.waitFor(() -> shadowOf(nm).size() == 0, NetworkCommunicationService.class);
        assertNull(shadowOf(nm).getNotification(50000));
    }
}
