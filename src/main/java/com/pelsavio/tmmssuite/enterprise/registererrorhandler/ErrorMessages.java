/*
 * Holds a fixed lookup from numeric error codes, such as those returned by RCHandler and
 * HttpStatusCodeHandler, to Android string resource ids. The static block fills the map once, when
 * the class loads, and getMessageIds hands out that same map.
 */
package com.pelsavio.tmmssuite.enterprise.registererrorhandler;

import com.pelsavio.tmmssuite.enterprise.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps error codes to the string resources shown for them.
 */
public class ErrorMessages {
    /**
     * Keys are error codes and values are R.string ids. Looking up a code with no entry, such as
     * 0, returns null.
     */
    private static Map<Integer, Integer> messageIds = new HashMap<Integer, Integer>();

    static {
        messageIds.put(1001, R.string.device_name_null_alert);
        messageIds.put(1002, R.string.device_name_ilegal_alert);
        messageIds.put(1003, R.string.host_null_alert);
        messageIds.put(1004, R.string.host_ilegal_alert);
        messageIds.put(1005, R.string.port_null_alert);
        messageIds.put(1006, R.string.port_ilegal_alert);
        messageIds.put(1007, R.string.username_null_alert);
        messageIds.put(1008, R.string.username_ilegal_alert);
        messageIds.put(1009, R.string.password_null_alert);
        messageIds.put(2001, R.string.network_cannot_access);
        messageIds.put(4001, R.string.http_unauthorized);
        messageIds.put(2002, R.string.repeated_register);
        messageIds.put(2003, R.string.register_fail);
        messageIds.put(2004, R.string.register_success);
        messageIds.put(2005, R.string.no_network);
        messageIds.put(2006, R.string.unregister_fail);
        messageIds.put(2009, R.string.unregister_keep);
        messageIds.put(3001, R.string.http_response_error);
        // Code 601 shares the register_fail message with 2003, so two keys lead to the same
        // resource.
        messageIds.put(601, R.string.register_fail);
        messageIds.put(10033, R.string.enroll_key_invalid);
        messageIds.put(10034, R.string.enroll_AD_Account_invalid);
    }

    /**
     * Returns the static map itself, so a put by any caller changes the messages every other
     * caller sees.
     */
    public static Map<Integer, Integer> getMessageIds() {
        return messageIds;
    }
}
