/*
 * Access to the SMS store and auto replies: loading unread messages, deleting by id and sending a
 * reply. SmsRecord holds one message, with defaults read = 1 and date set to its creation time.
 */
package com.pelsavio.tmmssuite.antispam.telephony;

import java.util.ArrayList;
import java.util.Date;

public interface SMSOper {
	boolean loadUnreadSms(ArrayList<SmsRecord> smses);
	boolean deleteSms(int id);
	void sendReplyMessage(String phoneNum, int type);

	public class SmsRecord{
		public int id = 0; // message id
		public int threadId = 0;
		public String address = null; //phone number
		public String person = null; //contact
		public int read = 1;
		public String body = null;
		public Date date = new Date();

		@Override
		public String toString() {
			return "SMS [id=" + id + ", thread_id=" + threadId
					+ ", phoneNum=" + address + ", person=" + person
					+ ", read=" + read + ", body=" + body
					+ ", date=" + date + "]";
		}
	}

}
