/*
 * Reads phone contacts, the call log and the SMS inbox through the Context's ContentResolver, and
 * blocked records through a DbWrapper, then maps single rows to Contact subclasses. Each query
 * method hands back its cursor without moving or closing it, and the matching read method turns
 * the row the cursor is on into one object. lookupContactName opens and closes its own cursor and
 * also backs readMessage and getDisplayNameOrUnknown. The constructor's Context is the only state
 * that the methods share.
 */
package com.pelsavio.tmmssuite.antispam.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.pelsavio.tmmssuite.antispam.db.DbWrapper;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

/** *
* ContactOper implementation of querying contacts, sms, call log.
*/
public class ContactOperImpl implements ContactOper {
    private static final String LOG_TAG = LogTagUtil.getLogTag(ContactOperImpl.class);

    private Context context = null;

    public ContactOperImpl(Context ctx) {
        context = ctx;
    }

    @Override
    public Cursor queryPhoneContacts() {
        ContentResolver res = context.getContentResolver();
        String name = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
        // Sorts all phone rows by display name, using locale-aware collation so that accented
        // names sort next to their base letters.
        String sortOrder = name + " COLLATE LOCALIZED ASC";
        return res.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, null, null, sortOrder);
    }

    @Override
    public LabeledContact readContact(Cursor cursor) {
        // Reads the row the cursor already points at, so the caller must move the cursor first.
        String name = cursor.getString(cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
        String number = cursor.getString(cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.NUMBER));
        int type = cursor.getInt(cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.TYPE));
        String label = cursor.getString(cursor.getColumnIndex(
                ContactsContract.CommonDataKinds.Phone.LABEL));
        return new LabeledContact(number, name, type, label);
    }

    @Override
    public String getDisplayNameOrUnknown(String number) {
        // Begins with the placeholder and replaces it only with a non-empty looked-up name, so
        // this never returns null once AppConfig.init has run.
        String name = AppConfig.getUnknownContactText();
        
        String contactName = lookupContactName(number);
        
        if (contactName != null && contactName.length() > 0) {
            name = contactName;
        }
        
        return name;
    }
    
    @Override
    public RecentContact readCallLog(Cursor cursor) {
        // Empty defaults plus the non-empty checks below leave the constructor's placeholder texts
        // in place when a column is missing, null or empty.
        String name = "";
        int nameLabel = cursor.getColumnIndex(CallLog.Calls.CACHED_NAME);
        if (nameLabel != -1) {
            name = cursor.getString(nameLabel);
        }
        String number = "";
        int numberLabel = cursor.getColumnIndex(CallLog.Calls.NUMBER);
        if (numberLabel != -1) {
            number = cursor.getString(numberLabel);
        }
        RecentContact contact = new RecentContact();
        if (name != null && name.length() > 0) {
            contact.name = name;
        }
        // A "-1" number is treated like a missing one and keeps the placeholder; queryCallLog
        // already filters out such rows.
        if (number != null && number.length() > 0 && !number.equals("-1")) {
            contact.number = number;
        }
        // Stores the raw CallLog.Calls.TYPE value unchanged.
        contact.type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
        Date date = new Date(cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE)));
        contact.date = date;
        return contact;
    }

    @Override
    public Cursor queryCallLog() {
        ContentResolver res = context.getContentResolver();
        // Skips rows whose number is "", "-1" or "-2" and returns the newest calls first.
        return res.query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls.NUMBER + "!=? and " + CallLog.Calls.NUMBER + "!=? and " +
                        CallLog.Calls.NUMBER + "!=?",
                new String[]{ "", "-1", "-2"}, CallLog.Calls.DATE + " desc");
    }

    @Override
    public String lookupContactName(String number) {
        String name = null;
        // Returns null without querying when there is no context or the number is null or blank.
        if (context != null && (number != null && !number.trim().isEmpty())) {
            Cursor cursor = context.getContentResolver().query(
                    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number)),
                    new String[] {
                            ContactsContract.PhoneLookup.DISPLAY_NAME,
                            ContactsContract.PhoneLookup._ID
                    }, null, null, null);

            try {
                // When several contacts match, the loop keeps overwriting the name, so the last
                // row wins.
                while (cursor.moveToNext()) {
                    name = cursor.getString(cursor
                            .getColumnIndexOrThrow
                            (ContactsContract.PhoneLookup.DISPLAY_NAME));
                }
            } catch (Exception e) {
                // A failure while reading returns whatever name was found so far; the finally
                // block still closes the cursor.
                e.printStackTrace();
                return name;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return name;
    }

    @Override
    public MessageContact readMessage(Cursor cursor) {
        MessageContact message = new MessageContact();
        
        // "address" is the sender column of the SMS provider.
        String number = cursor.getString(cursor.getColumnIndex("address"));
        if (number != null && number.length() > 0) {
            message.number = number;
        }
        
        // A null number makes lookupContactName return null, so the default name stays.
        String name = lookupContactName(number);
        if (name != null && name.length() > 0) {
            message.name = name;
        }
        
        message.body = cursor.getString(cursor.getColumnIndex("body"));
        
        Date date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        message.date = date;
        
        return message;
    }

    @Override
    public Cursor querySmsInbox() {
        Uri uri = Uri.parse("content://sms/inbox");
        ContentResolver res = context.getContentResolver();
        // Reads the inbox rows in the SMS provider's "date" order, newest first.
        return res.query(uri, null, null, null, "date desc");
    }

    @Override
    public BlockedContact readBlockRecord(Cursor cursor) {
        BlockedContact contact = new BlockedContact();
        
        // With a null cursor the result keeps its defaults: type 0, blockTime null and the
        // placeholder name and number.
        if (cursor != null) {
            // The union query below labels call rows "Phone" and SMS rows "SMS", so calls map to 0
            // and SMS to 1.
            contact.type = cursor.getString(cursor.getColumnIndex("AnnoyingType"))
                    .compareTo("Phone") == 0 ? 0 : 1;
            contact.blockTime = new Date(cursor.getLong(cursor.getColumnIndex("BlockTime")));
            contact.name = cursor.getString(cursor.getColumnIndex("UserName"));
            contact.number = cursor.getString(cursor.getColumnIndex("UserNumber"));
        }
        
        return contact;
    }

    @Override
    public Cursor queryBlockedRecords(DbWrapper dbWarpper) {
        // Merges blocked calls and blocked SMS that have BlockType 4. SMS ids are shifted by
        // max(phone _id) + 1 so the two sets never clash, for example with phone ids up to 10, SMS
        // id 3 becomes 14. If the phone table is empty, max counts as 0, so the SMS ids shift by 1,
        // newest first.
        String blockedContacts = "select t5._id as _id, t5.AnnoyingType as AnnoyingType, " +
                "t5.BlockTime as BlockTime, t5.UserName as UserName, " +
                "t5.UserNumber as UserNumber from " +
                "(select t1._id as _id, 'Phone' as AnnoyingType, t1.BlockTime as " +
                "BlockTime, t1.UserName as UserName, t1.UserNumber as UserNumber " +
                "from TMBlockedPhoneRecords t1 " +
                "where t1.BlockType = " + String.valueOf(4) + " " +
                "union all " +
                "select t3.ID + t4._id_value as _id, t3.AnnoyingType as AnnoyingType, " +
                "t3.BlockTime as BlockTime, t3.UserName as UserName, " +
                "t3.UserNumber as UserNumber from " +
                "(select t2._id as ID, 'SMS' as AnnoyingType, t2.BlockTime as BlockTime, " +
                "t2.UserName as UserName, t2.UserNumber as UserNumber " +
                "from TMBlockedSmsRecords t2 " +
                "where t2.BlockType = " + String.valueOf(4) + " ) t3, " +
                "(select ifnull(max(_id), 0) + 1 as _id_value from TMBlockedPhoneRecords) t4" +
                ") t5 order by t5.BlockTime desc;";
        
        // The cursor's column aliases are the ones readBlockRecord reads, so the two methods must
        // change together.
        return dbWarpper.query(blockedContacts, null);
    }
}
