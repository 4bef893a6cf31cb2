/*
 * Holds the server-supplied SMS and WAP push filtering policy in static fields and persists it in
 * the private "server_msg_filtering" preferences. updateSmsFilter and updateWapPushFilter parse
 * the server's lists, reduce each number with NumberUtil.lastDigits(…, 7), switch filtering
 * through AntiSpamServiceControl and save the result. loadPreferences restores the saved state
 * once per process, and isSmsBlocked and isWapPushBlocked compare a sender's reduced number
 * against the lists. Until a load or an update has run, both checks block nothing.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavio.tmmssuite.antispam.util.NumberUtil;

import java.util.ArrayList;

public class ServerMsgFilteringPolicy {
	
	public static final String LOG_TAG = "ServerMsgFilteringPolicy";
	
	// Set once the preferences were read or a policy was applied
	private static boolean preferencesLoaded = false;
	
	//SMS
	private static boolean smsAntiSpamEnabled = false;
	private static int smsOption = 0;
	private static ArrayList<String> smsBlockList = new ArrayList<String>();
	private static ArrayList<String> smsApproveList = new ArrayList<String>();
	
	//Wap Push
	private static boolean wapPushEnabled = false;
	private static int wapPushOption = 0;
	private static ArrayList<String> wapPushApproveList = new ArrayList<String>();
	
	public static int getSmsOption() {
		return smsOption;
	}
	
	public static int getWapPushOption() {
		return wapPushOption;
	}
	
	/**
	 * Returns null for null or empty input, so callers can skip numbers that have nothing to
	 * compare.
	 */
	private static String encode(String src) {
		String ret = null;
		if (src != null && src.length() > 0) {
			ret = NumberUtil.lastDigits(src, 7);
		}
		return ret;
	}
	
	/**
	 * Parses a server list of ';'-separated tokens, where a token "label:number" contributes its
	 * second part and a token without ':' is used whole. For example, "a:0912345678;555" yields
	 * the reduced forms of "0912345678" and "555", and in "a:b:c" only "b" is used. An empty
	 * middle token from ";;" encodes to null and is skipped.
	 */
	private static void parseEncodedList(String str, ArrayList<String> list) {
		if (str != null && str.length() > 0) {
			String[] tokens = str.split(";");
			if (tokens != null) {
				for (String token : tokens) {
					String[] subTokens = token.split(":");
					if (subTokens != null) {
						String num = encode(subTokens.length > 1 ? subTokens[1] : subTokens[0]);
						if (num != null) {
							list.add(num);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Stored lists already hold reduced numbers written by joinEncoded, so they are split without
	 * encoding again.
	 */
	private static void parseList(String str, ArrayList<String> list) {
		if (str != null && str.length() > 0) {
			String[] tokens = str.split(";");
			if (tokens != null) {
				for (String token : tokens) {
					list.add(token);
				}
			}
		}
	}
	
	/**
	 * Returns "" for a null or empty list; null encodings are left out without leaving an empty
	 * slot between separators.
	 */
	private static String joinEncoded(ArrayList<String> list) {
		String joined = "";
		if (list != null && list.size() > 0) {
			StringBuilder sb = new StringBuilder();
			for (String str : list) {
				String encoded = encode(str);
				if (encoded != null) {
					if (sb.length() > 0) {
						sb.append(";");
					}
					sb.append(encoded);
				}
			}
			joined = sb.toString();
		}
		return joined;
	}

	public static void loadPreferences(Context context) {
        // Once loaded, later calls change nothing, so values applied by an update are not replaced
        // by older stored ones.
        if (context != null && !preferencesLoaded) {
        	SharedPreferences preferences = context.getSharedPreferences("server_msg_filtering", Context.MODE_PRIVATE);
        	smsAntiSpamEnabled = preferences.getBoolean("sms_anti_spam_enabled", false);
        	smsOption = preferences.getInt("sms_anti_spam_option", 0);
			String strSmsBlockList = preferences.getString("sms_anti_spam_block_list", "");
			smsBlockList.clear();
			parseList(strSmsBlockList, smsBlockList);
			String strSmsApproveList = preferences.getString("sms_anti_spam_approve_list", "");
			smsApproveList.clear();
			parseList(strSmsApproveList, smsApproveList);
			wapPushEnabled = preferences.getBoolean("wap_push_enabled", false);
			wapPushOption = preferences.getInt("wap_push_option", 0);
			String strWapApproveList = preferences.getString("wap_push_approve_list", "");
			wapPushApproveList.clear();
			parseList(strWapApproveList, wapPushApproveList);
			preferencesLoaded = true;
        }
	}
	
	public static boolean isSmsAntiSpamEnabled() {
		return smsAntiSpamEnabled;
	}
	
	public static boolean isWapPushEnabled() {
		return wapPushEnabled;
	}
	
	public static void savePreferences(Context context) {
		if (context != null) {
			SharedPreferences preferences = context.getSharedPreferences("server_msg_filtering", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("sms_anti_spam_enabled", smsAntiSpamEnabled);
			editor.putInt("sms_anti_spam_option", smsOption);
			editor.putString("sms_anti_spam_block_list", joinEncoded(smsBlockList));
			editor.putString("sms_anti_spam_approve_list", joinEncoded(smsApproveList));
			editor.putBoolean("wap_push_enabled", wapPushEnabled);
			editor.putInt("wap_push_option", wapPushOption);
			editor.putString("wap_push_approve_list", joinEncoded(wapPushApproveList));
			// commit writes synchronously before returning.
			editor.commit();
		}	
	}
	
    public static void updateSmsFilter(Context context, boolean enabled, int option, String blackList, String whiteList) {
    	if (context != null) {
    		smsAntiSpamEnabled = enabled;
    		smsOption = option;
    		smsBlockList.clear();
    		parseEncodedList(blackList, smsBlockList);
    		smsApproveList.clear();
    		parseEncodedList(whiteList, smsApproveList);
    		// Only an enabled SMS policy calls into AntiSpamServiceControl here.
    		if (smsAntiSpamEnabled) {
    			AntiSpamServiceControl.enableServerSmsFiltering(context);
    		}
    		// Marks the state as loaded before saving, so a later loadPreferences keeps these
    		// server values.
    		preferencesLoaded = true;
    		savePreferences(context);
    	}
	}
    
    public static void updateWapPushFilter(Context context, boolean enabled, int option, String whiteList) {
    	if (context != null) {
    		wapPushEnabled = enabled;
    		wapPushOption = option;
    		wapPushApproveList.clear();
    		parseEncodedList(whiteList, wapPushApproveList);
    		if (wapPushEnabled) {
    			AntiSpamServiceControl.enableServerMmsFiltering(context);
    		} else {
    			AntiSpamServiceControl.disableServerMmsFiltering(context);
    		}
    		preferencesLoaded = true;
    		savePreferences(context);
    	}
	}
    
    public static boolean isSmsBlocked(String num) {
    	boolean blocked = false;
    	// A null or empty number, a policy that is not loaded or filtering that is disabled all
    	// mean not blocked.
    	if (num != null && num.length() > 0 && preferencesLoaded && smsAntiSpamEnabled) {
    		String encoded = encode(num);
			switch (smsOption) {
			// With the block list option, only listed numbers are blocked, and an empty block list
			// blocks nothing.
			case 1: // block list
				if (smsBlockList != null && smsBlockList.size() > 0) {
					blocked = smsBlockList.contains(encoded);
				}
				break;
			// With the approve list option, every number not listed is blocked, and an empty
			// approve list blocks every number. For example, with "4567890" in the list, a sender
			// whose reduced form is "4567890" passes and every other sender is blocked.
			case 2: // approve list
				if (smsApproveList != null && smsApproveList.size() > 0) {
					blocked = !smsApproveList.contains(encoded);
				} else {
					blocked = true;
				}
				break;
			// Any other option value blocks nothing.
			default:
				break;
			}
    	}
    	return blocked;
    }
    
    public static boolean isWapPushBlocked(String num) {
    	boolean blocked = false;
    	if (num != null && num.length() > 0 && preferencesLoaded
    			&& wapPushEnabled) {
    		String encoded = encode(num);
			// Only the approve list option acts for WAP push, and every other option value blocks
			// nothing.
			switch (wapPushOption) {
			case 2: // approve list
				if (wapPushApproveList != null && wapPushApproveList.size() > 0) {
					blocked = !wapPushApproveList.contains(encoded);
				} else {
					blocked = true;
				}
				break;
			default:
				break;
			}
    	}
    	return blocked;
    }
    
}
