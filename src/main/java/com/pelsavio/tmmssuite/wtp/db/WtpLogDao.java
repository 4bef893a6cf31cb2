package com.pelsavio.tmmssuite.wtp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;

/**
 * static methods for the WTP url provider
 */
public class WtpLogDao {

	/**
	 * @param context: required
	 * @param url : url to block
	 * @param urlRes: result of the url check
	 * @return uri of the inserted row, or null without a context
	 */
	public static Uri insertLog(Context context, String url, UrlResult urlRes) {
		 // The values are built before the context check, so a null urlRes throws even when
		 // context is null.
		 Uri uri = null;
		 ContentValues contentValues = new ContentValues();
		 // Both created and modified get the same wall-clock millisecond value.
		 Long dateCreated = System.currentTimeMillis();
		 
		 contentValues.put("name", url);
		 contentValues.put("type", urlRes.type);
		 contentValues.put("score", urlRes.score);
		 contentValues.put("risk", urlRes.risk);
		 contentValues.put("blockedFlag", urlRes.blocked);
		 contentValues.put("blockedType", urlRes.blockedType);
		 contentValues.put("pcException", urlRes.pcException);
		 contentValues.put("wtpException", urlRes.wtpException);
		 contentValues.put("created", dateCreated);
		 contentValues.put("modified", dateCreated);
		 
		 if (context != null) {
			 uri = context.getContentResolver().insert(WtpLogContract.UrlColumns.contentUri, contentValues);
		 }
		 
		 return uri;
	}
	
	/**
	 * @param context required
	 * @param name name of the rows to delete
	 */
	public static int deleteLog(Context context, String name) {
		int nRet = 0;
		// A null name leaves the where clause null, so every row of the url table is deleted.
		String where = null;
		if (name != null) {
			where = "name=?";
		}
		// Left null when name is null, since the selection then holds no placeholder.
		String[] whereVals = name != null ? new String[] {name} : null;
		
		if (context != null) {
			nRet = context.getContentResolver().delete(WtpLogContract.UrlColumns.contentUri, where, whereVals);
		}
		
		return nRet;
	}
	
	/**
	 * like the interface in resolver
	 * @param context
	 * @param uri
	 * @param projection
	 * @param selection
	 * @param selectionArgs
	 * @param sortOrder
	 * @return cursor of the query, or null without a context
	 */
	public static Cursor queryLog(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		// The caller owns the returned cursor and has to close it.
		Cursor cursor = null;
		if (context != null) {
			cursor = context.getContentResolver().query(uri, projection, selection,
					selectionArgs, sortOrder);
		}
		return cursor;
	}
}
