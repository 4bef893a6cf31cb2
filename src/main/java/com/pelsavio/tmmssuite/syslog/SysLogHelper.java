/*
 * Turns a logged event and an optional integer value into a localized one-line description. Two
 * tables built in static initializers map each event to a description string id and, for most
 * events, each known value to a detail string id. getEventLog joins the two strings with a space.
 * An event without a value table, a value of -1, or a value missing from its table gives the
 * description alone, while a null Context or a null event gives null.
 */
package com.pelsavio.tmmssuite.syslog;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashMap;
import java.util.Map;

public class SysLogHelper {
	private static final String LOG_TAG = LogTagUtil.getLogTag(SysLogHelper.class);

	/**
	 * Each constant has a description in eventStringIds. Seven have no value table, so their value
	 * is ignored: the two password events and the antitheft location, lock and unlock events.
	 */
	public static enum SysLogEvent {
		ANTISPAM_CALL_FILTER, ANTISPAM_CALL_FILTER_LIST, ANTISPAM_CALL_FILTER_ACTION, ANTISPAM_MESSAGE_FILTER, ANTISPAM_MESSAGE_FILTER_LIST, ANTISPAM_MESSAGE_FILTER_ACTION, ANTISPAM_ANNOY_CALL, ANTISPAM_ANNOY_MESSAGE, WTP_WRS, WTP_PC, PASSWORD_CREATED, PASSWORD_CHANGED, 
		REALTIME_SCAN, REALTIME_PRIVACY_SCAN, REALTIME_UPDATE, UPDATETIME_CHANGE, MANUAL_SCAN_RESULT, MANUAL_UPDATE_RESULT, LICENSE_ACTIVATE,
		ANTITHEFT_LOCATION,ANTITHEFT_LOCK_PORTAL,ANTITHEFT_LOCK_LOCAL,ANTITHEFT_UNLOCK_PORTAL,ANTITHEFT_ULOCK_PASSWORD,ANTITHEFT_LOCATION_SET,ANTITHEFT_SIMWATCH_SET
	}

	// event -> string id of its description
	private static Map<Enum<SysLogEvent>, Integer> eventStringIds = null;

	// event -> (value -> string id appended to the description after a space)
	private static Map<Enum<SysLogEvent>, Map<Integer, Integer>> eventValueStrings = null;

