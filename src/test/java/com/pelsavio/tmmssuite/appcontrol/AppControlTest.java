package com.pelsavio.tmmssuite.appcontrol;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ListView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App control: an app that the policy disallows is blocked on install and in the foreground. */
@RunWith(CoreTestRunner.class)
public class AppControlTest {
    private final Device device = new Device();

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        shadowOf(device.app.getPackageManager()).installPackage(info);
    }

    /**
     * The system's PACKAGE_ADDED to a new instance of the manifest's checker, as Android makes one
     * a broadcast (Robolectric drops the data scheme of manifest filters).
     */
    private void added(String pkg) throws Exception {
        for (ShadowApplication.Wrapper w : shadowOf(device.app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof RealtimeAppChecker) {
                w.getBroadcastReceiver().getClass().newInstance().onReceive(device.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
            }
        }
    }

    private void blockList(boolean enabled) {
        device.app.getSharedPreferences("AppPolicy", Context.MODE_PRIVATE).edit().putBoolean("ENABLE_APP_CONTROL", enabled)
                .putInt("APP_CONTROL_TYPE", 3).putString("APP_CONTROL_BLOCKED_LIST", "com.bad.game").commit();
    }

    @Test
    public void installedAppOnTheBlockedListIsAlertedAndAnotherIsNot() throws Exception {
        device.enrol();
        blockList(true);
        install("com.good.mail");
        install("com.bad.game");
        AppControlDatabase db = AppControlDatabase.getInstance(device.app);

        added("com.good.mail");
        added("com.bad.game");
        Intent[] alert = new Intent[1];
        device.waitFor(() -> (alert[0] = shadowOf(device.app).getNextStartedActivity()) != null);

        assertEquals(AlertActivity.class.getName(), alert[0].getComponent().getClassName());
        assertEquals("com.bad.game", alert[0].getStringExtra("PACKAGE_NAME"));
        assertTrue(db.isBlocked("com.bad.game"));
        // the check of the other app ends in its result
        device.waitFor(() -> ShadowLog.getLogsForTag("RealtimeAppChecker").stream()
                .anyMatch(log -> log.msg.equals("com.good.mail blocked check result is false")));
        assertFalse(db.isBlocked("com.good.mail"));
        assertNull(shadowOf(device.app).getNextStartedActivity());
    }

    /** A blocked app, usage access granted, and the block monitor started. */
    private void monitorBlockedGame() {
        blockList(true);
        install("com.bad.game");
        AppControlDatabase.getInstance(device.app).addBlockedApp("com.bad.game", "Bad game");
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, device.app.getApplicationInfo().uid, device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MonitorBlockAppService.updateService(device.app);
    }

    private void used(String pkg, long time) {
        shadowOf((UsageStatsManager) device.app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(pkg)
                        .setFirstTimeStamp(time - 5000).setLastTimeStamp(time).setLastTimeUsed(time).build());
    }

    private Intent opened() {
        Intent[] opened = new Intent[1];
        device.waitFor(() -> (opened[0] = shadowOf(device.app).getNextStartedActivity()) != null, MonitorBlockAppService.class);
        blockList(false);
        MonitorBlockAppService.updateService(device.app);
        return opened[0];
    }

    @Test
    public void blockedAppInTheForegroundOpensTheBlockScreen() {
        used("com.bad.game", System.currentTimeMillis());
        monitorBlockedGame();
        Intent opened = opened();

        assertEquals(AppBlockActivity.class.getName(), opened.getComponent().getClassName());
        AppBlockActivity screen = Robolectric.buildActivity(AppBlockActivity.class, opened).setup().get();
        assertEquals(1, ((ListView) screen.findViewById(R.id.apps_blocked_list)).getAdapter().getCount());
    }

    @Test
    public void appUsedOverAMinuteAgoIsNotTakenForTheForegroundApp() throws Exception {
        used("com.bad.game", System.currentTimeMillis() - 120_000);
        monitorBlockedGame();
        device.runServices(MonitorBlockAppService.class);
        Thread.sleep(1200); // a pass of the monitor
        assertNull(shadowOf(device.app).getNextStartedActivity());

        used("com.bad.game", System.currentTimeMillis());
        assertEquals(AppBlockActivity.class.getName(), opened().getComponent().getClassName());
    }
}
