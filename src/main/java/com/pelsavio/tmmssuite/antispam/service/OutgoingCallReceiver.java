/*
 * Screens dialled numbers against the server outgoing approve list. It acts only while
 * MyPhoneStateListener reports server filtering on and the license is not expired. A number that
 * is not approved gets a type 3 block record, its call-log entry is handed to a CallLogCleaner,
 * and an alert activity is started. Clearing the broadcast's result data then stops the call from
 * being placed. The helper fields are created inside onReceive, because the receiver sets nothing
 * up elsewhere.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.contact.ContactOper;
import com.pelsavio.tmmssuite.antispam.contact.ContactOperImpl;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.antispam.telephony.CallOper;
import com.pelsavio.tmmssuite.antispam.telephony.CallOperImpl;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

public class OutgoingCallReceiver extends BroadcastReceiver {
	private static final String LOG_TAG = LogTagUtil.getLogTag(OutgoingCallReceiver.class);
	
	private CallOper callOper;
	private ContactOper contactOper = null;
	private ContactDao recordStore = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String phoneNumber = intent
				.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		Log.i(LOG_TAG, "OutgoingCallReceiver.onReceive "
				+ phoneNumber);
		// A broadcast without a number returns before any helper is created.
		if (phoneNumber == null)
			return;
		// The helpers must be assigned before blockOutgoingCall runs, because it and addCallRecord
		// use them.
		callOper = new CallOperImpl(context);
		contactOper = new ContactOperImpl(context);
		
		recordStore = DBOperImpl.getInstance();
		
		if (MyPhoneStateListener.getServerFilteringEnabled() && !LicenseStatus.isLicenseExpired( AppConfig.getContext() )) {
			boolean blocked = blockOutgoingCall(phoneNumber);
			if (blocked) {
				// Setting the result data of the outgoing-call broadcast to null cancels the call.
				setResultData(null);
			}
		}
	}
	
	/**
	 * Returns true only for a non-empty number that isOutgoingAllowed rejects. For example, with
	 * outgoing filtering on and an empty approve list, every non-empty number returns true here.
	 */
	private boolean blockOutgoingCall(String phoneNumber) {
		boolean isBlocked = false;
		if (phoneNumber != null && phoneNumber.length() > 0) {
			boolean isAllowed = ServerCallFilteringPolicy.isOutgoingAllowed(phoneNumber);
			if (!isAllowed) {
				Date now = new Date();
				Log.d(LOG_TAG, " - " + now.toString() + " - HangOutGoingCall - " + phoneNumber);
				CallLogCleaner logCleaner = new CallLogCleaner(callOper, phoneNumber);
				logCleaner.start();
				String removedCaller = logCleaner.removedCaller;
				StringBuffer remoteName = new StringBuffer(phoneNumber);
				String blockCaller = selectDisplayText(removedCaller, remoteName, phoneNumber);
				addCallRecord(blockCaller, phoneNumber, 3);
				
				// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity
				// context such as the application context.
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				
				intent.setClassName(AppConfig.getPackageName(), "com.pelsavio.tmmssuite.enterprise.ui.antispam.ServerCallFilteringAlertActivity");
				Context aContext = AppConfig.getContext();
				// Without an application context the alert is skipped, but the call is still
				// blocked and recorded.
				if (aContext == null) {
					Log.e(LOG_TAG, "show server call filtering alert fail, AppConfig.getContext() is NULL!!!");
				}
				else {
					aContext.startActivity(intent);
				}
			}
			isBlocked = !isAllowed;
		}
		return isBlocked;
	}
	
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
		// Without a record store, nothing is written and the method returns false.
		if (recordStore != null && recordStore.addCallRecord(record)) {
			result = true;
			Log.d(LOG_TAG, " - Add Phone Record - " + record.contact.name + " - " + number);
		}
		
		return result;
	}
	
	private String selectDisplayText(String removedCaller, StringBuffer remoteName, String incomingNumber) {
		if (removedCaller != null && removedCaller.length() > 0 && removedCaller.compareTo(incomingNumber) != 0) {
			return removedCaller;
		}
		return remoteName.toString();
	}
}
