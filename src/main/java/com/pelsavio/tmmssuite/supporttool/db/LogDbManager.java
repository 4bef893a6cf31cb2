/*
 * Keeps one shared LogDbManager that writes log records into log_history; the first getInstance
 * call fixes the Context used to open the database, and later Contexts are ignored.
 */
package com.pelsavio.tmmssuite.supporttool.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LogDbManager {
	
	private static LogDbManager instance;
	private SQLiteOpenHelper dbHelper;
	
	
	
	public static LogDbManager getInstance(Context context) {
		if (instance == null) {
			instance = new LogDbManager(context);
		}
		return instance;
	}
	

	
	private LogDbManager(Context context) {
		dbHelper = new LogDbProviderHelper(context);
	}
	
	
	
	
	
	/**
	 * insert log record in the log history table
	 */
	public synchronized long insertLog(String token, long logTime) {
		ContentValues cv = new ContentValues();
		cv.put("Token", token);
		cv.put("logTime", logTime);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// replace returns the new row id, or -1 on error; since no _id is given, each call adds a
		// new row.
		long id = db.replace("log_history", null, cv);
		return id;
	}
	
}
