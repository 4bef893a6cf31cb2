/*
 * Opens logCollector.db at schema version 1, which holds one log_history table of _id, Token and
 * logTime. onCreate builds the table on first open. onUpgrade and onDowngrade both run the same
 * steps in one transaction. They make sure the table exists, then call migrateLogHistory, which
 * copies its rows into log_history_temp and drops it. They then drop and recreate log_history, so
 * it ends up empty either way.
 */
package com.pelsavio.tmmssuite.supporttool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class LogDbProviderHelper extends SQLiteOpenHelper {
	private static final String LOG_TAG = LogTagUtil.getLogTag(LogDbProviderHelper.class);
	
	
	public LogDbProviderHelper(Context context) {
		// Raising or lowering this version makes SQLiteOpenHelper call onUpgrade or onDowngrade on
		// an existing database file.
		super(context, "logCollector.db", null, 1);
	}
	
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		Log.d(LOG_TAG,"Create database");
		
		if (db != null) {

			Log.d(LOG_TAG,"Create database Log history");
			// IF NOT EXISTS makes this a no-op when the table is already there.
			db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
		}

	}

	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG,"Upgrade database, oldVer:"+oldVersion+"  newVer:"+newVersion);
		if (db == null) {
			return;
		}
		// If any statement throws, endTransaction runs without setTransactionSuccessful and every
		// step here is rolled back.
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
			migrateLogHistory(db);
			db.execSQL("DROP TABLE IF EXISTS log_history");
			db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
	
	
	
	/**
	 * Overriding this replaces the default SQLiteOpenHelper downgrade, which throws, with the same
	 * rebuild that onUpgrade does.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(LOG_TAG,"Downgrade database, oldVer:"+oldVersion+"  newVer:"+newVersion);
		if (db == null) {
			return;
		}
		db.beginTransaction();
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
			migrateLogHistory(db);
			db.execSQL("DROP TABLE IF EXISTS log_history");
			db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
			
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	
	private void migrateLogHistory(SQLiteDatabase db) {
		Log.d(LOG_TAG, "start migrate log history database");
		db.execSQL("CREATE TABLE IF NOT EXISTS log_history(_id INTEGER PRIMARY KEY, Token TEXT, logTime TEXT )");
		
		// All-null arguments select every column of every row.
		Cursor c = db.query("log_history",
				null, null, null, null, null, null);
		
		while(c.moveToNext()) {
			ContentValues contentValues = new ContentValues();
			int id = c.getInt(c.getColumnIndex("_id"));
			String token = c.getString(c.getColumnIndex("Token"));
			String time = c.getString(c.getColumnIndex("logTime"));
			contentValues.put("_id", id);
			contentValues.put("Token", token);
			contentValues.put("logTime", time);
			db.insert("log_history_temp", null, contentValues);
			Log.d(LOG_TAG, "old record:" + contentValues.toString());
		}
		
		// Closed before the drop below, so no open cursor still refers to the table being removed.
		c.close();
		
		db.execSQL("DROP TABLE IF EXISTS log_history");
	}

}
