/*
 * Deletes one message by id on its own thread. Each attempt sleeps 4000 ms before calling
 * deleteSms, and the loop stops on success or after four failed attempts, about 16 seconds in all.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.util.Log;

import com.pelsavio.tmmssuite.antispam.telephony.SMSOper;

class RemoveSMSlog extends Thread {
	private static final String LOG_TAG = "MySMSContentObserver";
	
	SMSOper smsOper = null;
	int messageId = 0;
	
	public RemoveSMSlog(SMSOper iSmsOper, int iMessageId) {
		smsOper = iSmsOper;
		messageId = iMessageId;
	}

	@Override
	public void run() {
		boolean result = false;
		int count = 0;
		
		while (!result && count < 4){
			try {
				sleep(4000L);
				result = smsOper.deleteSms(messageId);
				if (!result) {
					count++;
				}
				else{
					Log.d(LOG_TAG, "the above message - " + String.valueOf(messageId) + " has been deleted.\n");
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
