package com.pelsavio.tmmssuite.antispam.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.android.internal.telephony.ISms;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** SMS filtering: the receiver and the message store observers that AntiSpamServiceControl starts block, log and answer a blacklisted sender. */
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

    /** Android's SMS and MMS stores (content://sms, content://mms); an MMS row also holds its sender, which content://mms/<id>/addr reads. */
    public static class MessageStore extends ContentProvider {
        private final SQLiteDatabase db = SQLiteDatabase.create(null);

        @Override
        public boolean onCreate() {
            db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INT, address TEXT, person TEXT, read INT, body TEXT, date INT)");
            db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, read INT, sub TEXT, date INT, address TEXT, charset INT, type INT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String where = uri.getPathSegments().size() > 1 ? "_id=" + uri.getPathSegments().get(0) : selection;
            return db.query(uri.getAuthority(), projection, where, args, null, null, order);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            Uri row = ContentUris.withAppendedId(uri, db.insert(uri.getAuthority(), null, values));
            getContext().getContentResolver().notifyChange(uri.getAuthority().equals("sms") ? uri : Uri.parse("content://mms-sms/messages/byphone"), null);
            return row;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getAuthority(), "_id=?", new String[] {uri.getLastPathSegment()});
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    private void filterSms(int action) {
        device.enrol();
        CallSmsSettings settings = new CallSmsSettings(device.app);
        settings.setBlockSmsType(1);
        settings.setBlockSmsList(3);
        settings.setBlockSmsAction(action);
        AppConfig.init(device.app);
        DBOperImpl.getInstance().addTextBlackContact(new Contact("0912345678", "Spammer"));
        AntiSpamServiceControl.setDefaultSmsControl(device.app);
        device.runServices(TmmsSuiteService.class);
    }

    private static int count(Cursor cursor) {
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /** A low-priority receiver, as the messaging app is: it sees what the filter lets through. */
    private void watchInbox() {
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(0);
        device.app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                inbox.add(intent.getAction());
            }
        }, filter);
    }

    @Test
    public void blacklistedMessageIsStoppedAndLoggedAndAnotherDelivered() {
        filterSms(0);
        watchInbox();

        receive("0277778888", "hello");
        assertEquals(1, inbox.size());
        assertEquals(0, DBOperImpl.getInstance().countSms());

        receive("0912345678", "buy now");
        assertEquals(1, inbox.size());
        assertEquals(1, DBOperImpl.getInstance().countSms());
        assertNotNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20001));
    }

    @Test
    public void messagesOfTwoBlacklistedSendersInOneBroadcastAreBothStopped() {
        filterSms(0);
        DBOperImpl.getInstance().addTextBlackContact(new Contact("0911112222", "Other"));
        watchInbox();

        device.app.sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[] {pdu("0912345678", "buy now"), pdu("0911112222", "win")}).putExtra("format", "3gpp"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, inbox.size());
        assertEquals(2, DBOperImpl.getInstance().countSms());
    }

    @Test
    public void blacklistedMessagesThatReachTheStoresAreRemovedAndLogged() {
        Robolectric.setupContentProvider(MessageStore.class, "sms");
        Robolectric.setupContentProvider(MessageStore.class, "mms");
        filterSms(0);
        ServerMsgFilteringPolicy.updateWapPushFilter(device.app, true, 0, "");
        ContentResolver resolver = device.app.getContentResolver();
        ContentValues sms = new ContentValues();
        sms.put("address", "0277778888");
        sms.put("read", 0);
        sms.put("body", "hello");
        sms.put("date", System.currentTimeMillis());
        resolver.insert(Uri.parse("content://sms/inbox"), sms);
        shadowOf(Looper.getMainLooper()).idle();
        sms.put("address", "0912345678");
        sms.put("body", "buy now");
        sms.put("date", System.currentTimeMillis() + 1);
        resolver.insert(Uri.parse("content://sms/inbox"), sms);
        ContentValues mms = new ContentValues();
        mms.put("read", 0);
        mms.put("sub", "offer");
        mms.put("date", System.currentTimeMillis());
        mms.put("address", "0912345678");
        mms.put("type", 0x89);
        resolver.insert(Uri.parse("content://mms/inbox"), mms);

        device.waitFor(() -> count(resolver.query(Uri.parse("content://sms/inbox"), null, null, null, null)) == 1);
        assertEquals(0, count(resolver.query(Uri.parse("content://mms/inbox"), null, null, null, null)));
        assertEquals(2, DBOperImpl.getInstance().countSms());
        assertNotNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(20001));
    }

    @Test
    public void blockedSenderGetsTheChosenReply() {
        // Android's SMS service, which gives the default subscription
        ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDeepProxy(ISms.class));
        filterSms(2);
        new CallSmsSettings(device.app).setSmsContents(new String[] {"In a meeting"});
        receive("0912345678", "buy now");
        ShadowSmsManager sent = shadowOf(SmsManager.getDefault());
        device.waitFor(() -> sent.getLastSentMultipartTextMessageParams() != null);
        assertEquals("0912345678", sent.getLastSentMultipartTextMessageParams().getDestinationAddress());
        assertEquals("In a meeting\n" + device.app.getString(R.string.replystring),
                String.join("", sent.getLastSentMultipartTextMessageParams().getParts()));
    }
}
