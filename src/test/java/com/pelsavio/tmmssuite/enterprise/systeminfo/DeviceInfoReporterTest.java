package com.pelsavio.tmmssuite.enterprise.systeminfo;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Map;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The device information report, as the end of a scan sends it (the reporter loaded by name). */
@RunWith(CoreTestRunner.class)
public class DeviceInfoReporterTest {
    private final Device device = new Device();

    /** The form that the report posts. */
    private Map<String, String> report(EnterpriseServer server) throws Exception {
        Class<?> reporter = Class.forName("com.pelsavio.tmmssuite.enterprise.systeminfo.DeviceInfoReporter");
        reporter.getMethod("sendReport", Context.class).invoke(reporter.getConstructor(boolean.class).newInstance(false), device.app);
        assertEquals("/officescan/PLS_TMMS_CGI/cgiOsmaDeviceInfo.dll", server.requests.get(0).path);
        return EnterpriseServer.query(server.requests.get(0).body);
    }

    @Test
    public void reportPostsTheDeviceInformationAsAnXmlList() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server.port());
            Map<String, String> form = report(server);
            assertEquals("token-1", form.get("AT"));
            assertEquals("guid-1", form.get("ID"));
            assertTrue(form.get("DVI"), form.get("DVI").matches("<DeviceInfos>(<DeviceInfo><Name>[^<]+</Name><Value>[^<]*</Value></DeviceInfo>)+</DeviceInfos>"));
        }
    }

    @Test
    public void vpnStateThatTheVpnClientBroadcastsIsReported() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server.port());
            device.app.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", "CONNECTED"));
            shadowOf(Looper.getMainLooper()).idle();
            String dvi = report(server).get("DVI");
            assertTrue(dvi, dvi.contains("<Name>Vpn Status</Name><Value>CONNECTED</Value>"));
        }
    }
}
