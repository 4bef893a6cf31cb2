package com.pelsavio.tmmssuite.antispam.contact;

import java.util.Date;

/**
 * Holds one inbox SMS from readMessage: sender number, looked-up name, body and date. Two messages
 * are equal when their dates have the same millisecond value, whatever the number.
 */
public class MessageContact extends Contact {
    public String body;
    public Date date;
	
	public MessageContact() {
	}

	
    @Override
    public boolean equals(Object that) {
        if (that == this){
			return true;
		}
        if (that == null || this.getClass() != that.getClass()){
			return false;
		}
        MessageContact contact = (MessageContact) that;
        return (this.date.getTime() == contact.date.getTime());
    }
}
