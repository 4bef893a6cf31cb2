/*
 * Pairs a URL with a display name, copied from the current row of a cursor that has _id, url and
 * name columns.
 */
package com.pelsavio.tmmssuite.wtp.data;

import android.database.Cursor;

public class UrlNameRecord {

	public int id;
	public String url;
	public String name;

	public UrlNameRecord() {
	}
	
	public UrlNameRecord(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		url = c.getString(c.getColumnIndex("url"));
		name = c.getString(c.getColumnIndex("name"));
	}
}
