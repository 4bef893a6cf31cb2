/*
 * Stores and reads system log messages in a local SQLite database. Each operation first runs the
 * create-if-missing table statement, so callers need no setup step. insertLog and clearLogs open
 * and close their own connection. queryLogs keeps its connection open in a field, and the returned
 * cursor must be passed to closeCursor, which closes both.
 */
package com.pelsavio.tmmssuite.syslog;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.Date;

public class SysLogRW implements SystemLogStore {
	private static final String LOG_TAG = LogTagUtil.getLogTag(SysLogRW.class);
	/**
	 * Connection opened by queryLogs and kept until closeCursor, because the returned cursor reads
	 * through it.
	 */
	private SQLiteDatabase database = null;
	private Context context = null;
	
	public SysLogRW(Context context) {
		this.context = context;
	}

	@Override
	public boolean insertLog(String log) {
		boolean inserted = false;
		if (log != null) {
				SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, 0, null);
		    try {
			db.execSQL(SQL_SYSTEM_LOG_TABLE_CREATE);
		    // The creation time is stored as epoch milliseconds; the select orders by it and
		    // toLogEntry reads it back with getLong.
		    db.execSQL(SQL_SYSTEM_LOG_INSERT,
				new Object[] { 
					(new Date()).getTime(), 
					log });
		    inserted = true;
		    } catch (SQLException e) {
		    	Log.e(LOG_TAG, "exception caught when db.execSQL : " + e.getMessage());
		    	e.printStackTrace();
		    } finally {
		    	db.close();
		    }
		}
		return inserted;
	}

	@Override
	public Cursor queryLogs() {
		Cursor cursor = null;
		database = context.openOrCreateDatabase(DB_NAME, 0, null);
		try {
			database.execSQL(SQL_SYSTEM_LOG_TABLE_CREATE);
			cursor = database.rawQuery(SQL_SYSTEM_LOG_SELECT_ALL, new String[0]);
		} catch (SQLException e) {
			Log.e(LOG_TAG, "exception caught when rawQuery : " + e.getMessage());
			e.printStackTrace();
		}
		// Null if the query failed; the database stays open in either case.
		return cursor;
	}

	@Override
	public boolean isEmpty(Cursor cursor) {
		boolean isEmpty = true;
		if (cursor != null) {
			// A fresh cursor sits before its first row; moveToFirst both tests for rows and places
			// the cursor on the newest entry, so toLogEntry can read it next. A cursor that has
			// already moved counts as non-empty.
			if (cursor.isBeforeFirst()) {
				if (cursor.moveToFirst()) {
					isEmpty = false;
				}
			} else {
				isEmpty = false;
			}
		}
		return isEmpty;
	}

	@Override
	public LogEntry toLogEntry(Cursor cursor) {
		LogEntry entry = null;
		if (cursor != null) {
			// Column indexes follow the table's declared order: 0 is _id, 1 is DateCreated, 2 is
			// log.
			Date date = new Date(cursor.getLong(1));
			entry = new LogEntry(cursor.getInt(0), date, cursor.getString(2));
		}
		return entry;
		
	}

	@Override
	public void closeCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
			database.close();
		}
	}

	@Override
	public boolean clearLogs() {
		boolean cleared = false;
		SQLiteDatabase db = context.openOrCreateDatabase(DB_NAME, 0, null);
	    try {
		db.execSQL(SQL_SYSTEM_LOG_TABLE_CREATE);
	    db.execSQL("DELETE FROM systemlog");
	    cleared = true;
	    } catch (SQLException e) {
	    	Log.e(LOG_TAG, "exception caught when db.execSQL : " + e.getMessage());
	    	e.printStackTrace();
	    } finally {
	    	db.close();
	    }
		return cleared;
	}

}
