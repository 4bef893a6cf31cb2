/*
 * Pairs a contact with a BaseRecord and a blocked flag. equals and hashCode both use only
 * detail.code, so records with the same code count as one, whatever the contact or flag.
 */
package com.pelsavio.tmmssuite.antispam.model;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

public class ContactRecord {
    public boolean blocked = false;
    public Contact contact = new Contact();
    public BaseRecord detail = new BaseRecord();
	
	public ContactRecord() {
	}


    @Override
    public boolean equals(Object that) {
        if (that == this) {
            return true;
        }
        if (that == null || this.getClass() != that.getClass()) {
            return false;
        }
        ContactRecord record = (ContactRecord) that;
    	return (this.detail.code == record.detail.code);
    }

    @Override
    public int hashCode() {
        return String.valueOf(this.detail.code).hashCode();
    }
}
