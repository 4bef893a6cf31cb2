/*
 * Static helpers that read, write, count and delete WTP log rows through WtpDbProvider's content
 * URI. Query, count and delete by type each match two type codes, nType and nType plus two, so
 * nType 1 covers rows of Type 1 and Type 3. Query results come newest first by DateCreated.
 */
package com.pelsavio.tmmssuite.wtp.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

public class WtpLog {
	public static boolean insertLog(Context context, int nType, String url,
			String category, String strLevel) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return false;

		ContentValues value = new ContentValues();
		value.put("Type", nType);
		value.put("URL", url);
		value.put("Category", category);
		value.put("Level", strLevel);
		// Milliseconds since the epoch, which is the value the descending sort in queryLog orders
		// by.
		value.put("DateCreated", new Date().getTime());

		contentResolver.insert(WtpDbProvider.contentUri, value);
		// True as soon as a resolver exists; the provider's insert result is not checked.
		return true;
	}

	public static Cursor queryLog(Context context, int nType) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return null;

		String[] strCols = { "_id", "Type",
				"URL", "Category",
				"Level", "DateCreated" };

		String selection = "Type" + "=" + String.valueOf(nType)
						+ " or " + "Type" + "=" + String.valueOf(nType + 2);
		String sort = "DateCreated" + " desc";
		return contentResolver.query(WtpDbProvider.contentUri, strCols,
				selection, null, sort);
	}
	
	public static int deleteLogById(Context context, int nID) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return 0;

		// Row ids come from the _id column that queryLog returns.
		String selection = "_id" + "=" + String.valueOf(nID);
		return contentResolver.delete(WtpDbProvider.contentUri, selection, null);
	}
	
	public static int deleteLogByType(Context context, int nType) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return 0;

		String selection = "Type" + "=" + String.valueOf(nType)
								+ " or " + "Type" + "=" + String.valueOf(nType + 2);
		return contentResolver.delete(WtpDbProvider.contentUri, selection, null);
	}
	
	public static int countLogs(Context context, int nType) {
		ContentResolver contentResolver = context.getContentResolver();
		if (contentResolver == null)
			return 0;
		
		String[] projection = { "count(*)" };
		String selection = "Type" + "=" + String.valueOf(nType) +
				" OR " + "Type" + "=" + String.valueOf(nType + 2);
		Cursor c = contentResolver.query(WtpDbProvider.contentUri, projection,
				selection, null, null);
		if (c != null && c.moveToNext()) 
		{
			// The column is named after its expression, so it is looked up as "count(*)"; with no
			// matching rows the query still returns one row holding 0.
			int nCount = c.getInt(c.getColumnIndex("count(*)"));
			c.close();
			return nCount;
		}
		
		return 0;
	}
}
