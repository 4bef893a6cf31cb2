package com.pelsavio.tmmssuite.antispam.model;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

/**
 * Equality compares only detail.code, so two calls with different numbers or timestamps still
 * count as equal when their codes match.
 */
public class CallRecord {
    public boolean blocked = false;
    public Contact contact = new Contact();
    public BaseRecord detail = new BaseRecord();
	public long timestamp;
	public String number;
	public String name;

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
        return (this.detail.code == record.detail.code);
	}
}
