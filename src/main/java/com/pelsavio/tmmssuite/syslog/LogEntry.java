/*
 * Immutable record of one system log row: its row id, creation time and message text.
 */
package com.pelsavio.tmmssuite.syslog;

import java.util.Date;

public class LogEntry {
	public final int id;
	public final Date date;
	public final String message;
	
	LogEntry(int id, Date date, String message) {
		this.id = id;
		this.date = date;
		this.message = message;
	}
}
