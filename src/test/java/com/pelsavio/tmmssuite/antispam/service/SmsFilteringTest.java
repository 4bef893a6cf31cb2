package com.pelsavio.tmmssuite.antispam.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** SMS filtering: the receiver that AntiSpamServiceControl registers stops and logs a blacklisted message. */
@RunWith(CoreTestRunner.class)
public class SmsFilteringTest {
    private final Device device = new Device();
    private final List<String> inbox = new ArrayList<>();

    /** An SMS-DELIVER PDU from a national number, with a UCS-2 body. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        out.write(4);
        out.write(from.length());
        out.write(0x81);
        String digits = from.length() % 2 == 0 ? from : from + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        out.write(0);
        out.write(8);
        out.writeBytes(new byte[] {0x62, 0x21, 0x11, 0x21, 0x43, 0x65, 0});
        byte[] text = body.getBytes(StandardCharsets.UTF_16BE);
        out.write(text.length);
        out.writeBytes(text);
        return out.toByteArray();
    }

    private void receive(String from, String body) {
        device.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu(from, body)}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void blacklistedMessageIsStoppedAndLoggedAndAnotherDelivered() {
        device.enrol(8080);
        CallSmsSettings settings = new CallSmsSettings(device.app);
        settings.setBlockSmsType(1);
        settings.setBlockSmsList(3);
        settings.setBlockSmsAction(0);
        AppConfig.init(device.app);
        DBOperImpl.getInstance().addTextBlackContact(new Contact("0912345678", "Spammer"));
        AntiSpamServiceControl.setDefaultSmsControl(device.app);
        device.runServices(TmmsSuiteService.class);
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inbox.add(intent.getAction());
            }
        }, filter);

        receive("0277778888", "hello");
        assertEquals(1, inbox.size());
        assertEquals(0, DBOperImpl.getInstance().countSms());

        receive("0912345678", "buy now");
        assertEquals(1, inbox.size());
        assertEquals(1, DBOperImpl.getInstance().countSms());
        assertNotNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20001));
    }
}
