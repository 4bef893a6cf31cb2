/*
 * Screens incoming messages each time the observed SMS content changes, checking only the first
 * record that loadUnreadSms returns. When the block SMS type is 1, it runs the server list and the
 * local content policy in an order set by the lock option, stopping at the first that returns 1 or
 * 2. If neither stops it, or blocking is off, the anti-annoy check may run. Every blocked message
 * is deleted by a RemoveSMSlog thread, stored as a BlockRecord and announced with a notification.
 * The public static lastSmsTime makes the local policy handle each message timestamp only once,
 * across all instances.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.util.OsceChecker;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.policy.PolicyCheckerImpl;
import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper.SmsRecord;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOperImpl;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class MySMSContentObserver extends ContentObserver {
	private static final String LOG_TAG = LogTagUtil.getLogTag(MySMSContentObserver.class);
	
	/**
	 * The newest message time the local policy has handled. It is raised in checkContentBlock and
	 * shared by every instance.
	 */
	public static long lastSmsTime = 0;
	private static boolean blockEnabled = false;
	private static boolean annoyCheckEnabled = false;
	/**
	 * While true, messages that OsceChecker recognises bypass the local block policy.
	 */
	private static boolean magicSmsParseEnabled = true;
	
	private Context context = null;
	private SMSOper smsOper = null;
	private CallSmsSettings settings = null;
	private ContactOper contactOper = null;
	private ContactDao recordStore = null;
	private PolicyCheckerImpl policyChecker = null;
	/**
	 * Reset to 2 at the start of every onChange, then overwritten by the local policy or the
	 * anti-annoy check.
	 */
	private int lastCheckResult = 2;
	
	public static void setBlockEnabled(boolean enabled) {
		blockEnabled = enabled;
	}
	
	public static void setAnnoyCheckEnabled(boolean enabled) {
		annoyCheckEnabled = enabled;
	}
	
	/**
	 * The handler given to ContentObserver decides which thread onChange runs on.
	 */
	public MySMSContentObserver(Context context, Handler smsHandler) {
		super(smsHandler);
		Log.d(LOG_TAG, "MySMSContentObserver()\n");
		this.context = context;
		smsOper = new SMSOperImpl(this.context);
		contactOper = new ContactOperImpl(this.context);
		recordStore = DBOperImpl.getInstance();
		policyChecker = new PolicyCheckerImpl(recordStore, context);
		settings = new CallSmsSettings(context);
	}
	
	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);
		
		// Returns before the license check, because that check needs the application context.
		if(AppConfig.getContext() == null)
		{
			return;
		}
		
		lastCheckResult = 2;
		
		// the license session expired , return now
		if( LicenseStatus.isLicenseExpired( AppConfig.getContext() ) )
		{
			LicenseStatus.startProtectionServices( AppConfig.getContext() );
			Log.d(LOG_TAG, "MySMSContentObserver.onChange License expired!");
			return;
		}
		
		Log.d(LOG_TAG, "MySMSContentObserver-onChange()\n");
		ArrayList<SmsRecord> records = new ArrayList<SmsRecord>();
		// loadUnreadSms fills the list and reports success. On failure, or with an empty list,
		// nothing is screened.
		if (smsOper.loadUnreadSms(records)) {
			Iterator<SmsRecord> iterator = records.iterator();
			// Without the lock option, the server list runs before the local policy. With it, the
			// local policy runs first.
			boolean serverPolicyFirst = !LockOption.isLockOptionEnabled();
			// only the first unread message is checked
			if (iterator.hasNext()) {
				SmsRecord record = iterator.next();
				Log.d(LOG_TAG, "\n\nCapture one unread SMS message - \n");
				Log.d(LOG_TAG, "date = " + record.date.toString());
				Log.d(LOG_TAG, "\n");
				
				// Block MMS/SMS Filtering:	
				if (settings.getBlockSmsType() == 1) {			
					// 1. check server sms filter 
					if (serverPolicyFirst) {
						int ServerCheckResult = checkServerMessage(record);
						if(ServerCheckResult == 1 || ServerCheckResult == 2)
							return;
						
						// 2. check client sms policy
						int LocalCheckResult = checkContentBlock(record);
						if(LocalCheckResult == 1 || LocalCheckResult == 2)
							return;
					}
					else{
						// 1. check client sms policy
						int LocalCheckResult = checkContentBlock(record);
						if(LocalCheckResult == 1 || LocalCheckResult == 2)
							return;
		
						// 2. check server sms filter 
						int ServerCheckResult = checkServerMessage(record);
						if(ServerCheckResult == 1 || ServerCheckResult == 2)
							return;
					}
				}
				
				// Annoy Call Filtering: 
				// -- If the 'last' Block SMS Result is BLOCK, then bypass Anti-Annoy SMS Filtering.
				if (settings.isAntiAnnoySms()) {
					Log.d(LOG_TAG, "About to check Anti-Annoy SMS ...\n");
					lastCheckResult = policyChecker.checkAntiAnnoy(record.address, record.body);
					if (lastCheckResult == 1) {
						Log.d(LOG_TAG, "the above message has been blocked - Anti-Annoy.\n");
						new RemoveSMSlog(smsOper, record.id).start();
						// With the no_annoy_block_log preference set, the stored record keeps no
						// body and uses a fixed title as the sender. Otherwise it keeps the body
						// under the unknown-contact text. Either way the record type is 4.
						if (context.getSharedPreferences(
								"share_preference", Context.MODE_PRIVATE)
								.getBoolean(
										"no_annoy_block_log",
										false)) {
							record.body = "";
							record.person = context.getString(R.string.no_log_text_annoy_title);
						} else {
							record.person = AppConfig.getUnknownContactText();
						}
						addSmsRecord(record, 4);
						SmsRecordNotifier.showUnreadSmsNotification(context, 1);
					}
				}
			}
		}
		
	}
	
	/**
	 * Returns 1 when a server-blocked message was handled and recorded, which stops further
	 * checks. It returns 2 when the number is not listed and the option is 2, which stops
	 * further checks. The listType record code follows the server option: 1 gives 3, 2 gives 2,
	 * and anything else gives 0.
	 */
	private int checkServerMessage(SmsRecord record) {
		int nResult = 0;
		int listType = 2;
		// A null or empty address skips the server list and yields 0, so the local policy still
		// runs.
		if (record.address != null && record.address.length() > 0) {
			
			// if the message is filtered by server, recored it and show a notification.
			if (ServerMsgFilteringPolicy.isSmsBlocked(record.address)) {
				new RemoveSMSlog(smsOper, record.id).start();
				record.person = contactOper.getDisplayNameOrUnknown(record.address);

				if (ServerMsgFilteringPolicy.getSmsOption() == 1) {
					listType = 3;
				}
				else if (ServerMsgFilteringPolicy.getSmsOption() == 2) {
					listType = 2;
				}
				else{
					listType = 0;
				}
				addSmsRecord(record, listType);
				nResult = 1;
				SmsRecordNotifier.showUnreadSmsNotification(context, 1);
			}
			else if(ServerMsgFilteringPolicy.getSmsOption() == 2){
				nResult = 2;
			}
		}
		return nResult;
	}
	
	/**
	 * Returns the local policy result, or 0 for a message that is not newer than lastSmsTime or
	 * that OsceChecker recognised.
	 */
	private int checkContentBlock(SmsRecord record) {
		int nResult = 0;
		long tmp = record.date.getTime();
		Log.d(LOG_TAG, "tmp = " + record.date.getTime() + " lastTime = " + lastSmsTime);
		// Only a strictly newer timestamp is handled. For example, with lastSmsTime at 1000, a
		// message dated 1000 returns 0 without any check. The time is raised before the policy
		// runs, so even a message that is not blocked marks itself as seen.
		if (tmp > lastSmsTime) {
			lastSmsTime = tmp;
			if (record.address == null) {
				record.address = "";	// treat a missing sender address as an empty string
			}
			boolean isOsce = false;
			if (magicSmsParseEnabled) {
				Log.d(LOG_TAG, "About to check Parse Magic SMS ...\n");
				isOsce = OsceChecker.isOsceMessage(record.body);
			}
			if (!isOsce) {
				Log.d(LOG_TAG, "About to check Block SMS ...\n");
				StringBuffer remoteName = new StringBuffer();
				Contact contact = new Contact(record.address, "");
				nResult = policyChecker.checkSms(contact, remoteName);
				
				// Save the check result
				lastCheckResult = nResult;
				Log.d(LOG_TAG, "the check return type is " + String.valueOf(nResult) + "\n");
				switch (nResult) {
				case 1:
					// Remove the sms from the inbox
					new RemoveSMSlog(smsOper, record.id).start();
					// The sender text defaults to the contact lookup, and a non-empty name from
					// the policy checker replaces it.
					record.person = contactOper.getDisplayNameOrUnknown(record.address);
					String remoteText = remoteName.toString();
					if (remoteText.length() > 0) {
						record.person = remoteName.toString();
					}
					if (settings.getBlockSmsAction() == 0) {
						Log.d(LOG_TAG, "the above message has been blocked - DeclineMessage.\n");
					}
					else if(settings.getBlockSmsAction() == 1) {
						// Action 1 keeps no content: the body is cleared and a fixed title
						// replaces the sender.
						record.body = "";
						record.person = context.getString(R.string.no_log_text_title);
						Log.d(LOG_TAG, "the above message has been blocked - DeclineMessage.\n");
					}else if (settings.getBlockSmsAction() == 2) {
						Log.d(LOG_TAG, "the above message has been blocked - DeclineAndReply.\n");
						String body = record.body;
						// No reply is sent when the incoming body already ends with the reply
						// text.
						if(!endsWithSuffix(body))
							smsOper.sendReplyMessage(record.address, 0);
					}
					// Record the sms
					addSmsRecord(record, settings.getBlockSmsType());
					// Generate the alert notification
					SmsRecordNotifier.showUnreadSmsNotification(context, 1);
					break;
				default:
					break;
				}
			}
		}
		return nResult;
	}	
	
	/**
	 * Stores a blocked message with its thread id and body.
	 */
	private boolean addSmsRecord(SmsRecord record, int type) {
		boolean result = false;
		BlockRecord bRecord = new BlockRecord();
		bRecord.threadId = record.threadId;
		bRecord.content = record.body;
		bRecord.blockInfo.blockType = type;
		bRecord.blockInfo.blockTime = new Date();
		// An empty or null address or person leaves that contact field unset on the record.
		if (record.address != null && record.address.length() > 0) {
			bRecord.contact.number = record.address;
		}
		if (record.person != null && record.person.length() > 0) {
			bRecord.contact.name = record.person;
		}
		if (recordStore.addSmsRecord(bRecord)) {
			result = true;
			Log.d(LOG_TAG, " - Add Sms Record - " + bRecord.contact.name + " - " + bRecord.contact.number);
		}
		
		return result;
	}
	
	/**
	 * Compares the last characters of the body with SMSOperImpl.replyString, ignoring case. A body
	 * shorter than the reply string returns false. For example, a 3-character body against a
	 * 5-character reply string returns false without comparing.
	 */
	public boolean endsWithSuffix(String msgBody) {
		int suffixLen = SMSOperImpl.replyString.length();
		int len = msgBody.length();
		if(len < suffixLen)
			return false;
		String sEndSuffix = msgBody.substring(len-suffixLen, len);
		if(sEndSuffix.equalsIgnoreCase(SMSOperImpl.replyString))
			return true;
		return false;
	}			

}
