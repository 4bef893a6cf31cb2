/*
 * One row of blocked-URL history read from a database cursor. The Cursor constructor reads the row
 * the cursor currently points at.
 */
package com.pelsavio.tmmssuite.wtp.data;

import android.database.Cursor;

import java.util.Date;

public class BlockRecord {

	public int id;
	public int type;
	public String url;
	public String category;
	public String level;
	public Date dateCreated;

	public BlockRecord() {
	}
	
	public BlockRecord(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		type = c.getInt(c.getColumnIndex("Type"));
		url = c.getString(c.getColumnIndex("URL"));
		category = c.getString(c.getColumnIndex("Category"));
		level = c.getString(c.getColumnIndex("Level"));
		// DateCreated is stored as epoch milliseconds.
		dateCreated = new Date(c.getLong(c.getColumnIndex("DateCreated")));
	}
}
