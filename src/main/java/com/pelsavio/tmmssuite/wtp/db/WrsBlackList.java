/*
 * Pattern list for listType 2, in table wrsBlackList of BlackList.db; resetSql must run after
 * renaming and before initialize.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.Context;

public class WrsBlackList extends ExceptionList {
	
	public WrsBlackList(Context context) {
		super(context);
		tableName = "wrsBlackList";
		resetSql();
		listType = 2;
		initialize(); // for migrating existing database
	}

	@Override
	public String getDbName() {
	    return "BlackList.db";
	}
	
}
