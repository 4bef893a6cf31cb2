package com.pelsavio.tmmssuite.antispam.model;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

/**
 * A blocked MMS: timestamp holds the MMS id, number its subject and content its text. Equality
 * compares only blockInfo.code, so two records with different numbers or timestamps still count
 * as equal when their codes match.
 */
public class CallRecord {
    public boolean isRead = false;
    public Contact contact = new Contact();
    public BaseRecord blockInfo = new BaseRecord();
	public long timestamp;
	public String number;
	public String content;

	public CallRecord() {
	}

	@Override
	public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        CallRecord record = (CallRecord) that;
        return (this.blockInfo.code == record.blockInfo.code);
	}

	@Override
	public int hashCode() {
        return String.valueOf(this.blockInfo.code).hashCode();
	}
}
