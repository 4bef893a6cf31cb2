package com.pelsavio.tmmssuite.enterprise.httppush;

import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import android.content.Context;
import android.content.Intent;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.enterprise.TmmsSuiteEnterpriseApplication;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;
import com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity;

import org.junit.Test;
import org.junit.runner.RunWith;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The long poll that the enterprise service starts, taking the server's commands. */
@RunWith(CoreTestRunner.class)
public class LongHTTPMgrTest {
    private final Device device = new Device();

    @Test
    public void polledCommandIsHandedOn() throws Exception {
        try (EnterpriseServer server = new EnterpriseServer()) {
            device.enrol(server);
            server.commands.add(EnterpriseServer.command(16));
            TmmsSuiteEnterpriseApplication.startServices(device.app);
            device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null, TmmsSuiteServiceEnterprise.class);
            device.service(TmmsSuiteServiceEnterprise.class).onDestroy();
            Intent update = shadowOf(device.app).getNextStartedActivity();
            assertEquals(TmmsUpdateActivity.class.getName(), update.getComponent().getClassName());
            assertEquals(RegisterSharedPreferencesHandler.getDeviceGuid(device.app), EnterpriseServer.param(server.calls("cgiOsmaGetCmd.dll").get(0), "ID"));
        }
    }
}
