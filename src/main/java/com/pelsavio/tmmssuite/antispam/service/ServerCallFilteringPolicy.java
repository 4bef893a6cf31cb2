/*
 * Holds the call filtering rules in static fields: an overall flag, incoming and outgoing
 * switches, an incoming block list and an outgoing approve list. updateSettings parses new lists,
 * enables or disables filtering through AntiSpamServiceControl and saves everything to shared
 * preferences. loadSettings restores the saved state once per process. Every list entry is a
 * number normalized by NumberUtil.lastDigits(number, 7), and lookups compare normalized values.
 * Until one of those two methods has set mInitialized, incoming calls are never blocked and
 * outgoing calls are always allowed.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.NumberUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.ArrayList;

public class ServerCallFilteringPolicy {
	private static final String LOG_TAG = LogTagUtil.getLogTag(ServerCallFilteringPolicy.class);
		
	/**
	 * Makes loadSettings run only once and gates both lookups.
	 */
	private static boolean mInitialized = false;

	private static boolean mEnabled = false;

	private static boolean mIncomingCallEnabled = false;

	private static boolean mOutgoingCallEnabled = false;

	private static ArrayList<String> mIncomingBlockList = new ArrayList<String>();

	private static ArrayList<String> mOutgoingApproveList = new ArrayList<String>();
	
	/**
	 * Returns null for a null or empty number, and the list builders drop such entries.
	 */
	private static final String normalizeNumber(String number) {
		String lastDigits = null;
		if (number != null && number.length() > 0) {
			lastDigits = NumberUtil.lastDigits(number, 7);
		}
		return lastDigits;
	}
	
	/**
	 * Entries are separated by ';', and each may carry a prefix before ':'. The part after the
	 * first ':' is used, and "x:y:z" yields y. For example, "a:5551234;5559876" adds the
	 * normalized forms of 5551234 and 5559876. An empty part normalizes to null and is skipped.
	 */
	private static void parseNumberList(String sourceList, ArrayList<String> destinationList) {
		if (sourceList == null || sourceList.length() <= 0) { 
			return;
		}
		String[] numbers = sourceList.split(";");
		if (numbers != null) {
			for (String number : numbers) {
				String[] numberParts = number.split(":");
				if (numberParts != null) {
					String numberPart = numberParts.length > 1 ? numberParts[1] : numberParts[0];
					String normalizedNumber = normalizeNumber(numberPart);
					if (normalizedNumber != null) {
						destinationList.add(normalizedNumber);
					}
				}
			}
		}
	}
	
	/**
	 * Values read back from preferences were already normalized by serializeList, so they are only
	 * split on ';'.
	 */
	private static void splitIntoList(String sourceList, ArrayList<String> destinationList) {
		if (sourceList == null || sourceList.length() <= 0) { 
			return;
		}
		String[] numbers = sourceList.split(";");
		if (numbers != null) {
			for (String number : numbers) {
				destinationList.add(number);
			}
		}
	}
	
	/**
	 * Normalizes each entry again and joins the results with ';'. An empty or null list becomes
	 * "".
	 */
	private static String serializeList(ArrayList<String> list) {
		String serializedString = "";
		if (list != null && list.size() > 0) {
			StringBuilder serializedListBuilder = new StringBuilder();
			for (String number : list) {
				String normalizedNumber = normalizeNumber(number);
				if (normalizedNumber != null) {
					if (serializedListBuilder.length() > 0) {
						serializedListBuilder.append(";");
					}
					serializedListBuilder.append(normalizedNumber);
				}
				
			}
			serializedString = serializedListBuilder.toString();
		}
		return serializedString;
	}
	
	public static void loadSettings(Context context) {
		// Later calls do nothing once initialized, so updateSettings is the only way to change the
		// rules afterwards.
		if (context == null || mInitialized) {
			return;
		}
		SharedPreferences preferences = context.getSharedPreferences("server_call_filtering", Context.MODE_PRIVATE);
		mEnabled = preferences.getBoolean("enabled", false);
		mIncomingCallEnabled = preferences.getBoolean("incomming_call_enabled", false);
		mOutgoingCallEnabled = preferences.getBoolean("outgoing_call_enabled", false);
		// These key strings, including their spelling, must stay identical to those written in
		// saveSettings.
		String blockToList = preferences.getString("incomming_call_block_list", "");
		mIncomingBlockList.clear();
		splitIntoList(blockToList, mIncomingBlockList);
		String approveToList = preferences.getString("outgoing_call_approve_list", "");
		mOutgoingApproveList.clear();
		splitIntoList(approveToList, mOutgoingApproveList);
		mInitialized = true;
	}
	
	public static void saveSettings(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences.Editor editor = context.getSharedPreferences("server_call_filtering", Context.MODE_PRIVATE).edit();
		editor.putBoolean("enabled", mEnabled);
		editor.putBoolean("incomming_call_enabled", mIncomingCallEnabled);
		editor.putBoolean("outgoing_call_enabled", mOutgoingCallEnabled);
		String blockToList = serializeList(mIncomingBlockList);
		editor.putString("incomming_call_block_list",  blockToList);
		String approveToList = serializeList(mOutgoingApproveList);
		editor.putString("outgoing_call_approve_list",  approveToList);
		// commit writes synchronously on the calling thread.
		editor.commit();
	}
	
	/**
	 * A null or empty list string leaves the matching list empty.
	 */
	public static void updateSettings(Context context, boolean enabled, boolean incomingCallEnabled, boolean outgoingCallEnabled, String blockToList, String approveToList) {
		if (context == null) {
			return;
		}
		mEnabled = enabled;
		mIncomingCallEnabled = incomingCallEnabled;
		mOutgoingCallEnabled = outgoingCallEnabled;
		mIncomingBlockList.clear();
		parseNumberList(blockToList, mIncomingBlockList);
		mOutgoingApproveList.clear();
		parseNumberList(approveToList, mOutgoingApproveList);
		if (mEnabled) {
			AntiSpamServiceControl.enableServerCallFiltering(context);
		} else {
			AntiSpamServiceControl.disableServerCallFiltering(context);
		}
		// Marking the policy initialized stops a later loadSettings from replacing these values
		// with older stored ones.
		mInitialized = true;
		saveSettings(context);
	}
	
	public static boolean getEnabled() {
		return mEnabled;
	}
	
	public static boolean isIncomingBlocked(String phoneNumber) {
		boolean isBlocked = false;
		// Returns false unless the policy is initialized, incoming filtering is on and the block
		// list has entries.
		if (phoneNumber != null && phoneNumber.length() > 0 && mInitialized && mIncomingCallEnabled) {
			if (mIncomingBlockList != null && mIncomingBlockList.size() > 0) {
			    String normalizedIncomingNumber = normalizeNumber(phoneNumber);
			    isBlocked = mIncomingBlockList.contains(normalizedIncomingNumber);
			}
		}
		return isBlocked;
	}
	
	public static boolean isOutgoingAllowed(String phoneNumber) {
		boolean isAllowed = true;
		if (phoneNumber != null && phoneNumber.length() > 0) {
			Log.i(LOG_TAG, "checkOutgoingCall mInitialized: " + mInitialized + " mOutgoingEnabled: " + mOutgoingCallEnabled + " mOutgoingApproveList " + mOutgoingApproveList);
			if (mInitialized && mOutgoingCallEnabled) {
				if (mOutgoingApproveList != null && mOutgoingApproveList.size() > 0) {
				    String normalizedOutgoingNumber = normalizeNumber(phoneNumber);
				    isAllowed = mOutgoingApproveList.contains(normalizedOutgoingNumber);
				}
				else {
					// With outgoing filtering on, an empty approve list allows no number. A null
					// or empty number is still allowed.
					isAllowed = false;
				}
			}
		}
		return isAllowed;
	}
}
