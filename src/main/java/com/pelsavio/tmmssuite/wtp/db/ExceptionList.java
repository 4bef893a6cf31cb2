/*
 * Keeps one list of URL patterns in a SQLite table and mirrors every change into the shared
 * PatternSync singleton under the list's listType. A subclass names the database file, may rename
 * the table and rebuild the SQL with resetSql, sets listType, and then calls initialize.
 * initialize first rewrites stored URLs to the normalized form once per database version, then
 * loads all rows into PatternSync. Each add, update or delete opens its own connection, changes
 * the table, updates PatternSync, logs, sends a tracking event and closes the connection; the
 * database field serves only queryAll.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.pelsavio.tmmssuite.tracker.Tracker;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.PatternSync;

import java.util.ArrayList;
import java.util.List;

public abstract class ExceptionList {
	private static final String LOG_TAG = LogTagUtil.getLogTag(ExceptionList.class);
	
	/**
	 * Shared by every list; each call passes listType so the lists stay apart inside it.
	 */
	protected PatternSync patternSync = PatternSync.getInstance();
	/**
	 * Set by each subclass before initialize: 0 WTP_WHITE, 1 PC_WHITE, 2 WTP_BLACK, 3 PC_BLACK, as
	 * the logging switches show; any other value leaves the tracking label null.
	 */
	protected int listType = 0;
	
	/**
	 * Written with setVersion at the end of migrateUrls; the version is stored in the database
	 * file, so lists sharing one file also share this mark.
	 */
	private final int version = 2; // Database version for upgrading.
	
	/**
	 * The SQL field initializers below are built from this default at construction, so a subclass
	 * that changes it must call resetSql before any query.
	 */
	protected String tableName = "exceptionList"; 
	private String createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + 
			" ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )";
	private String selectAllSql = "SELECT * FROM " + tableName;
	private String deleteByIdSql = "DELETE FROM " + tableName + " WHERE _id = ?";
	private String deleteAllSql = "DELETE FROM " + tableName;
	private String countSql = "SELECT COUNT(*) FROM " + tableName;	
	private String selectByUrlSql = "SELECT * FROM " + tableName + " WHERE url = ? COLLATE NOCASE";
	
	private Context context = null; 
	/**
	 * Connection used only by queryAll: migrateUrls lends its own handle here, otherwise queryAll
	 * opens one lazily, and closeDatabase must be called once the cursor has been read.
	 */
	private SQLiteDatabase database = null;
	
	public ExceptionList(Context context) {
		this.context = context;
	}
	
	/**
	 *  Reset all SQL statement to make sure normal operations after tableName changed
	 */
	public void resetSql() {
		createTableSql = "CREATE TABLE IF NOT EXISTS " + tableName + 
				" ( _id INTEGER PRIMARY KEY, url TEXT NOT NULL, name TEXT )";
		selectAllSql = "SELECT * FROM " + tableName;
		deleteByIdSql = "DELETE FROM " + tableName + " WHERE _id = ?";
		deleteAllSql = "DELETE FROM " + tableName;
		countSql = "SELECT COUNT(*) FROM " + tableName;	
		selectByUrlSql = "SELECT * FROM " + tableName + " WHERE url = ?";
	}
	
	protected void initialize() {
		// Order matters: URLs are normalized before syncPatterns copies them into PatternSync, so
		// the in-memory patterns match the stored ones.
		upgradeDatabase();
		syncPatterns();
	}
	
	protected void upgradeDatabase() {
		SQLiteDatabase db;
		try { // create a database if not exists.
			db = context.openOrCreateDatabase(getDbName(), Context.MODE_PRIVATE, null);
		} catch (SQLiteException e) { // in case of failing, try to delete existed database file first.
			// If the file cannot be opened it is deleted, losing its entries, and opened once
			// more; if the delete fails too, db stays null and migration is skipped.
			if (context.deleteDatabase(getDbName())) {
				db = context.openOrCreateDatabase(getDbName(), Context.MODE_PRIVATE, null);
			} else {
				db = null;
			}
		}
		// Runs only when the stored version differs from this one, as for a new file; the
		// transaction rolls back both the URL rewrites and the new version if migrateUrls throws.
		if (db != null && db.getVersion() != version) { // do url upgrading for backward compatibility after version of table is changed
			db.beginTransaction();
			try {
				migrateUrls(db);
				
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
		if (db != null) {
			db.close();
		}
	}
	
	private void migrateUrls(SQLiteDatabase db) {
		// queryAll reads through this field, so pointing it at db makes the scan use the same
		// connection and transaction as the updates below.
		this.database = db;
		
		Cursor cursor = queryAll();
		String url;
		long id;
		ContentValues values = new ContentValues();
		// A null cursor (no context or a failed query) skips the loop, and the version is still
		// set.
		while (cursor != null && cursor.moveToNext()) {
			
			url = cursor.getString(cursor.getColumnIndex("url"));
			id = cursor.getInt(cursor.getColumnIndex("_id"));
			url = normalizeUrl(url);
			// values is reused; it only ever holds the url key, so each update changes only that
			// column of the row with this _id.
			values.put("url", url);
			db.update(tableName, values, "_id=?", new String[] {String.valueOf(id)});
		}
		try {
			if(cursor != null){
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Cleared without closing, because upgradeDatabase owns db and closes it.
		this.database = null;
		db.setVersion(version); // specify to migrate complete
	}
	
	protected void syncPatterns() {
		Cursor cursor = queryAll();
		
		List<String> patternList = new ArrayList<String>();
		List<Integer> patternIdList = new ArrayList<Integer>();
		
		while (cursor != null && cursor.moveToNext()) {
			patternList.add(cursor.getString(cursor.getColumnIndex("url")));
			patternIdList.add(cursor.getInt(cursor.getColumnIndex("_id")));
		}
		try {
			if(cursor != null){
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Closes the connection queryAll opened lazily, before PatternSync is touched.
		closeDatabase();
		
		// Replaces the whole pattern set for this listType; the url and id lists are
		// index-aligned, and an empty table gives two empty lists.
		patternSync.replacePatterns(listType, patternList, patternIdList);
	}
	
	/**
	 *  Normalize url as Web URL:
	 *  a url without '?' that ends with '/' gets a trailing '*'
	 *  
	 *  @param url raw url string
	 */
	private String normalizeUrl(String url) {
		// if not exist "?"
		// then follow Web URL definition: 
		//      end with '*' refer to '/*'
		if (!url.contains("?")) {
			if (url.endsWith("/")) {
				url = url + "*";
			}
		}
		return url;
	}
	
	public boolean addUrl(String url, String name) {
		if (url == null || url.length() == 0) {
			return false;
		}
		if (context == null) {
			return false;
		}
		if(name == null) {
			name = "";
		}
		url = normalizeUrl(url);
		// -1 marks a new entry, so any existing row with this normalized URL counts as a
		// duplicate; isDuplicate opens and closes its own connection first.
		if (this.isDuplicate(-1, url)) {
			return false;
		}

		boolean ret = false;
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		String tracklabel = null;
		try {
			// The table is created on demand, since the database file may exist without it.
			db.execSQL(createTableSql);
			
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("name", name);
			// The new row id becomes the pattern id in PatternSync, which later update and delete
			// calls use to find the pattern.
			long id = db.insert(tableName, null, values);
			
			patternSync.addPattern(listType, url, id);
			
			switch (listType)
			{
			case 0:
				Log.d(LOG_TAG, "WTP_WHITE add");
				tracklabel = "ApprovedListActivity_WTP_WHITE";
				break;
			case 1:
				Log.d(LOG_TAG, "PC_WHITE add");
				tracklabel = "ApprovedListActivity_PC_WHITE";
				break;
			case 2:
				Log.d(LOG_TAG, "WTP_BLACK add");
				tracklabel = "ApprovedListActivity_WTP_BLACK";
				break;
			case 3:
				Log.d(LOG_TAG, "PC_BLACK add");
				tracklabel = "ApprovedListActivity_PC_BLACK";
				break;
			}
			// Sent even when listType is outside 0 to 3, in which case the label is null.
			Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE,tracklabel, "Added", 1);
			ret = true;
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return ret;
	}
	
	public String buildUpdateSql(String tableName, String name, String url, int id) {
		// sqlEscapeString quotes each value and doubles any single quote inside it, so a name such
		// as O'Neil stays one literal; id is put in quotes, e.g. WHERE _id= '5';
		String updateSql = "UPDATE " + tableName + " SET name= " + DatabaseUtils.sqlEscapeString(String.valueOf(name))
                + ", url= " + DatabaseUtils.sqlEscapeString(String.valueOf(url)) + " WHERE _id= '" + id
                + "';";
		return updateSql;
		
	}
	
	/**
	 * As in addUrl, the url is normalized here before the duplicate check and the stored
	 * value.
	 */
	public boolean updateUrl(int id, String url, String name) {
		if (url == null || url.length() == 0) {
			return false;
		}
		if(name == null) {
			name = "";
		}
		if (context == null) {
			return false;
		}
		url = normalizeUrl(url);
		// Passing the row's own id lets an entry keep its URL: only a match on another row blocks
		// the update.
		if (this.isDuplicate(id, url)) {
			return false;
		}
		
		String updateSql = null;
		
		boolean ret = false;
		
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		updateSql = buildUpdateSql(tableName, name, url, id);
		String tracklabel = null;
		try {
			db.execSQL(updateSql);
			
			// PatternSync is changed only after the SQL succeeds; a thrown SQLException skips it
			// and the method returns false.
			patternSync.updatePattern(listType, id, url);
			
			switch (listType)
			{
			case 0:
				Log.d(LOG_TAG, "WTP_WHITE Modified");
				tracklabel = "ApprovedListActivity_WTP_WHITE";
				break;
			case 1:
				Log.d(LOG_TAG, "PC_WHITE Modified");
				tracklabel = "ApprovedListActivity_PC_WHITE";
				break;
			case 2:
				Log.d(LOG_TAG, "WTP_BLACK Modified");
				tracklabel = "ApprovedListActivity_WTP_BLACK";
				break;
			case 3:
				Log.d(LOG_TAG, "PC_BLACK Modified");
				tracklabel = "ApprovedListActivity_PC_BLACK";
				break;
			}
			Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, tracklabel, "Modified", 1);
			ret = true;
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return ret;
	}
	
	public Cursor queryAll() {
		if(context == null){
			return null;
		}
		// Reuses the handle set by migrateUrls; otherwise it opens one that stays open until
		// closeDatabase.
		if (database == null) {
			database = context.openOrCreateDatabase(
					getDbName(), Context.MODE_PRIVATE, null);
		}
		Cursor result = null;
		try {
			// Creating the table first lets a new file return an empty cursor instead of failing.
			database.execSQL(createTableSql);
			result = database.rawQuery(selectAllSql,
					new String[] {});
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when rawQuery : " + e.getMessage());
			e.printStackTrace();
		}
		// Null when the query throws; callers loop only while the cursor is non-null.
		return result;
	}
	
	public void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}
	
	public boolean deleteUrl(int id) {
		if (context == null) {
			return false;
		}
		boolean ret = false;
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		String tracklabel = null;
		try {
			db.execSQL(createTableSql);
			
			// Deleting an id that does not exist still returns true and still asks PatternSync to
			// remove it.
			db.execSQL(deleteByIdSql, new Object[] { id });
			
			patternSync.removePattern(listType, id);
			switch (listType)
			{
			case 0:
				Log.d(LOG_TAG, "WTP_WHITE Deleted");
				tracklabel = "ApprovedListActivity_WTP_WHITE";
				break;
			case 1:
				Log.d(LOG_TAG, "PC_WHITE Deleted");
				tracklabel = "ApprovedListActivity_PC_WHITE";
				break;
			case 2:
				Log.d(LOG_TAG, "WTP_BLACK Deleted");
				tracklabel = "ApprovedListActivity_WTP_BLACK";
				break;
			case 3:
				Log.d(LOG_TAG, "PC_BLACK Deleted");
				tracklabel = "ApprovedListActivity_PC_BLACK";
				break;
			}
			Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, tracklabel, "Deleted", 1);
			ret = true;
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return ret;
	}
	
	public boolean deleteAll() {
		if (context == null) {
			return false;
		}
		boolean ret = false;
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		String tracklabel = null;
		try {
			db.execSQL(createTableSql);
			
			db.execSQL(deleteAllSql, new Object[] {});
			
			patternSync.clearPatterns(listType);
			switch (listType)
			{
			case 0:
				Log.d(LOG_TAG, "WTP_WHITE Deleted all");
				tracklabel = "ApprovedListActivity_WTP_WHITE";
				break;
			case 1:
				Log.d(LOG_TAG, "PC_WHITE Deleted all");
				tracklabel = "ApprovedListActivity_PC_WHITE";
				break;
			case 2:
				Log.d(LOG_TAG, "WTP_BLACK Deleted all");
				tracklabel = "ApprovedListActivity_WTP_BLACK";
				break;
			case 3:
				Log.d(LOG_TAG, "PC_BLACK Deleted all");
				tracklabel = "ApprovedListActivity_PC_BLACK";			}
			Tracker.trackEvent2(null, Tracker.TYPE_CUSTOMIZE, tracklabel, "Deleted", 1);
			ret = true;
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		return ret;
	}
	
	public int count() {
		if (context == null) {
			return 0;
		}
		int result = 0;
		Cursor c = null;
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		try {
			db.execSQL(createTableSql);
			c = db.rawQuery(countSql, new String[] {});
			if (c != null && c.moveToFirst()) {
				// COUNT(*) always returns one row, so column 0 of the first row is the total, 0
				// for an empty table.
				result = c.getInt(0);
				c.deactivate();
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
            if (c != null) {
                // The cursor is closed here whether or not the count was read.
                c.deactivate();
                c.close();
                c = null;
            }
			if (db != null) {
				db.close();
				db = null;
			}
		}
		return result;
	}
	
	public boolean isDuplicate(int id, String url) {
		if (url == null) {
			return false;
		}
		if (context == null) {
			return false;
		}
		boolean ret = false;
		Cursor c = null;
		SQLiteDatabase db = context.openOrCreateDatabase(
				getDbName(), Context.MODE_PRIVATE, null);
		try {
			db.execSQL(createTableSql);
			// The default statement compares without regard to case; the one rebuilt by resetSql
			// compares exactly, so for a renamed table "A.com/" and "a.com/" do not match.
			c = db.rawQuery(selectByUrlSql, new String[] { url });
			if (c != null && c.moveToFirst()) {
				// if not within a entry update check, there would be a duplicate url;
				// otherwise when only update its own url, there would not be duplicates.
				if (id == -1) {
					ret = true;
				} else {
					// cursor may contain 3 cases: 
					// 1. it contains the same url which be updated;
					// 2. it contains the same url which is not the updated one;
					// 3. it does not contain any same url. 
					c.moveToFirst();
					ret = false;
					while (!c.isAfterLast()) {
						// Column 0 is _id because the table declares it first; updating id 5 to a
						// URL held by rows 5 and 8 finds row 8 and reports a duplicate, while row
						// 5 alone gives false.
						if (!c.getString(0).equals(String.valueOf(id))) {
							ret = true;
						}
						c.moveToNext();
					}
				}
				c.deactivate();
			}
		} catch (SQLException e) {
			Log.e(LOG_TAG,
					"exception caught when db.execSQL : " + e.getMessage());
			e.printStackTrace();
		} finally {
            if (c != null) {
                c.deactivate();
                c.close();
                c = null;
            }
			if (db != null) {
				db.close();
				db = null;
			}
		}
		return ret;
	}
	
	/**
	 * File name for the SQLite database; subclasses may return the same name and keep separate
	 * tables in it.
	 */
	abstract public String getDbName();
	
}
