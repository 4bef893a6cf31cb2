/*
 * Pattern list for listType 3, in table pcBlackList of BlackList.db, renamed and loaded on
 * construction.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.Context;

public class PcBlackList extends ExceptionList {
	public PcBlackList(Context context) {
		super(context);
		tableName = "pcBlackList";
		resetSql();
		listType = 3;
		initialize();
	}

	@Override
	public String getDbName() {
	    return "BlackList.db";
	}
	
}
