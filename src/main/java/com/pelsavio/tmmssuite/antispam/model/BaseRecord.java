package com.pelsavio.tmmssuite.antispam.model;

import java.util.Date;

public class BaseRecord {
	public int priority;
	public int code;
	public Date updated;
	/** Row id in the record table, the blocking rule that applied and when the block happened. */
	public int id;
	public int blockType;
	public Date blockTime;
	
	public BaseRecord() {
	}
	

    @Override
    public boolean equals(Object that) {
    	if (that == this){
    		return true;
    	}
    	if (that == null || this.getClass() != that.getClass()){
    		return false;
    	}
    	// Two records are equal when their code values match; priority and updated are ignored,
    	// and hashCode follows the same rule.
    	BaseRecord record = (BaseRecord) that;
    	return (this.code == record.code);
    }

    @Override
	public int hashCode() {
    	return 31 + code;
	}
}
