/*
 * Holds one blocked call or SMS row built by ContactOperImpl.readBlockRecord, where type is 0 for
 * a "Phone" row and 1 for any other. Equality and hashCode both depend only on blockTime.
 */
package com.pelsavio.tmmssuite.antispam.contact;

import java.util.Date;

public class BlockedContact extends Contact {
    public int type;
    public Date blockTime;

	
	public BlockedContact() {
	}
	
    @Override
    public boolean equals(Object that) {
        if (that == this){
        	return true;
        }
        if (that == null || this.getClass() != that.getClass()){
        	return false;
        }
        BlockedContact contact = (BlockedContact) that;
        return (this.blockTime.getTime() == contact.blockTime.getTime());
    }

    @Override
    public int hashCode() {
        return blockTime == null ? 0 : blockTime.hashCode();
    }
}
