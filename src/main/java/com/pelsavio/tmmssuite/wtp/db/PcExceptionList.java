/*
 * Pattern list for listType 1, using the default table in pcException.db, loaded on construction.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.Context;

public class PcExceptionList extends ExceptionList {
	public PcExceptionList(Context context) {
		super(context);
		listType = 1;
		initialize();
	}

	@Override
	public String getDbName() {
	    return "pcException.db";
	}
	
}