	static {
		// All 26 constants are given a description id here. That is why a strId lookup in
		// getEventLog comes back null only for a null event.
		eventStringIds = new HashMap<Enum<SysLogEvent>, Integer>();
		eventStringIds.put(SysLogEvent.ANTISPAM_CALL_FILTER, R.string.syslog_call_filter);
		eventStringIds.put(SysLogEvent.ANTISPAM_CALL_FILTER_LIST, R.string.syslog_call_filter_list);
		eventStringIds.put(SysLogEvent.ANTISPAM_CALL_FILTER_ACTION, R.string.syslog_call_filter_action);
		eventStringIds.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER, R.string.syslog_message_filter);
		eventStringIds.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER_LIST, R.string.syslog_sms_filter_list);
		eventStringIds.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER_ACTION, R.string.syslog_message_filter_action);
		eventStringIds.put(SysLogEvent.ANTISPAM_ANNOY_CALL, R.string.syslog_annoy_call);
		eventStringIds.put(SysLogEvent.ANTISPAM_ANNOY_MESSAGE, R.string.syslog_annoy_message);
		eventStringIds.put(SysLogEvent.WTP_WRS, R.string.syslog_wrs);
		eventStringIds.put(SysLogEvent.WTP_PC, R.string.syslog_pc);
		eventStringIds.put(SysLogEvent.PASSWORD_CREATED, R.string.syslog_password_created);
		eventStringIds.put(SysLogEvent.PASSWORD_CHANGED, R.string.syslog_password_changed);
		eventStringIds.put(SysLogEvent.REALTIME_SCAN, R.string.rts_syslog);
		eventStringIds.put(SysLogEvent.REALTIME_PRIVACY_SCAN, R.string.rtps_syslog);
		eventStringIds.put(SysLogEvent.REALTIME_UPDATE, R.string.rtu_syslog);
		eventStringIds.put(SysLogEvent.UPDATETIME_CHANGE, R.string.stime_syslog);
		eventStringIds.put(SysLogEvent.MANUAL_SCAN_RESULT, R.string.mscan_syslog);
		eventStringIds.put(SysLogEvent.MANUAL_UPDATE_RESULT, R.string.update_syslog);
		eventStringIds.put(SysLogEvent.LICENSE_ACTIVATE, R.string.license_syslog);
		eventStringIds.put(SysLogEvent.ANTITHEFT_LOCATION, R.string.syslog_get_location);
		eventStringIds.put(SysLogEvent.ANTITHEFT_LOCK_PORTAL, R.string.syslog_server_lock);
		eventStringIds.put(SysLogEvent.ANTITHEFT_LOCK_LOCAL, R.string.syslog_local_lock);
		eventStringIds.put(SysLogEvent.ANTITHEFT_UNLOCK_PORTAL, R.string.syslog_server_unlock);
		eventStringIds.put(SysLogEvent.ANTITHEFT_ULOCK_PASSWORD, R.string.syslog_password_unlock);
		eventStringIds.put(SysLogEvent.ANTITHEFT_LOCATION_SET, R.string.locate_device_set);
		eventStringIds.put(SysLogEvent.ANTITHEFT_SIMWATCH_SET, R.string.sim_monitor_set);
	}

	static {
		// Each block assigns a fresh inner map to cv before filling it. Without that, later puts
		// would land in a map already stored for an earlier event.
		eventValueStrings = new HashMap<Enum<SysLogEvent>, Map<Integer, Integer>>();
		Map<Integer, Integer> cv = null;
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disable_call_filter);
		cv.put(1, R.string.enable_call_filter);
		eventValueStrings.put(SysLogEvent.ANTISPAM_CALL_FILTER, cv);
		cv = new HashMap<Integer, Integer>();
		// Value 4 has no entry, so (ANTISPAM_CALL_FILTER_LIST, 4) falls back to the bare
		// description.
		cv.put(2, R.string.allow_white_list);
		cv.put(3, R.string.block_black_list);
		cv.put(5, R.string.allow_null_number);
		eventValueStrings.put(SysLogEvent.ANTISPAM_CALL_FILTER_LIST, cv);
		cv = new HashMap<Integer, Integer>();
		// Keys are added out of order (0, 2, 1), which does not matter because the map is only
		// read with get.
		cv.put(0, R.string.hang_up_call);
		cv.put(2, R.string.sound_off);
		cv.put(1, R.string.hang_up_call_and_sms);
		eventValueStrings.put(SysLogEvent.ANTISPAM_CALL_FILTER_ACTION, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disable_sms_filter);
		cv.put(1, R.string.enable_sms_filter);
		eventValueStrings.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(2, R.string.allow_white_list);
		cv.put(3, R.string.block_black_list);
		eventValueStrings.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER_LIST, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.decline_sms);
		cv.put(1, R.string.decline_sms_no_log);
		cv.put(2, R.string.decline_sms_and_reply);
		eventValueStrings.put(SysLogEvent.ANTISPAM_MESSAGE_FILTER_ACTION, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.ANTISPAM_ANNOY_CALL, cv);

		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.ANTISPAM_ANNOY_MESSAGE, cv);

		// WTP_WRS and WTP_PC share the same table: 0 is disabled, and values 1 to 3 map to level_0
		// to level_2, one below the key.
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.level_0);
		cv.put(2, R.string.level_1);
		cv.put(3, R.string.level_2);
		eventValueStrings.put(SysLogEvent.WTP_WRS, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.level_0);
		cv.put(2, R.string.level_1);
		cv.put(3, R.string.level_2);

		eventValueStrings.put(SysLogEvent.WTP_PC, cv);
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.REALTIME_SCAN, cv);

		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.REALTIME_PRIVACY_SCAN, cv);

		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.REALTIME_UPDATE, cv);

		cv = new HashMap<Integer, Integer>();
		// Keys 1, 7 and 30 are always present. Key 14 is added only if AppConfig.getDefaultMode()
		// returns 2 when the class loads, so in any other mode a value of 14 gives the bare
		// description.
		cv.put(1, R.string.interval_1);
		cv.put(7, R.string.interval_2);
		if (AppConfig.getDefaultMode() == 2) {
			cv.put(14, R.string.interval_4);
		}
		cv.put(30, R.string.interval_3);
		eventValueStrings.put(SysLogEvent.UPDATETIME_CHANGE, cv);

		cv = new HashMap<Integer, Integer>();
		// The success string for 0 is also used by MANUAL_UPDATE_RESULT below.
		cv.put(0, R.string.mscan_success);
		cv.put(1, R.string.mscan_cancel);
		eventValueStrings.put(SysLogEvent.MANUAL_SCAN_RESULT, cv);

		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.mscan_success);
		cv.put(1, R.string.update_failure);
		cv.put(2, R.string.update_cancel_syslog);
		eventValueStrings.put(SysLogEvent.MANUAL_UPDATE_RESULT, cv);

		cv = new HashMap<Integer, Integer>();
		// Only 0 has a detail string; any other value gives the bare description.
		cv.put(0, R.string.license_activate_success);
		eventValueStrings.put(SysLogEvent.LICENSE_ACTIVATE, cv);
		
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.ANTITHEFT_LOCATION_SET, cv);
		
		cv = new HashMap<Integer, Integer>();
		cv.put(0, R.string.disabled);
		cv.put(1, R.string.enabled);
		eventValueStrings.put(SysLogEvent.ANTITHEFT_SIMWATCH_SET, cv);
	}

	/**
	 * For example, (ANTISPAM_CALL_FILTER_LIST, 3) gives the syslog_call_filter_list text, a space,
	 * then the block_black_list text. (PASSWORD_CREATED, 3) gives only the description, because
	 * that event has no value table. Pass -1 to ask for the description alone.
	 */
	public static String getEventLog(Enum<SysLogEvent> evt, int value, Context Context) {
		String result = null;
		String evtdesp = null;
		if (Context == null) {
			Log.e(LOG_TAG, "SysLogHelper.getEventLog : t = null");
			return result;
		} else {
			Integer strId = eventStringIds.get(evt);
			if (strId == null) {
				Log.e(LOG_TAG, "SysLogHelper.getEventLog : strId = null");
			} else {
				evtdesp = Context.getResources().getString(strId);
				Map<Integer, Integer> evtValue = eventValueStrings.get(evt);
				// A value of -1 skips the detail lookup entirely, so even a table holding a -1 key
				// is never consulted for it.
				if (evtValue != null && -1 != value) {
					strId = evtValue.get(value);
					if (strId == null) {
						result = evtdesp;
					} else {
						result = evtdesp + " " + Context.getResources().getString(strId);
					}
				} else {
					result = evtdesp;
				}
			}
			return result;
		}
	}
}
