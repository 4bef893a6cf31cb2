/*
 * Stores apps and web clips pushed to the device in five tables of apppush.db: webclip, native,
 * external, store and knox. Each save method builds a ContentValues row and writes it with
 * replace, so a row with the same primary key (URL for webclip, PackageName for the others) is
 * overwritten rather than duplicated. Store and knox rows carry a numeric state taken from enum
 * ordinals, which the mark methods advance by package name. The getters copy rows into PushEntry
 * objects and close their cursors, and findEntryByPackage searches such a list. All instance
 * methods lock the single instance.
 */
package com.pelsavio.tmmssuite.appcontrol.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppPushDatabase {
	
	/**
	 * Ordinals are what get stored: NOTINSTALLED is 0 and INSTALLED is 1, so reordering the
	 * constants changes the meaning of existing rows.
	 */
	public static enum InstallState{NOTINSTALLED,INSTALLED}
	/**
	 * Stored by ordinal in knox.status as NONE 0, DOWNLOADED_BUT_NOTINSTALLED 1 and INSTALLED 2;
	 * saveKnoxApp, markKnoxDownloaded and markKnoxInstalled move a row through these states in
	 * that order.
	 */
	public static enum KnoxStatus{NONE,DOWNLOADED_BUT_NOTINSTALLED,INSTALLED}
	private static final String TAG = LogTagUtil.getLogTag(AppPushDatabase.class);
	private static AppPushDatabase instance = null;

	private PushDatabaseHelper helper;
	
	public static AppPushDatabase getInstance(Context context){
		// The lock is the interned string literal rather than the class, so creation is serialized
		// with any other code that locks the same literal.
		synchronized("_id"){
			if(instance == null){
				instance = new AppPushDatabase(context);
			}
		}
		return instance;
	}
	
	/**
	 * Closes the helper's connection; later calls open it again through getWritableDatabase or
	 * getReadableDatabase.
	 */
	public synchronized void close(){
		helper.close();
	}
	
	public synchronized long saveWebClip(String key,String name, String url, String iconUrl){
		ContentValues cv = new ContentValues();
		cv.put("Key", key);
		cv.put("Name", name);
		cv.put("URL", url);
		cv.put("ICON", iconUrl);
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns the new row id, or -1 if the insert fails; a clip with an existing URL replaces
		// the old row.
		return db.replace("webclip", null, cv);
	}
	
	public synchronized boolean nativeExists(String packageName,String version, String file){
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean returnValue;
		// Matches on all three columns, so the same package with a different version or file
		// counts as absent.
		Cursor cursor = db.query("native", new String[] { "Key" }, "PackageName=? and Version=? and File=?", new String[]{packageName,version,file}, null, null, null);
		if(cursor.getCount()!=0){
			returnValue = true;
		}else{
			returnValue = false;
		}
		cursor.close();
		return returnValue;
	}
	
	public synchronized long saveNativeApp(String key, String file, String packageName, String version){
		// The update path returns the number of rows changed, while the replace path returns a row
		// id, so the meaning of the result depends on which branch ran.
		if (nativeExists(packageName,version,file)) {
			ContentValues cv = new ContentValues();
			cv.put("Key", key);
			cv.put("File", file);
			cv.put("PackageName", packageName);
			cv.put("Version", version);
			SQLiteDatabase db = helper.getWritableDatabase();
			return db.update("native", cv, "PackageName = ?",
					new String[] { packageName });
		}else {
			ContentValues cv = new ContentValues();
			cv.put("Key", key);
			cv.put("File", file);
			cv.put("PackageName", packageName);
			cv.put("Version", version);
			SQLiteDatabase db = helper.getWritableDatabase();
			// PackageName is the primary key, so a new version or file deletes the old row and
			// inserts a fresh one; any Locate set by updateNativeLocate is cleared because it is
			// not in cv.
			return db.replace("native", null, cv);
		}
	}
	
	public synchronized long saveExternalApp(String key,String url, String packageName, String name, String version, String icon){
		ContentValues cv = new ContentValues();
		cv.put("Key", key);
		cv.put("URL", url);
		cv.put("PackageName", packageName);
		cv.put("Name", name);
		cv.put("Version", version);
		cv.put("ICON", icon);
		// Milliseconds since the epoch, held in a TEXT column and read back as a string by
		// getExternalApps.
		cv.put("modifiedTime",System.currentTimeMillis());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.replace("external", null, cv);
	}
	
	public synchronized long saveStoreApp(String fileUrl, String packageName, File locate){
		ContentValues cv = new ContentValues();
		cv.put("File", fileUrl);
		cv.put("PackageName", packageName);
		cv.put("Locate", locate.toString());
		// New store rows start as not installed (0), so getStoreApps lists them until
		// markStoreInstalled sets them to 1.
		cv.put("installed", InstallState.NOTINSTALLED.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.replace("store", null, cv);
	}
	
	public synchronized long updateNativeLocate(String packageName, File locate){
		ContentValues cv = new ContentValues();
		cv.put("Locate", locate.toString());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Returns the number of rows changed, which is 0 when no native row has this package name.
		return db.update("native", cv, "PackageName = ?", new String[]{packageName});
	}
	
	public synchronized long markStoreInstalled(String packageName){
		ContentValues cv = new ContentValues();
		cv.put("installed", InstallState.INSTALLED.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update("store", cv, "PackageName = ?", new String[]{packageName});
	}
	
	/**
	 * Only webclip and external are emptied; native, store and knox rows are kept.
	 */
	public synchronized void clearWebClipAndExternal(){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from webclip");
		db.execSQL("delete from external");
	}
	
	public synchronized List<PushEntry> getWebClips(){
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("webclip", new String[] { "Key","Name","URL","ICON" }, null, null, null, null, null);
		List<PushEntry> webClips = new ArrayList<PushEntry>();
		
		if (null != c) {
			while (c.moveToNext()) {
				PushEntry entry = new PushEntry();
				// Column indexes follow the projection order: Key, Name, URL, ICON.
				entry.key=c.getString(0);
				entry.name=c.getString(1);
				entry.url=c.getString(2);
				entry.icon=c.getString(3);
				
				webClips.add(entry);
			}
			
			c.close();
		}
		
		return webClips;
	}
	
	public synchronized List<PushEntry> getNativeApps(){
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("native", new String[] { "Key","File","PackageName","Version","Locate" }, null, null, null, null, null);
		List<PushEntry> natives = new ArrayList<PushEntry>();
		
		if (null != c) {
			while (c.moveToNext()) {
				PushEntry entry = new PushEntry();
				entry.key=c.getString(0);
				entry.file=c.getString(1);
				entry.packageName=c.getString(2);
				entry.version=c.getString(3);
				entry.locate=c.getString(4);
				
				natives.add(entry);
			}
			
			c.close();
		}
		
		return natives;
	}
	
	public synchronized List<PushEntry> getExternalApps(){
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("external", new String[] { "Key","URL","PackageName","Name","Version","ICON","modifiedTime" }, null, null, null, null, null);
		List<PushEntry> externals = new ArrayList<PushEntry>();
		
		if (null != c) {
			while (c.moveToNext()) {
				PushEntry entry = new PushEntry();
				entry.key=c.getString(0);
				entry.url=c.getString(1);
				entry.packageName=c.getString(2);
				entry.name=c.getString(3);
				entry.version=c.getString(4);
				entry.icon=c.getString(5);
				entry.modifiedTime=c.getString(6);
				
				externals.add(entry);
			}
			
			c.close();
		}
		
		return externals;
	}
	
	public synchronized List<PushEntry> getStoreApps(){
		SQLiteDatabase db = helper.getWritableDatabase();
		// installed is a TEXT column, so the integer ordinal is stored as text and compares equal
		// to String.valueOf(0), which is "0"; rows already marked installed are left out.
		Cursor c = db.query("store", new String[] { "File","PackageName","Locate" },"installed= ?", new String[]{String.valueOf(InstallState.NOTINSTALLED.ordinal())}, null, null, null);
		List<PushEntry> apps = new ArrayList<PushEntry>();
		if (null != c) {
			while (c.moveToNext()) {
				PushEntry entry = new PushEntry();
				entry.file = c.getString(0);
				entry.packageName = c.getString(1);
				entry.locate = c.getString(2);
				apps.add(entry);
			}
			c.close();
		}
		return apps;
	}
	
	public synchronized long saveKnoxApp(String file ,String packageName, String version){
		ContentValues cv = new ContentValues();
		cv.put("File", file);
		cv.put("PackageName", packageName);
		cv.put("Version", version);
		// A new or replaced knox row starts with an empty Locate and status NONE until
		// markKnoxDownloaded fills both.
		cv.put("Locate", "");
		cv.put("status", KnoxStatus.NONE.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.replace("knox", null, cv);
	}
	
	public synchronized long markKnoxDownloaded(String packageName, String locate){
		ContentValues cv = new ContentValues();
		cv.put("Locate", locate);
		cv.put("status",KnoxStatus.DOWNLOADED_BUT_NOTINSTALLED.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		// Has no effect and returns 0 if saveKnoxApp was not called first for this package.
		return db.update("knox", cv, "PackageName = ?", new String[]{packageName});
	}
	
	public synchronized long markKnoxInstalled(String packageName){
		ContentValues cv = new ContentValues();
		cv.put("status", KnoxStatus.INSTALLED.ordinal());
		SQLiteDatabase db = helper.getWritableDatabase();
		return db.update("knox", cv, "PackageName = ?", new String[]{packageName});
	}
	
	public synchronized void clearKnoxApps(){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("delete from knox");
	}
	
	public synchronized void deleteKnoxApp(String packageName){
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete("knox", "PackageName = ?", new String[]{packageName});
	}
	
	public synchronized List<PushEntry> getKnoxApps(){
		SQLiteDatabase db = helper.getWritableDatabase();
		Cursor c = db.query("knox", new String[] { "File","PackageName","Version","Locate","status" },null, null, null, null, null);
		List<PushEntry> apps = new ArrayList<PushEntry>();
		if (null != c) {
			while (c.moveToNext()) {
				PushEntry entry = new PushEntry();
				entry.file = c.getString(0);
				entry.packageName = c.getString(1);
				entry.version = c.getString(2);
				entry.locate = c.getString(3);
				// status sits in a TEXT column, and getInt has SQLite convert the stored text back
				// to the ordinal.
				entry.status = c.getInt(4);
				apps.add(entry);
			}
			c.close();
		}
		return apps;
	}
	
	/**
	 * Linear scan that returns the first entry whose packageName equals the argument, or null when
	 * the list is null or has no match.
	 */
	public static PushEntry findEntryByPackage(List<PushEntry> entries, String packageName){
		if(null == entries) return null;
		for(PushEntry entry : entries){
			if(entry.packageName.equals(packageName)){
				return entry;
			}
		}
		return null;
	}
	
	/**
	 * Only builds the helper; the database file is opened or created on the first read or write.
	 */
	private AppPushDatabase(Context context){
		if(helper == null){
			helper = new PushDatabaseHelper(context);
		}
	}
	
	/**
	 * Plain holder shared by all getters; each getter fills only the fields its table has, leaving
	 * the rest null and status 0.
	 */
	public static final class PushEntry{
		public String key;
		public String name;
		public String url;
		public String file;
		public String packageName;
		public String version;
		public String icon;
		public String modifiedTime;
		public String locate;
		public int status;
	}
	
	private class PushDatabaseHelper extends SQLiteOpenHelper{

		public PushDatabaseHelper(Context context) {
			// Version 3; raising it triggers onUpgrade, which discards every pushed entry.
			super(context, "apppush.db", null, 3);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			createTables(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops all five tables and recreates them empty, so no pushed data
			// survives an upgrade.
			if (newVersion == oldVersion) return;
			Log.w(TAG, "Database upgrade from old: " + oldVersion + " to: " + newVersion);
			dropTables(db);
			createTables(db);
		}
		
		private void createTables(SQLiteDatabase db){
			// No IF NOT EXISTS here, so this must only run on an empty database or right after
			// dropTables; _id is never written by the methods above.
			db.execSQL("CREATE TABLE webclip(_id TEXT, Key TEXT, Name TEXT, URL TEXT, ICON TEXT, PRIMARY KEY(URL))");
			db.execSQL("CREATE TABLE native(_id TEXT, Key TEXT, File TEXT, PackageName TEXT, Version TEXT, Locate TEXT, PRIMARY KEY(PackageName))");
			db.execSQL("CREATE TABLE external(_id TEXT, Key TEXT, URL TEXT, Name TEXT, PackageName TEXT, Version TEXT, ICON TEXT, modifiedTime TEXT, PRIMARY KEY(PackageName))");
			db.execSQL("CREATE TABLE store(_id TEXT, File TEXT, PackageName TEXT, Locate TEXT, installed TEXT, PRIMARY KEY(PackageName))");
			db.execSQL("CREATE TABLE knox(_id TEXT, File TEXT, PackageName TEXT, Version TEXT, Locate TEXT, status TEXT, PRIMARY KEY(PackageName))");
		}
		
		private void dropTables(SQLiteDatabase db){
			db.execSQL("DROP TABLE IF EXISTS webclip");
			db.execSQL("DROP TABLE IF EXISTS native");
			db.execSQL("DROP TABLE IF EXISTS external");
			db.execSQL("DROP TABLE IF EXISTS store");
			db.execSQL("DROP TABLE IF EXISTS knox");
		}
	}
}
