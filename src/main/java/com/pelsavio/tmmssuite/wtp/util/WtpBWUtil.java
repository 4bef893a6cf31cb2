/*
 * Holds only a log tag constant and has no methods.
 */
package com.pelsavio.tmmssuite.wtp.util;

public class WtpBWUtil {
	
	private final static String LOG_TAG = "WtpBWUtil";
}
