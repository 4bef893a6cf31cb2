package com.pelsavio.tmmssuite.appcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.widget.ListView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.RequiredAppsActivity;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** App push: the apps and web clips that the policy requires are downloaded from the server, offered for install and pinned. */
@RunWith(CoreTestRunner.class)
public class AppPushTest {
    private EnterpriseServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device().enrol(server);
        shadowOf((DevicePolicyManager) device.app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(device.app, TMMSDeviceAdminReceiver.class));
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static PackageInfo mail() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.corp.mail";
        info.versionName = "2.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        return info;
    }

    @Test
    public void syncedAppsAreDownloadedOfferedForInstallAndCleanedOnceInstalled() {
        server.policy.put("appControl.ini", "[AppControl]\r\nRequired_Web_App=W1\r\nRequired_App_List=A1\r\n"
                + "[W1]\r\nName=Wiki\r\nURL=http://wiki.corp/\r\nICON=wiki.png\r\n[A1]\r\nFile=mail.apk\r\nPackageName=com.corp.mail\r\nVersion=2.0\r\n");
        server.pushedFiles.put("/officescan/PLS_TMMS_Mobile/appfiles/mail.apk", "apk".getBytes(StandardCharsets.UTF_8));
        server.pushedFiles.put("/officescan/PLS_TMMS_Mobile/images/wiki.png", "png".getBytes(StandardCharsets.UTF_8));
        File apk = new File(device.app.getFilesDir(), "app_push/mail.apk");
        // what the system's package parser reads from the downloaded file
        shadowOf(device.app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), mail());
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        ShortcutManager shortcuts = (ShortcutManager) device.app.getSystemService(Context.SHORTCUT_SERVICE);

        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        // the app's download and the web app's icon download run on their own threads
        device.waitFor(() -> shadowOf(nm).getNotification(3683221) != null && !shortcuts.getPinnedShortcuts().isEmpty(),
                AppPushService.class);

        assertTrue(apk.exists());
        assertEquals("http://wiki.corp/", shortcuts.getPinnedShortcuts().get(0).getIntent().getDataString());
        assertEquals("Wiki", shortcuts.getPinnedShortcuts().get(0).getShortLabel().toString());
        Notification notice = shadowOf(nm).getNotification(3683221);
        Intent opened = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(RequiredAppsActivity.class.getName(), opened.getComponent().getClassName());
        RequiredAppsActivity screen = Robolectric.buildActivity(RequiredAppsActivity.class, opened).setup().get();
        ListView list = screen.getListView();
        list.getAdapter().getView(0, null, list).findViewById(R.id.trigger).performClick();
        Intent install = shadowOf(device.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());

        // once the user has installed it, the next push cleans the download up
        shadowOf(device.app.getPackageManager()).installPackage(mail());
        AppPushService.startPush(device.app);
        device.waitFor(() -> !apk.exists(), AppPushService.class);
    }

    @Test
    public void aRequiredAppThatTheServerLacksIsNotKeptNorOffered() {
        server.policy.put("appControl.ini", "[AppControl]\r\nRequired_App_List=A1\r\n"
                + "[A1]\r\nFile=mail.apk\r\nPackageName=com.corp.mail\r\nVersion=2.0\r\n");
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.SYNC"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        device.waitFor(() -> shadowOf(device.app).getAllStartedServices().stream()
                .anyMatch(i -> i.getIntExtra("command", -1) == AppPushService.Command.TASK_COMPLETE.ordinal()), AppPushService.class);

        assertFalse(new File(device.app.getFilesDir(), "app_push/mail.apk").exists());
        assertNull(shadowOf(nm).getNotification(3683221));
    }

    @Test
    public void webClipsAreRemovedFromTheLauncherWhenSecurityOnlyModeIsOn() {
        AppPushDatabase.getInstance(device.app).saveWebClip("W1", "Wiki", "http://wiki.corp/", "wiki.png");
        server.policy.put("global.ini", "[SyncFlag]\r\nSequenceNumber=1\r\n");

        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.ENABLE_SECURITY_MODE"), "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        Intent[] removal = new Intent[1];
        device.waitFor(() -> (removal[0] = shadowOf(device.app).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.UNINSTALL_SHORTCUT".equals(i.getAction())).findFirst().orElse(null)) != null);

        assertEquals("Wiki", removal[0].getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        assertEquals("http://wiki.corp/", ((Intent) removal[0].getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getDataString());
        assertTrue(AppPushDatabase.getInstance(device.app).getWebClips().isEmpty());
    }

    @Test
    public void storeAppChosenOnTheStorePageIsDownloadedAndHandedToTheInstaller() {
        server.pushedFiles.put("/store/crm.apk", "apk".getBytes(StandardCharsets.UTF_8));

        AppPushService.startStoreAppPush(device.app, "com.corp.crm", "http://127.0.0.1:" + server.port() + "/store/crm.apk");
        Intent[] install = new Intent[1];
        device.waitFor(() -> (install[0] = shadowOf(device.app).getNextStartedActivity()) != null, AppPushService.class);

        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue(new File(install[0].getData().getPath()).exists());
        assertEquals(AppInstaller.UpgradeInstaller.Stage.DOWNLOAD_COMPLETE.ordinal(), AppInstaller.UpgradeInstaller.getPrefs(device.app)
                .getInt(AppInstaller.UpgradeInstaller.getUpgradeKey("com.corp.crm"), -1));
    }

    @Test
    public void anInstallRemindsOfTheRequiredAppsStillDownloadedButNotInstalled() throws Exception {
        File apk = new File(device.app.getFilesDir(), "mail.apk");
        apk.createNewFile();
        shadowOf(device.app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), mail());
        AppPushDatabase.getInstance(device.app).saveNativeApp("A1", "mail.apk", "com.corp.mail", "2.0");
        AppPushDatabase.getInstance(device.app).updateNativeLocate("com.corp.mail", apk);
        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

        new PackageAddReceiver().onReceive(device.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.game")));
        device.runServices(AppPushService.class);
        assertEquals(1, shadowOf(nm).size());

        nm.cancelAll();
        shadowOf(device.app.getPackageManager()).installPackage(mail());
        new PackageAddReceiver().onReceive(device.app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.corp.mail")));
        device.runServices(AppPushService.class);
        assertEquals(0, shadowOf(nm).size());
    }
}
