/*
 * Wraps one process-wide SQLite connection for app-control data, which holds a table of installed
 * apps with their behaviour and content categories and a table of blocked packages. Every public
 * method is synchronized on the single instance, so calls from different threads run one at a
 * time. Query methods return open cursors that the caller must close, while the write methods
 * close their own cursors.
 */
package com.pelsavio.tmmssuite.appcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

public class AppControlDatabase {

	private static final String LOG_TAG = "AppControlDatabase";

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static AppControlDatabase instance = null;

	private SQLiteDatabase database = null;
	private AppControlOpenHelper helper = null;
	
	/**
	 * Opens the writable database eagerly, so the first getInstance call may create or upgrade the
	 * schema through AppControlOpenHelper.
	 */
	private AppControlDatabase(Context context) {
		
		helper = new AppControlOpenHelper(context);
		database = helper.getWritableDatabase();
	}

	/**
	 * Only the context passed on the first call is used; later contexts are ignored once the
	 * instance exists.
	 */
	public static synchronized AppControlDatabase getInstance(Context context) {
		
		if (instance == null) {
			instance = new AppControlDatabase(context);
		}
		
		return instance;
	}
	
	public synchronized Cursor queryAppByPackage(String packageName) {
		
		Cursor c = database.query("installed_app_list",
				null, "PackageName=?",
				new String[] { packageName }, null, null, null);
		
		return c;
	}
	
	public synchronized Cursor queryAppCategories() {
		
		String[] projection = { "PackageName",
				"BehaviourCategory",
				"ContentCategory"};

		// Stays null if the query throws, so callers must check for null before using the returned
		// cursor.
		Cursor c = null;
		
		try
		{
			c = database.query("installed_app_list",
			projection, null, null, null, null, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return c;
		
	}

	public synchronized void saveAppCategory(Context context, PackageInfo packageInfo,
			ArrayList<String> category) {
		
		// category must hold at least two entries, behaviour at index 0 and content at index 1; a
		// shorter list throws before the try block is reached.
		ContentValues values = new ContentValues();
		
		values.put("AppName", packageInfo.applicationInfo.loadLabel(
				context.getPackageManager()).toString());
		values.put("PackageName", packageInfo.packageName);
		values.put("Version", packageInfo.versionCode);
		values.put("BehaviourCategory", category.get(0));
		values.put("ContentCategory", category.get(1));
		
		Cursor c = null;
		
		try {
			
			// installed_app_list has no unique constraint on PackageName, so this lookup chooses
			// update or insert to keep one row per package.
			c = database.query("installed_app_list",
						new String[] {"PackageName" },
						"PackageName=?",
						new String[] {packageInfo.packageName }, null, null, null);
			
			if ((null != c) && c.getCount() >= 1) {
				
				database.update("installed_app_list", values,
						"PackageName=?",
						new String[] { packageInfo.packageName });

			} else {
				
				Log.d(LOG_TAG, packageInfo.packageName+"'s category"+category);
				database.insert("installed_app_list", null, values);
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {

			if (c != null)
				c.close();
		}
	}

	public synchronized Cursor queryBlockedApps() {

		Cursor c = database.query("blocked_app_list",
				new String[] { "_id",
						"PackageName",
						"AppName" }, null, null, null, null,
				null);

		return c;
	}
	
	// Removes blocked entries whose package is no longer installed and returns the remaining count.
	public synchronized int purgeUninstalledBlockedApps(Context context) {

		// cursorCount starts as the number of blocked rows and drops by one for each package the
		// PackageManager no longer knows, so 5 rows with 2 uninstalled returns 3.
		PackageManager pm = context.getPackageManager();
		Cursor cursor = queryBlockedApps();
		String packageName = null;
		int cursorCount = 0;

		try {
			
			if (cursor != null) {
				
				cursorCount = cursor.getCount();
			}

			while (cursor.moveToNext()) {

				packageName = cursor.getString(cursor
						.getColumnIndex("PackageName"));

				try {
					
					// Only a thrown NameNotFoundException marks a package as uninstalled; the
					// returned PackageInfo is not used.
					pm.getPackageInfo(packageName, 0);
				} catch (PackageManager.NameNotFoundException nameException) {
					
					nameException.printStackTrace();
					removeBlockedApp(packageName);
					
					--cursorCount;
				}
			}
		} catch (Exception exception) {
			
			exception.printStackTrace();
		} finally {
			
			if (cursor != null) {
				
				cursor.close();
			}
		}

		return cursorCount;
	}

	public synchronized void removeBlockedApp(String packageName) {

		database.delete("blocked_app_list",
				"PackageName=?",
				new String[] { packageName });
	}

	public synchronized void clearBlockedApps() {
	
		database.delete("blocked_app_list", null, null);
	}

	public synchronized void addBlockedApp(String packageName, String label) {

		ContentValues values = new ContentValues();
		
		values.put("PackageName", packageName);
		values.put("AppName", label);

		// The replace carries no _id, so it acts as a plain insert; this check is what keeps a
		// package from being blocked twice.
		if (!isBlocked(packageName)) {
			
			database.replace("blocked_app_list", null,
					values);
		}
	}

	public synchronized boolean isBlocked(String packageName) {

		Cursor c =
		database.query("blocked_app_list",
				new String[] { "PackageName" },
				"PackageName=?",
				new String[] { packageName }, null, null, null);

		try {
			
			// Any matching row means the package is blocked; an empty cursor falls through to
			// false, as does an exception.
			if (c.moveToFirst()) {
				
				return true;
			}
		} catch (Exception exception) {
			
			exception.printStackTrace();
		} finally {
			
			if (c != null) {
				
				c.close();
			}
		}

		return false;
	}

}
