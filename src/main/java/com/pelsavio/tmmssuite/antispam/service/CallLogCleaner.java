/*
 * Deletes the call log entry for one number on a background thread through CallOper.removeCallLog,
 * retrying with a widening time window, and keeps the caller name of a removed entry in
 * removedCaller.
 */
package com.pelsavio.tmmssuite.antispam.service;

import com.pelsavio.tmmssuite.antispam.telephony.CallOper;

import java.util.Date;

/**
 * Removes the matching call log entry in the background.
 */
class CallLogCleaner extends Thread {
	String phoneNumber;
	CallOper callOper;
	public CallLogCleaner(CallOper callOper, String phNumber) {
		this.callOper = callOper;
		this.phoneNumber = phNumber;
	}
	
	public String removedCaller = "";
	
	@Override
	public void run() {
		StringBuffer removedCallerBuffer = new StringBuffer();
		boolean removed = false;
		long callTime = new Date().getTime();
		// up to four attempts; an interrupted attempt is repeated
		int i = 0;
		while (i < 4) {
			try {
				sleep(1500);
				// Attempt i accepts only entries dated from callTime minus i*2000 ms on, so
				// attempts 0 to 3 reach back 0, 2, 4 and 6 seconds, each after a 1.5 s pause.
				int delta = i * 2000;
				long toDeleteTime = callTime - delta;
				removed = callOper.removeCallLog(phoneNumber, toDeleteTime, removedCallerBuffer);
				if (removed)
					break;
				i++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (removed) {
			removedCaller = removedCallerBuffer.toString();
		}
	}
}
