/*
 * Keeps text rows in a single SQLite table, "fpsa_private" in "private.db", and exposes them
 * through a content provider. Two URI shapes are served: the whole table (match code 1) and one
 * row by numeric id (match code 2). onCreate must run first, because it sets the static authority
 * and contentUri, registers both patterns and creates the database helper. Each operation then
 * follows the same path: match the URI, run the matching table or row statement, and notify
 * observers of the URI. Queries expose only the `_id` and `content` columns, through the
 * projection map.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class PrivateResultProvider extends ContentProvider {
	/**
	 * Shared by all instances and empty until onCreate adds the patterns; before that every URI
	 * matches NO_MATCH, so every operation throws.
	 */
	private static final UriMatcher uriMatcher;
	/**
	 * Maps each public column to itself; once this is set on the query builder, a projection
	 * naming any other column is rejected.
	 */
	private static final HashMap<String, String> projectionMap;
	private DatabaseHelper dbHelper;
	
	/**
	 * Stays null until onCreate runs; insert builds every returned row URI from it.
	 */
	public static Uri contentUri = null;
	public static String authority = "";
	
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        projectionMap = new HashMap<String, String>();          
        projectionMap.put("_id", "_id");
        projectionMap.put("content", "content");     
	}
	
	@Override
	public boolean onCreate() {
		authority = "com.pelsavio.tmmssuite.enterprise.provider.private";
		contentUri = Uri.parse("content://" + authority	+ "/private");
		// Code 1 is the whole table, code 2 is a single row whose last segment must be digits
		// ("#").
		uriMatcher.addURI(authority, "private", 1);
		uriMatcher.addURI(authority, "private/#", 2);
		dbHelper = new DatabaseHelper(getContext());
		return false;
	}

	@Override
	public int delete(Uri uri, String where, String[] selectionArgs) {
		int count;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (uriMatcher.match(uri)) {
		case 1:
			count = db.delete("fpsa_private", where, selectionArgs);
			break;
		case 2:
			String id = uri.getPathSegments().get(1);
			// The id clause is ANDed with the caller's clause, for example "_id = 7 AND (content =
			// ?)"; selectionArgs fill only the caller's placeholders.
			count = db.delete("fpsa_private",
					"_id = " + id
							+ (!TextUtils.isEmpty(where)
							? " AND (" + where + ')'
									: ""), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String type= null;
        switch (uriMatcher.match(uri)) {
        	case 1:
        		type = "vnd.android.cursor.dir/vnd.fpsa.private";
                break;
        	case 2:
        		type = "vnd.android.cursor.item/vnd.fpsa.private";
            break;
        	default:
        		throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Only the table URI accepts inserts; a row URI is rejected before the database is opened.
		if (uriMatcher.match(uri) != 1) {
            throw new IllegalArgumentException("[Insert](01)Unknown URI: " + uri);
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long rowId;
        rowId = db.insert("fpsa_private", null, values);
        // SQLiteDatabase.insert returns -1 on failure; any non-positive id is reported as an
        // IllegalArgumentException.
        if (rowId <= 0) {
            throw new IllegalArgumentException("[Insert](02)Unknown URI: " + uri);
        }
        uri = ContentUris.withAppendedId(contentUri, rowId);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c;
		switch (uriMatcher.match(uri)) {
		case 1 :
			qb.setTables("fpsa_private");
			qb.setProjectionMap(projectionMap);
			break;
		case 2:
			qb.setTables("fpsa_private");
			qb.setProjectionMap(projectionMap);
			// appendWhere is ANDed with the caller's selection, so a row query can only narrow to
			// that id.
			qb.appendWhere("_id = " + uri.getPathSegments().get(1));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		c = qb.query(dbHelper.getReadableDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// Ties the cursor to this URI so that the notifyChange calls made by insert, update and
		// delete reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] selectionArgs) {
		int count;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // An unmatched URI leaves the switch through default and reaches the throw after it.
        switch (uriMatcher.match(uri)) {
            case 1:
                count = db.update("fpsa_private", values, where, selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            case 2:
                String id = uri.getPathSegments().get(1);
                count = db.update("fpsa_private", values,
                        "_id = " + id
                                + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), selectionArgs);
                getContext().getContentResolver().notifyChange(uri, null);
                return count;
            default:
                break;
        }
        throw new IllegalArgumentException("Unknown URI: " + uri);
	}

	/**
	 * Opens version 1 of "private.db"; any version change goes through onUpgrade.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

	    public DatabaseHelper(Context context) {
	        super(context, "private.db", null, 1);
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL("CREATE TABLE fpsa_private ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "content TEXT NOT NULL"
                    + ");");
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
	    	// Upgrading drops the table and every stored row with it, then recreates it empty.
	    	db.execSQL("DROP TABLE IF EXISTS fpsa_private;");
	    	onCreate(db);
	    }
	}
}
