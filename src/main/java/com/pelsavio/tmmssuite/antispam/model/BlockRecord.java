package com.pelsavio.tmmssuite.antispam.model;

import com.pelsavio.tmmssuite.antispam.contact.Contact;

/**
 * A blocked SMS. Equality and hashCode both depend only on blockInfo.code, so records with the
 * same code collapse into one entry in a hash set.
 */
public class BlockRecord {
    public int threadId = 0;
    public int state = 0;
    public String content = "";
    public boolean isRead = false;
    public Contact contact = new Contact();
    public BaseRecord blockInfo = new BaseRecord();
	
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
    	return (this.blockInfo.code == record.blockInfo.code);
    }

	@Override
	public int hashCode() {
		return 31 + blockInfo.code;
	}
}
