package com.pelsavio.tmmssuite.cert;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.EnterpriseServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The daily alarm downloads the enterprise server's list of trusted CAs for the MITM check. */
@RunWith(CoreTestRunner.class)
public class DownloadMitmCertThreadTest {
    private final Device device = new Device();

    private void alarmOnWifi() {
        ConnectivityManager cm = (ConnectivityManager) device.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        device.app.sendBroadcast(new Intent("com.pelsavio.tmmssuite.DO_SCHEDULE_DOWNLOAD_MITM_CERT_RESULT")
                .addCategory(device.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a download of the server's CA list has succeeded. */
    private boolean installed() {
        return device.app.getSharedPreferences("mitm_ca", 0).getBoolean("SHARED_PREF_KEY_IS_MITM_CERT_INSTALLED", false);
    }

    @Test
    public void alarmSavesTheServersCaListInPlaceOfTheOldOne() throws Exception {
        File dir = new File(device.app.getFilesDir(), "mitm_cer");
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            // the first sync's download of the (then empty) list has ended
            device.waitFor(this::installed);
            server.mitmCas.add("first".getBytes(StandardCharsets.UTF_8));
            server.mitmCas.add("second".getBytes(StandardCharsets.UTF_8));
            alarmOnWifi();
            device.waitFor(() -> new File(dir, "mitm_ca_1.cer").exists()
                    && installed());

            server.mitmCas.remove(1);
            server.requests.clear();
            alarmOnWifi();
            device.waitFor(() -> !new File(dir, "mitm_ca_1.cer").exists()
                    && installed());

            assertArrayEquals("first".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "mitm_ca_0.cer").toPath()));
            EnterpriseServer.Request request = server.calls("mdms").get(0);
            assertEquals("ID=" + RegisterSharedPreferencesHandler.getDeviceGuid(device.app) + "&EK=ek-1", request.query);
            JSONObject command = new JSONObject(request.body);
            assertEquals(536, command.getInt("command"));
            assertEquals(RegisterSharedPreferencesHandler.getDeviceGuid(device.app), command.getString("device_id"));
        }
    }

    @Test
    public void failedDownloadKeepsTheOldList() throws Exception {
        File dir = new File(device.app.getFilesDir(), "mitm_cer");
        EnterpriseServer server = new EnterpriseServer();
        device.enrol(server);
        // the first sync's download of the (empty) list has ended
        device.waitFor(this::installed);
        server.close();
        dir.mkdirs();
        Files.write(new File(dir, "mitm_ca_0.cer").toPath(), "old".getBytes(StandardCharsets.UTF_8));

        DownloadMitmCertThread thread = new DownloadMitmCertThread(device.app, "http://127.0.0.1:" + server.port());
        thread.start();
        thread.join(10000);
        assertArrayEquals("old".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(dir, "mitm_ca_0.cer").toPath()));
    }
}
