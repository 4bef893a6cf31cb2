package com.pelsavio.tmmssuite.enterprise.magicsms.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.service.SmsFilteringTest;
import com.pelsavio.tmmssuite.enterprise.register.RegisterForm;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.TmmsEulaWebView;
import com.pelsavio.tmmssuite.enterprise.service.SMSRegService;
import com.pelsavio.tmmssuite.enterprise.service.TmmsSuiteServiceEnterprise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.EnterpriseServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Magic SMS: the enterprise service takes the server's text messages, as they arrive or from the inbox. */
@RunWith(CoreTestRunner.class)
public class MagicSmsTest {
    private final Device device = new Device();
    private EnterpriseServer server;
    private ServiceController<TmmsSuiteServiceEnterprise> service;

    @Before
    public void setUp() throws Exception {
        server = new EnterpriseServer();
        Robolectric.setupContentProvider(SmsFilteringTest.MessageStore.class, "sms");
    }

    /** A message from 0912345678 reaching the inbox, as the phone's SMS store takes it in. */
    private void receive(int read, String body) {
        ContentValues sms = new ContentValues();
        sms.put("thread_id", 1);
        sms.put("address", "0912345678");
        sms.put("read", read);
        sms.put("body", body);
        sms.put("date", System.currentTimeMillis());
        device.app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
    }

    private boolean inboxEmpty() {
        try (Cursor cursor = device.app.getContentResolver().query(Uri.parse("content://sms"), null, null, null, null)) {
            return cursor.getCount() == 0;
        }
    }

    @After
    public void tearDown() {
        if (service != null) service.destroy();
        server.close();
    }

    /** SMS-DELIVER PDUs from 0912345678 carrying the text in UCS-2, 70 characters each. */
    private static Object[] pdus(String text) {
        List<byte[]> pdus = new ArrayList<>();
        for (int at = 0; at < text.length(); at += 70) {
            byte[] part = text.substring(at, Math.min(text.length(), at + 70)).getBytes(StandardCharsets.UTF_16BE);
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.writeBytes(new byte[] {0, 4, 10, (byte) 0x81, (byte) 0x90, 0x21, 0x43, 0x65, (byte) 0x87, 0, 8,
                    0x62, 0x21, 0x11, 0x21, 0x43, 0x65, 0, (byte) part.length});
            pdu.writeBytes(part);
            pdus.add(pdu.toByteArray());
        }
        return pdus.toArray();
    }

    private RegisterForm enrolmentStarted() {
        device.waitFor(() -> shadowOf(device.app).peekNextStartedActivity() != null, SMSRegService.class);
        Intent eula = shadowOf(device.app).getNextStartedActivity();
        assertEquals(TmmsEulaWebView.class.getName(), eula.getComponent().getClassName());
        return (RegisterForm) eula.getSerializableExtra("registerForm");
    }

    @Test
    public void registrationSmsStartsTheEnrolmentAndGoesNoFurther() {
        service = Robolectric.buildService(TmmsSuiteServiceEnterprise.class).create();
        List<Intent> inbox = new ArrayList<>();
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inbox.add(intent);
            }
        }, filter);
        device.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", pdus(server.registrationMessage("ek-valid"))).putExtra("format", "3gpp"), null);
        RegisterForm form = enrolmentStarted();
        assertEquals("127.0.0.1:" + server.port(), form.getServerUrl());
        assertEquals("ek-valid", form.getEnrollKey());
        assertTrue(inbox.isEmpty());
    }

    @Test
    public void registrationSmsAlreadyInTheInboxIsTakenAtStartAndDeleted() {
        receive(1, server.registrationMessage("ek-valid"));
        service = Robolectric.buildService(TmmsSuiteServiceEnterprise.class).create();
        assertEquals("ek-valid", enrolmentStarted().getEnrollKey());
        device.waitFor(this::inboxEmpty);
    }

    @Test
    public void commandSmsInTheInboxIsCarriedOutAndDeleted() {
        device.enrol(server);
        service = Robolectric.buildService(TmmsSuiteServiceEnterprise.class).create();
        byte[] text = "Call the office".getBytes(StandardCharsets.US_ASCII);
        byte[] args = new byte[text.length + 1];
        args[0] = (byte) text.length;
        System.arraycopy(text, 0, args, 1, text.length);
        receive(0, server.commandMessage(RegisterSharedPreferencesHandler.getDeviceGuid(device.app), EnterpriseServer.control(134, args)));

        NotificationManager nm = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        device.waitFor(() -> shadowOf(nm).size() == 1 && inboxEmpty());
        assertEquals("Call the office", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
    }
}
