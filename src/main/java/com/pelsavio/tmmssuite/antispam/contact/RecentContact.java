package com.pelsavio.tmmssuite.antispam.contact;

import java.util.Date;

/**
 * Holds one call-log entry from readCallLog, with the raw call type and the call time. Two entries
 * are equal when their dates match to the millisecond.
 */
public class RecentContact extends Contact {
    public int type;
    public Date date;

    
    @Override
    public boolean equals(Object that) {
        if (that == this){
			return true;
		}
        if (that == null || this.getClass() != that.getClass()){
			return false;
		}
        RecentContact contact = (RecentContact) that;
        return (this.date.getTime() == contact.date.getTime());
    }
}
