/*
 * Screens incoming calls as the phone reports call state changes. When a call rings, it runs the
 * local block policy and, if server filtering is on, the server block list. The lock option
 * decides which of the two runs first. A blocked call is ended, silenced or only logged, depending
 * on the configured action. Its call-log entry goes to a CallLogCleaner thread and a block record
 * is stored. When the call goes idle, it finishes the anti-annoy check started at ringing, using
 * static fields shared by every instance. It also restores the ringer if a block action muted it.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.policy.PolicyCheckerImpl;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.telephony.CallOper;
import com.pelsavio.tmmssuite.antispam.telephony.CallOperImpl;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;
import com.pelsavio.tmmssuite.antispam.telephony.SMSOperImpl;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

public class MyPhoneStateListener extends PhoneStateListener {
	private static final String LOG_TAG = LogTagUtil.getLogTag(MyPhoneStateListener.class);
	
	/**
	 * Static timing and result fields are written while a call rings and read when it goes idle.
	 * Every listener instance shares them, and they describe only the most recent call.
	 */
	private static long callStartTime = 0;
	private static long callEndTime = 0;
	private static int annoyCheckResult = 0;
	/**
	 * Holds the local policy result for the last ringing call, where 1 means blocked. While it is
	 * 1, the anti-annoy step is skipped both at ringing and at idle, and the idle branch resets it
	 * to 0.
	 */
	private static int lastCheckResult = 0;
	/**
	 * Set from checkNumber's result only when the anti-annoy check actually runs in
	 * checkIncomingCall. The idle branch reads it without clearing it.
	 */
	private static boolean annoyCallPending = false;
	private static boolean autoHangupEnabled = false;
	private static boolean annoyCheckEnabled = false;
	/**
	 * Decides whether ringing calls are checked against ServerCallFilteringPolicy.
	 * OutgoingCallReceiver also reads it through the getter.
	 */
	private static boolean serverFilteringEnabled = false;
	
	// set when the ringer was muted and has to be restored once the call goes idle
	private boolean hangUpPending = false;
	
	private Context context = null;
	private SMSOper smsOper = null;
	private CallOper callOper = null;
	private ContactOper contactOper = null;
	private ContactDao recordStore = null;
	private PolicyCheckerImpl policyChecker = null;
	private CallSmsSettings settings = null;

	/**
	 * The record store comes from DBOperImpl.getInstance() and is also handed to the policy
	 * checker, so policy checks and new block records use the same store.
	 */
	public MyPhoneStateListener(Context context) {
		super();
		Log.d(LOG_TAG, "MyPhoneStateListener()\n");
		this.context = context;
		callOper = new CallOperImpl(this.context);
		smsOper = new SMSOperImpl(this.context);
		contactOper = new ContactOperImpl(this.context);
		recordStore = DBOperImpl.getInstance();
		policyChecker = new PolicyCheckerImpl(recordStore, context);
		settings = new CallSmsSettings(context);
	}
	
	public static void setAutoHangupEnabled(boolean enabled) {
		autoHangupEnabled = enabled;
	}
	
	public static void setAnnoyCheckEnabled(boolean enabled) {
		annoyCheckEnabled = enabled;
	}
	
	public static boolean getServerFilteringEnabled() {
		return serverFilteringEnabled;
	}
	
	public static void setServerFilteringEnabled(boolean enabled) {
		serverFilteringEnabled = enabled;
	}
	
	/**
	 * Every state change first checks the license. The handling after that depends on the state:
	 * ringing screens the call, off-hook only logs, and idle completes the anti-annoy check and
	 * restores the ringer.
	 */
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		// the license session expired , return now
		if( LicenseStatus.isLicenseExpired( AppConfig.getContext() ) )
		{
			// While the license is expired, it calls startProtectionServices and returns, so no
			// screening happens for this event.
			LicenseStatus.startProtectionServices( AppConfig.getContext() );
			Log.d(LOG_TAG, "MyMMSContentObserver.onCallStateChanged License expired!");
			return;
		}
		
		if (incomingNumber == null) {
			// From here the number is never null, so later length checks and string building
			// cannot fail. blockServerListedCall skips an empty number, and addCallRecord leaves
			// the record's number unset.
			incomingNumber = "";	// treat a missing incoming number as an empty string
		}
		Date now = new Date();
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			Log.d(LOG_TAG, " - " + now.toString() + " - CALL_STATE_RINGING - " + incomingNumber);
			// Without the lock option, the server list is checked first. A server block breaks out
			// before checkIncomingCall runs, so the anti-annoy start time and flags are not
			// updated for that call.
			if (!LockOption.isLockOptionEnabled()) {
				if (serverFilteringEnabled && blockServerListedCall(incomingNumber)) {
					break;
				}
				checkIncomingCall(incomingNumber, now);
			}
			else{
				int checkResult = checkIncomingCall(incomingNumber, now);
				// With the lock option, the local result decides. A result of 1 or 2 skips the
				// server list, while 0 or any other value falls through to it.
				if(checkResult == 2 || checkResult == 1)//the call has been handled by the local policy, just return
					break;
				if (serverFilteringEnabled && blockServerListedCall(incomingNumber)) {
					break;
				}
			}
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.d(LOG_TAG, " - " + now.toString() + " - CALL_STATE_OFFHOOK - " + incomingNumber);
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			Log.d(LOG_TAG, " - " + now.toString() + " - CALL_STATE_IDLE - " + incomingNumber);
			// The idle branch only acts when the anti-annoy setting is still on and the ringing
			// check flagged this number.
			if (settings.isAntiAnnoyPhone() && annoyCallPending) {
				Log.d(LOG_TAG, " - " + now.toString() + " - About to Check Anti-Annoy Call - " + incomingNumber);
				callEndTime = System.currentTimeMillis();
				
				// Annoy Call Filtering:	
				// -- If the 'last' Block Call Result is BLOCK, then bypass Annoy Call Filtering.
				if (lastCheckResult != 1) {
					Log.d(LOG_TAG, "The phone call was not blocked previously.");
					
					// Hung up within the annoying time limit: clear the call log and record this call.
					Log.d(LOG_TAG, "The Anti-Annoy duration time is " + String.valueOf(callEndTime - callStartTime));
					// A call that went idle within 3000 ms of starting to ring counts as an annoy
					// call. For example, ringing at t=10000 and idle at t=12500 gives 2500, which
					// is below 3000, so the log entry is cleared, a type 4 record is stored and a
					// notification is shown. Exactly 3000 does not count.
					if (callEndTime - callStartTime < 3000) {
						Log.d(LOG_TAG, " - " + now.toString() + " - Anti-Annoy Call - " + incomingNumber);
						new CallLogCleaner(callOper, incomingNumber).start();
						// An empty name makes addCallRecord look up the display name for the
						// number.
						addCallRecord("", incomingNumber, 4);
						PhoneRecordNotifier.showUnreadCallNotification(context, 1);
					}
					
					// Reset the lastCheckResult
					lastCheckResult = 0;
				}
			}
			// Runs on every idle event, whatever the anti-annoy outcome, to undo the muteRinger
			// done by block actions 0 and 2.
			if (hangUpPending) {
				hangUpPending = false;
				callOper.restoreRingerMode();
			}
			break;
		}
	}

	/**
	 * Returns the local policy result, or 0 when the block type is not 1. It resets both static
	 * results first, so values from a previous call never leak into this one.
	 */
	private int checkIncomingCall(String incomingNumber, Date now) {
		Contact contact = new Contact(incomingNumber, "");
		annoyCheckResult = 0;
		lastCheckResult = 0;

		// Assign the callStartTime to the current system time if the annoy phone checker is enabled. 
		if (settings.isAntiAnnoyPhone()) {
			// The start time is recorded only with anti-annoy on. The idle branch checks the same
			// setting before using it.
			callStartTime = System.currentTimeMillis();
		}
		
		// Block Call Filtering:	
		if (settings.getBlockPhoneType() == 1) {			
			StringBuffer remoteName = new StringBuffer();
			// remoteName is handed to the checker and later used by selectDisplayText as the
			// fallback display text.
			lastCheckResult = policyChecker.checkCall(contact, remoteName);
			Log.d(LOG_TAG, " - the check return type is " + String.valueOf(lastCheckResult));
			switch (lastCheckResult) {
			case 1:
				// Action 0 mutes, then ends the call, and sets hangUpPending so the idle event
				// restores the ringer.
				if (settings.getBlockPhoneAction() == 0) { // enable  + decline call
					Log.d(LOG_TAG, " - " + now.toString() + " - HangCall - " + incomingNumber);
					callOper.muteRinger();
					callOper.endCall(incomingNumber);	
					hangUpPending = true;
					CallLogCleaner logCleaner = new CallLogCleaner(callOper, incomingNumber);
					logCleaner.start();
					String removedCaller = logCleaner.removedCaller;
					String blockCaller = selectDisplayText(removedCaller, remoteName, incomingNumber);
					// The record type comes from getBlockPhoneType, which is 1 inside this branch.
					addCallRecord(blockCaller, incomingNumber, settings.getBlockPhoneType());
				}
				else if (settings.getBlockPhoneAction() == 1) { // enable  + decline & reply message
					Log.d(LOG_TAG, " - " + now.toString() + " - HangReplySMS - " + incomingNumber);
					// Action 1 ends the call without muting, so hangUpPending stays false. It then
					// sends reply message 1 to the caller.
					callOper.endCall(incomingNumber);
					CallLogCleaner logCleaner = new CallLogCleaner(callOper, incomingNumber);
					logCleaner.start();
					String removedCaller = logCleaner.removedCaller;
					String blockCaller = selectDisplayText(removedCaller, remoteName, incomingNumber);
					addCallRecord(blockCaller, incomingNumber, settings.getBlockPhoneType());
					smsOper.sendReplyMessage(incomingNumber, 1);
				}
				else if (settings.getBlockPhoneAction() == 2) { //set  silence
					// Action 2 only mutes, so the call is not ended. hangUpPending makes the idle
					// event restore the ringer.
					callOper.muteRinger();
					Log.d(LOG_TAG, " - " + now.toString() + " - SilenceCall - " + incomingNumber);
					CallLogCleaner logCleaner = new CallLogCleaner(callOper, incomingNumber);
					logCleaner.start();
					String removedCaller = logCleaner.removedCaller;
					String blockCaller = selectDisplayText(removedCaller, remoteName, incomingNumber);
					addCallRecord(blockCaller, incomingNumber, settings.getBlockPhoneType());
					hangUpPending = true;
				}
				else if (settings.getBlockPhoneAction() == 3) { // send to voice mail, only logged here
					// Action 3 only logs, but the notification below is still shown because it
					// sits outside the action branches.
					Log.d(LOG_TAG, " - " + now.toString() + " - SendVmail - " + incomingNumber);
				}
				// Generate the alert notification
				PhoneRecordNotifier.showUnreadCallNotification(context, 1);
				break;
			default:
				break;
			}
		}
		
		// Annoy Call Filtering: 
		// -- If the 'last' Block Call Result is BLOCK, then bypass Annoy Call Filtering.
		if (settings.isAntiAnnoyPhone() && lastCheckResult != 1) {
			// Runs only for calls the local policy did not block. A result of 1 marks the call for
			// the duration check at idle.
			annoyCheckResult = policyChecker.checkNumber(incomingNumber);
			annoyCallPending = (annoyCheckResult == 1)? true:false;
		}
		
		return lastCheckResult;
	}
	
	/**
	 * Returns true only for a non-empty number on the server incoming block list. Such a call is
	 * ended without muting and recorded with type 3. remoteName starts as the number itself, so
	 * the record falls back to the number when the cleaner reports no other caller text.
	 */
	private boolean blockServerListedCall(String number) {
		boolean blocked = false;
		if (number != null && number.length() > 0) {
			blocked = ServerCallFilteringPolicy.isIncomingBlocked(number);
			if (blocked) {
				Date now = new Date();
				Log.d(LOG_TAG, " - " + now.toString() + " - HangCall - " + number);
				callOper.endCall(number);
				CallLogCleaner logCleaner = new CallLogCleaner(callOper, number);
				logCleaner.start();
				String removedCaller = logCleaner.removedCaller;
				StringBuffer remoteName = new StringBuffer(number);
				String blockCaller = selectDisplayText(removedCaller, remoteName, number);
				addCallRecord(blockCaller, number, 3);
			}
		}
		return blocked;
	}
	
	/**
	 * An empty number leaves the record's number unset, and an empty name triggers a display-name
	 * lookup. Returns whether the record store accepted the record.
	 */
	private boolean addCallRecord(String name, String number, int type) {
		boolean result = false;
		ContactRecord record = new ContactRecord();
		record.detail.blockType = type;
		record.detail.blockTime = new Date();
		if (number.length() > 0) {
			record.contact.number = number;
		}
		if (name.length() > 0) {
			record.contact.name = name;
		}
		else {
			record.contact.name = contactOper.getDisplayNameOrUnknown(number);
		}
		if (recordStore.addCallRecord(record)) {
			result = true;
			Log.d(LOG_TAG, " - Add Phone Record - " + record.contact.name + " - " + number);
		}
		
		return result;
	}

	private String selectDisplayText(String removedCaller, StringBuffer remoteName, String incomingNumber) {
		// The cleaner's removedCaller text wins only when it is non-empty and differs from the
		// number. For example, if removedCaller equals the number 5551234, remoteName is returned
		// instead.
		if (removedCaller != null && removedCaller.length() > 0 && removedCaller.compareTo(incomingNumber) != 0) {
			return removedCaller;
		}
		return remoteName.toString();
	}

}
