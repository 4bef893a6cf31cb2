package com.pelsavio.tmmssuite.antispam.telephony;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MmsOperImpl implements MmsOper {
	public static final Uri MMS_URI = Uri.parse("content://mms");
	public static final Uri MMS_INBOX_URI = Uri.parse(MMS_URI + "/inbox");
	public static final String[] PROJECTION = new String[] {
			"_id", "read", "sub", "date"};
	
	protected ContentResolver contentResolver;
	protected Context context;

	public MmsOperImpl(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
	}
	
	@Override
	public boolean deleteMms(long id) {
		Uri uri = MMS_URI.buildUpon().appendEncodedPath(String.valueOf(id)).build();
		// A count other than 1, including 0 for an unknown id, reports failure.
		boolean deleted = 1 == contentResolver.delete(uri, null, null);
		return deleted;
	}

	@Override
	public boolean loadUnreadMms(ArrayList<MmsRecord> mmses) {
		Cursor cursor = contentResolver.query(MMS_INBOX_URI,
				PROJECTION, "read=0", null, "date desc");
		boolean ret = false;		
		if (cursor == null) {
			ret = false;
		} else {
            // only the newest unread message is loaded
            if (cursor.moveToNext()) {
                // need the id in order to build the uri for the addresses
                MmsRecord mms = new MmsRecord();
                // Column indices follow PROJECTION: 0 is _id, 2 is sub and 3 is date; the read
                // column at 1 is not copied.
                mms.id = cursor.getLong(0);
                mms.subject = cursor.getString(2);
                mms.date = new Date(cursor.getLong(3));

                mms.addresses = loadAddresses(mms.id);
                // The message is appended to the caller's list, which is not cleared first.
                mmses.add(mms);
            }
			cursor.close();
			ret = true;
		}
		return ret;

	}

    private List<String> loadAddresses(long msgId) {
        Uri addrUri = Uri.parse("content://mms").buildUpon().appendEncodedPath(
                String.valueOf(msgId)).appendEncodedPath("addr").build();

        Cursor cursor = contentResolver.query(addrUri,
                new String[] {"address", "charset", "type"}, null, null, null);
        
        List<String> from = new ArrayList<String>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String number = cursor.getString(0);
                    // Empty addresses are skipped before their type is checked.
                    if (!TextUtils.isEmpty(number)) {
                        // only sender ("From") addresses are collected
                        int addressType = cursor.getInt(2);
                        switch (addressType) {
                            case 0x89:
                                from.add(number);
                                break;
                            // Other address types, including these recipient codes, are ignored.
                            case 0x97:
                            case 0x81:
                            case 0x82:
                            default:
                                break;
                        }
                    }
                }
            } finally {
            	cursor.close();
            }
        }
        
        return from;
    }
	
}
