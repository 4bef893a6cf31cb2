/*
 * Abstracts ending calls, muting and restoring the ringer, and deleting call log entries.
 */
package com.pelsavio.tmmssuite.antispam.telephony;

public interface CallOper {
	void endCall(String phoneNumber);
	void muteRinger();
	void restoreRingerMode();
	boolean removeCallLog(String phoneNumber, long timeInMS, StringBuffer nameBuffer);
}
