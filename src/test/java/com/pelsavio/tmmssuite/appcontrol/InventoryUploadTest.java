package com.pelsavio.tmmssuite.appcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.service.NetworkCommunicationService;
import com.pelsavio.tmmssuite.service.NetworkJobManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app inventory: the inventory alarm uploads, once its period has passed, what the analysers found changed since the last upload. */
@RunWith(CoreTestRunner.class)
public class InventoryUploadTest {
    private EnterpriseServer server;
    private Device device;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        device = new Device().enrol(server);
        device.app.getSharedPreferences("TMMS_ENT_SETTINGS", Context.MODE_PRIVATE).edit().putInt("APP_INVENTORY_PERIOD", 60).commit();
    }

    @After
    public void tearDown() {
        server.close();
    }

    private PackageInfo install(String pkg, String version, int code, String... permissions) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = version;
        info.versionCode = code;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = new File(device.app.getFilesDir(), pkg + ".apk").getPath();
        Files.write(Paths.get(info.applicationInfo.sourceDir), new byte[code]);
        shadowOf(device.app.getPackageManager()).installPackage(info);
        return info;
    }

    private long uploadsQueued() {
        return shadowOf(device.app).getAllStartedServices().stream().filter(i -> "com.pelsavio.tmmssuite.start.UploadAppInventoryRequest".equals(i.getAction())).count();
    }

    /** The inventory alarm; the section of the upload that it makes, or null when none is due. */
    private JSONObject alarm() throws Exception {
        long queued = uploadsQueued();
        int before = server.calls("cgiOsmaLog.dll").size();
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.DO_APPINFO_UPLOAD_CHECK").addCategory(device.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        if (uploadsQueued() == queued) return null;
        String[] upload = new String[1];
        device.waitFor(() -> (upload[0] = server.calls("cgiOsmaLog.dll").stream().skip(before).map(r -> r.body)
                .filter(b -> b.contains("\"AppInventory\"")).findFirst().orElse(null)) != null, NetworkCommunicationService.class);
        return new JSONObject(upload[0]).getJSONObject("AppInventory");
    }

    private static JSONObject app(JSONArray apps, String pkg) throws Exception {
        for (int i = 0; i < apps.length(); i++) {
            if (apps.getJSONObject(i).getString("PackageName").equals(pkg)) return apps.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void dueAlarmUploadsTheAppsAddedChangedAndRemovedSinceTheLastUpload() throws Exception {
        PackageInfo notes = install("com.corp.notes", "1.0", 3, "android.permission.READ_SMS");
        install("com.corp.maps", "1.0", 1);

        JSONObject first = alarm();
        JSONObject added = app(first.getJSONArray("Add"), "com.corp.notes");
        assertEquals("3", added.getString("VersionCode"));
        assertEquals(3, added.getLong("Size"));
        assertEquals("[" + PermissionCodes.getCode("READ_SMS") + "]", added.getJSONArray("Permissions").toString());

        shadowOf(device.app.getPackageManager()).deletePackage("com.corp.maps");
        install("com.corp.mail", "1.0", 1);
        notes.versionName = "1.1";
        shadowOf(device.app.getPackageManager()).installPackage(notes);
        assertEquals(null, alarm());

        // an hour later
        NetworkJobManager.getInstance(device.app).setLastSyncTime(System.currentTimeMillis() - 3600_000);
        JSONObject second = alarm();
        assertEquals("com.corp.mail", second.getJSONArray("Add").getJSONObject(0).getString("PackageName"));
        assertEquals("1.1", app(second.getJSONArray("Update"), "com.corp.notes").getString("Version"));
        assertEquals("com.corp.maps", second.getJSONArray("Delete").getJSONObject(0).getString("PackageName"));
    }
}
