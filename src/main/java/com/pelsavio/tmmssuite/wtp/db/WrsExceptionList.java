/*
 * Pattern list for listType 0, using the default table in wrsException.db, loaded on construction.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.Context;

public class WrsExceptionList extends ExceptionList {
	public WrsExceptionList(Context context) {
		super(context);
		listType = 0;
		initialize(); // for migrating existing database
	}

	@Override
	public String getDbName() {
	    return "wrsException.db";
	}
	
}
