/*
 * Contract for the system log store, plus the database name and SQL its implementations share;
 * queries return the newest entries first.
 */
package com.pelsavio.tmmssuite.syslog;

import android.database.Cursor;

public interface SystemLogStore {
	public boolean insertLog(String log);
	public Cursor queryLogs();
	public boolean isEmpty(Cursor cursor);
	public LogEntry toLogEntry(Cursor cursor);
	public void closeCursor(Cursor cursor);
	public boolean clearLogs();
	
	public static final String DB_NAME = "systemlog.db";

	/**
	 * _id is assigned by SQLite on insert, while DateCreated is filled in by the insert statement
	 * itself.
	 */
	public static final String SQL_SYSTEM_LOG_TABLE_CREATE =
	    "CREATE TABLE IF NOT EXISTS systemlog ( _id INTEGER PRIMARY KEY, "
	    + "DateCreated DATE DEFAULT CURRENT_TIMESTAMP, "
	    + "log TEXT NOT NULL)";
    public static final String SQL_SYSTEM_LOG_INSERT =
    	"INSERT INTO systemlog(DateCreated, log) VALUES (?, ?)";
    public static final String SQL_SYSTEM_LOG_SELECT_ALL =
    	"SELECT * FROM systemlog ORDER BY DateCreated DESC";
}
