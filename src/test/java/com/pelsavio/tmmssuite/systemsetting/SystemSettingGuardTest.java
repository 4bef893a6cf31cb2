package com.pelsavio.tmmssuite.systemsetting;

import android.app.AppOpsManager;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.widget.EditText;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** While the policy protects the system settings, the Settings app is covered by the password screen. */
@RunWith(CoreTestRunner.class)
public class SystemSettingGuardTest {
    private final Device device = new Device();

    private void policy(boolean enabled) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest("1234".getBytes(StandardCharsets.UTF_8));
        device.app.getSharedPreferences("SystemSettingPolicy", Context.MODE_PRIVATE).edit()
                .putBoolean("SYSTEM_SETTING_PROTECTED_ENABLED", enabled)
                .putString("SYSTEM_SETTING_PROTECTED_PASSWORD", Base64.getEncoder().encodeToString(md5)).commit();
        MonitorSystemSettingService.updateMonitoring(device.app);
    }

    @After
    public void tearDown() throws Exception {
        policy(false);
    }

    private boolean blockScreenStarted() {
        Intent next;
        boolean found = false;
        while ((next = shadowOf(device.app).getNextStartedActivity()) != null) {
            found |= next.getComponent().getClassName().equals(SysSettingBlockActivity.class.getName());
        }
        return found;
    }

    private SysSettingBlockActivity enter(String password) {
        SysSettingBlockActivity screen = Robolectric.buildActivity(SysSettingBlockActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.password_confirm_edit)).setText(password);
        screen.findViewById(R.id.btn_password_confirm).performClick();
        return screen;
    }

    @Test
    public void settingsAppIsCoveredUntilTheRightPasswordIsGiven() throws Exception {
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        shadowOf(device.app.getPackageManager()).installPackage(settings);
        shadowOf((AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        long now = System.currentTimeMillis();
        shadowOf((UsageStatsManager) device.app.getSystemService(Context.USAGE_STATS_SERVICE)).addUsageStats(UsageStatsManager.INTERVAL_BEST,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.android.settings")
                        .setFirstTimeStamp(now - 10000).setLastTimeStamp(now + 3600000).setLastTimeUsed(now).build());

        policy(true);
        device.runServices(MonitorSystemSettingService.class);
        device.waitFor(this::blockScreenStarted);

        SysSettingBlockActivity wrong = enter("0000");
        assertFalse(wrong.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog());

        assertTrue(enter("1234").isFinishing());
        Thread.sleep(600);
        blockScreenStarted();
        Thread.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(blockScreenStarted());
    }

    @Test
    public void monitoringRunsOnlyWhileThePolicyIsOn() throws Exception {
        policy(false);
        assertEquals(0, monitorStarts());
        policy(true);
        assertEquals(1, monitorStarts());
    }

    private long monitorStarts() {
        return shadowOf(device.app).getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(MonitorSystemSettingService.class.getName())).count();
    }
}
