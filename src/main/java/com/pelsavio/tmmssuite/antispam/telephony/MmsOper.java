/*
 * Loading unread MMS into MmsRecord objects and deleting an MMS by its id.
 */
package com.pelsavio.tmmssuite.antispam.telephony;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public interface MmsOper {
	boolean loadUnreadMms(ArrayList<MmsRecord> mmses);
	boolean deleteMms(long id);
	
	public class MmsRecord{
		public long id;
		public String subject;
		public Date date;
		public List<String> addresses;
	}
}
