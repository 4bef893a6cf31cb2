/*
 * Content provider over the TMWtpLog table opened through WtpLogDbHelper; it answers only the
 * exact contentUri, and any other URI gets 0 or null. Insert, query and delete pass their
 * arguments on to SQLiteDatabase, while update changes nothing and getType returns null.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class WtpDbProvider extends ContentProvider {

	public static final String authority = AppConfig.getWtpDbName();
	/**
	 * WtpLog reads and writes log rows only through this URI.
	 */
	public static final Uri contentUri = Uri
			.parse("content://" + authority + "/TMWtpLog");

	private WtpLogDbHelper dbHelper = null;

	@Override
	public boolean onCreate() {
		dbHelper = new WtpLogDbHelper(getContext());
		return (dbHelper != null);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if (uri.compareTo(contentUri) != 0)
			return 0;

		int iRet = 0;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			// With no selection and no arguments the where clause "1" matches every row, so all
			// logs are deleted and counted.
			if (selection == null && selectionArgs == null)
				selection = "1";
			iRet = db.delete("TMWtpLog", selection, selectionArgs);
		}
		return iRet;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues value) {
		if (uri.compareTo(contentUri) != 0)
			return null;

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db != null) {
			try {
				db.insert("TMWtpLog", null, value);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Always null, so a caller cannot learn the new row id or whether the insert succeeded.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Cursor iRet = null;
		if (uri.compareTo(contentUri) != 0)
			return iRet;

		SQLiteDatabase db = dbHelper.getReadableDatabase();
		if (db != null) {
			iRet = db.query("TMWtpLog", projection, selection,
					selectionArgs, null, null, sortOrder);
		}
		return iRet;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Rows are never changed through this provider; update reports 0.
		return 0;
	}
}
