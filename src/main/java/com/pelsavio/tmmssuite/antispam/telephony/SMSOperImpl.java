package com.pelsavio.tmmssuite.antispam.telephony;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Date;

public class SMSOperImpl implements SMSOper {
	public static final String LOG_TAG = LogTagUtil.getLogTag(SMSOperImpl.class);
	public static final Uri SMS_URI = Uri.parse("content://sms");
	public static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");
	public final static String[] PROJECTION = new String[] {
			"_id", "thread_id",
			"address", "person",
			"read", "body",
			"date"};
	
	protected ContentResolver contentResolver;
	protected Context context;
	/**
	 * Static, so every new instance overwrites it with the replystring resource and all instances
	 * share the last value.
	 */
	public static String replyString = null;
	private CallSmsSettings smsSettings;

	public SMSOperImpl(Context context) {
		this.context = context;
		this.contentResolver = context.getContentResolver();
		replyString = context.getString(R.string.replystring);
		smsSettings = new CallSmsSettings(context);
	}
	
	@Override
	public boolean deleteSms(int id) {
		Uri uri = SMS_URI.buildUpon().appendEncodedPath(String.valueOf(id)).build();
		boolean deleted = 1 == contentResolver.delete(uri, null, null);
		return deleted;
	}
	
	@Override
	public boolean loadUnreadSms(ArrayList<SmsRecord> smses) {
		Cursor cursor = contentResolver.query(SMS_INBOX_URI,
				PROJECTION, "read=0", null, "date desc");
		boolean ret = false;		
		if (cursor == null) {
			ret = false;
		} else {
			while (cursor.moveToNext()) {
				SmsRecord sms = new SmsRecord();
				// Column indices follow PROJECTION order, from _id at 0 to date at 6.
				sms.id = cursor.getInt(0);
				sms.threadId = cursor.getInt(1);
				sms.address = cursor.getString(2);
				sms.person = cursor.getString(3);
				sms.read = cursor.getInt(4);
				sms.body = cursor.getString(5);
				sms.date = new Date(cursor.getLong(6));

				smses.add(sms);
			}

			cursor.close();
			ret = true;
		}
		return ret;
	}
	public Uri insertSms(SmsRecord sms) {
		ContentValues values = new ContentValues();
		values.put("address", sms.address);
		// Sets read to 1 on the passed record as well as in the stored row.
		sms.read = 1;
		values.put("read", sms.read);
		values.put("body", sms.body);
		values.put("date", sms.date.getTime());
		Uri uri = contentResolver.insert(SMS_INBOX_URI, values);
		return uri;
	}
	
    @Override
    public void sendReplyMessage(String phoneNum, int type) {        
    	if(null==phoneNum || 0==phoneNum.length()){
			Log.w(LOG_TAG, "Empty phone num!");
			return;
		}
		
		int smsIndex = smsSettings.getSmsIndex();
		int phoneIndex = smsSettings.getPhoneIndex();
		String[] contents = smsSettings.getSmsContents();
		
		// Both indices are checked against the same contents array before either is used; with 3
		// contents, smsIndex 1 and phoneIndex 5, nothing is sent even for type 0.
		if(smsIndex<0 || smsIndex >= contents.length){
			Log.w(LOG_TAG, "smsindex is out of bounds.");
			return;
		}
		if(phoneIndex<0 || phoneIndex >= contents.length){
			Log.w(LOG_TAG, "phoneindex is out of bounds.");
			return;
		}
		// Type 0 selects the text at smsIndex, and any other type the text at phoneIndex.
		String sendContents = type==0? contents[smsIndex]:contents[phoneIndex];
		Intent intent = new Intent(context,SMSOperImpl.class);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		ArrayList<PendingIntent> pendingIntentList =new ArrayList<PendingIntent>();
		pendingIntentList.add(pendingIntent);
		
		SmsManager smsManager = SmsManager.getDefault();
        // divideMessage splits the text, a newline and replyString into parts that each fit one
        // SMS.
        ArrayList<String> msgArray = smsManager.divideMessage(sendContents+"\n"+replyString);
        DelayedSmsSender sendThread = new DelayedSmsSender(phoneNum, msgArray,smsManager, pendingIntentList);
        // The joined text is set on the sender before start().
        sendThread.message = sendContents+"\n"+replyString;
        sendThread.start();
    }
}
