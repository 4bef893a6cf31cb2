package com.pelsavio.tmmssuite.enterprise.systeminfo;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathFactory;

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
        List<EnterpriseServer.Request> reports = server.calls("cgiOsmaDeviceInfo.dll");
        return EnterpriseServer.query(reports.get(reports.size() - 1).body);
    }

    @Test
    public void reportPostsTheDeviceInformationAsAnXmlList() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            Map<String, String> form = report(server);
            assertEquals(RegisterSharedPreferencesHandler.getTokenString(device.app), form.get("AT"));
            assertEquals(RegisterSharedPreferencesHandler.getDeviceGuid(device.app), form.get("ID"));
            assertTrue(form.get("DVI"), form.get("DVI").matches("<DeviceInfos>(<DeviceInfo><Name>[^<]+</Name><Value>[^<]*</Value></DeviceInfo>)+</DeviceInfos>"));
        }
    }

    @Test
    public void vpnStateThatTheVpnClientBroadcastsIsReported() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            device.app.sendBroadcast(new Intent("vpn.connectivity").putExtra("connection_state", "CONNECTED"));
            shadowOf(Looper.getMainLooper()).idle();
            String dvi = report(server).get("DVI");
            assertTrue(dvi, dvi.contains("<Name>Vpn Status</Name><Value>CONNECTED</Value>"));
        }
    }

    @Test
    public void carrierNameWithAnAmpersandIsReportedInWellFormedXml() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            shadowOf((TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("AT&T");
            String dvi = report(server).get("DVI");
            assertEquals("AT&T", XPathFactory.newInstance().newXPath()
                    .evaluate("//DeviceInfo[Name='Current Carrier Network']/Value", new InputSource(new StringReader(dvi))));
        }
    }
}
