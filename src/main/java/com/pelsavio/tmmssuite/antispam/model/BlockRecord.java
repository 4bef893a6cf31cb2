package com.pelsavio.tmmssuite.antispam.model;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

/**
 * Equality and hashCode both depend only on detail.code, so records with the same code collapse
 * into one entry in a hash set.
 */
public class BlockRecord {
    public int type = 0;
    public int state = 0;
    public String label = "";
    public boolean enabled = false;
    public Contact contact = new Contact();
    public BaseRecord detail = new BaseRecord();
	
	public BlockRecord() {
	}


	@Override
    public boolean equals(Object that) {
    	if (that == this){
    		return true;
    	}
    	if (that == null || this.getClass() != that.getClass()){
    		return false;
    	}
        BlockRecord record = (BlockRecord) that;
    	return (this.detail.code == record.detail.code);
    }

	@Override
	public int hashCode() {
		return 31 + detail.code;
	}
}
