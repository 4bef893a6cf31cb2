/*
 * Recognises SMS bodies carrying the OSCE marker. A body matches when the marker starts at index 2
 * or when it contains the marker and a registration tag.
 */
package com.pelsavio.tmmssuite.antispam.util;

public class OsceChecker {
    public static boolean isOsceMessage(String msgBody) {
        boolean isRegMessage = isRegistrationNotify(msgBody);
        return hasOsceHeader(msgBody) || isRegMessage;
    }
    
    public static boolean isRegistrationNotify(String msgBody) {
        if (msgBody != null &&  msgBody.contains("@#$%#OSCE#") &&
        		(msgBody.contains("REGISTRATION NOTIFY#") || msgBody.contains("@REG")) ) {        	
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean hasOsceHeader(String msgBody) {
        if (msgBody != null && msgBody.contains("@#$%#OSCE#") && msgBody.length() >= 12) {
            // Characters 2 to 11 must be exactly the marker, which is ten characters long; the
            // length check of 12 keeps substring(2, 12) in range.
            String head = msgBody.substring(2, 12);
            if (head.equals("@#$%#OSCE#")) {
                return true;
            }
        }
        return false;
    }
}
