/*
 * Content provider for the url table in wtp_url.db, addressed as "url" for the whole table and
 * "url/#" for one row under WtpLogContract.authority. Insert fills created and modified with the
 * current time when they are missing. Insert, update and delete notify observers of the URI, so
 * cursors from query, which watch their own URI, can reload. Row URIs limit a delete or update to
 * that _id, joined with AND to any extra selection. UrlDbHelper creates the schema and, on
 * upgrade, drops and recreates the table.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class WtpUrlDBProvider extends ContentProvider {
	/**
	 * Match codes returned by uriMatcher: URL for the table, URL_ID for a single row.
	 */
	private static final int URL = 1;
	private static final int URL_ID = 2;

	private static final UriMatcher uriMatcher;
	private UrlDbHelper dbHelper;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(WtpLogContract.authority, "url", URL);
		// '#' matches only digits, so the id segment that delete and update read is numeric.
		uriMatcher.addURI(WtpLogContract.authority, "url/#", URL_ID);
	}

	@Override
	public boolean onCreate() {
		dbHelper = new UrlDbHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (TextUtils.isEmpty(sortOrder)) {
			sortOrder = "modified DESC";
		}

		// The URI is not matched here, so any URI given to query reads the whole url table.
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		// Selection, projection and arguments are passed through; the sort order defaults to
		// newest first by modified.
		Cursor cursor = db.query("url", projection,
				selection, selectionArgs, null, null, sortOrder);

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		String type;

		switch (uriMatcher.match(uri)) {
		case URL:
			type = "vnd.android.cursor.dir/vnd.pelsavio.urls";
			break;
		case URL_ID:
			type = "vnd.android.cursor.item/vnd.pelsavio.url";
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if (uriMatcher.match(uri) != URL) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		ContentValues values;
		if (initialValues != null) {
			// Copied so that adding timestamps does not change the caller's values.
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		// One timestamp serves both columns, so a new row starts with created equal to modified.
		Long now = Long.valueOf(System.currentTimeMillis());

		// Make sure that the fields are all set
		if (values.containsKey("created") == false) {
			values.put("created", now);
		}

		if (values.containsKey("modified") == false) {
			values.put("modified", now);
		}

		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// "type" is the null column hack: with empty values the insert still writes a row, with
		// type set to NULL.
		long rowId = db.insert("url",
				"type", values);
		// insert returns -1 on failure, which falls through to the SQLException below.
		if (rowId > 0) {
			Uri url = ContentUris.withAppendedId(
					WtpLogContract.UrlColumns.contentUri, rowId);
			getContext().getContentResolver().notifyChange(url, null);
			return url;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case URL:
			try {
				count = db.delete("url",
						selection, selectionArgs);
			} catch (Exception e) {
				// Failures are swallowed and reported as 0 deleted rows; observers are still
				// notified.
				e.printStackTrace();
				count = 0;
			}
			break;

		case URL_ID: // if URI contain "#",
			String url_id = uri.getPathSegments().get(1);
			try {
				count = db
						.delete("url",
								"_id"
										+ "="
										+ url_id
										+ (!TextUtils.isEmpty(selection) ? " AND ("
												+ selection + ')'
												: ""), selectionArgs);
			} catch (Exception e) {
				e.printStackTrace();
				count = 0;
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count;
		switch (uriMatcher.match(uri)) {
		case URL:
			// Unlike delete, update catches no exceptions, so a SQL failure reaches the caller.
			count = db.update("url", values,
					selection, selectionArgs);
			break;

		case URL_ID:
			String url_id = uri.getPathSegments().get(1);

			count = db
					.update("url",
							values,
							"_id"
									+ "="
									+ url_id
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')'
											: ""), selectionArgs);
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static class UrlDbHelper extends SQLiteOpenHelper {
		private static final String databaseName = "wtp_url.db";
		/**
		 * Raising this runs onUpgrade, which drops the table with all stored rows before
		 * recreating it.
		 */
		private static final int version = 1;

		UrlDbHelper(Context context) {
			super(context, databaseName, null, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			if (db != null)
				db.execSQL("CREATE TABLE IF NOT EXISTS url (_id INTEGER PRIMARY KEY,name TEXT NOT NULL,type INTEGER,score INTEGER,risk INTEGER,blockedFlag BOOLEAN,blockedType INTEGER,pcException BOOLEAN,wtpException BOOLEAN,created INTEGER,modified INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS url");
			onCreate(db);
		}
	}
}
