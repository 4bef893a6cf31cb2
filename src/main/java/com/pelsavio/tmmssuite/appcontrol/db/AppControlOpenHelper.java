/*
 * Creates and upgrades the schema of appcontrol.db for AppControlDatabase: onCreate makes both
 * tables, and onUpgrade only makes sure blocked_app_list exists.
 */
package com.pelsavio.tmmssuite.appcontrol.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppControlOpenHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "appcontrol.db";
	private static final int DATABASE_VERSION = 2;
	
	public AppControlOpenHelper(Context context) {
		
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

  @Override
  public void onCreate(SQLiteDatabase db) {
		
		if (null != db) {
			
			db.execSQL("CREATE TABLE IF NOT EXISTS installed_app_list(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, Version INTEGER, BehaviourCategory TEXT, ContentCategory TEXT )");
			
			db.execSQL("CREATE TABLE IF NOT EXISTS blocked_app_list(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT)");
		}
  }


  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		if (null != db) {
			
			// installed_app_list and its rows are left untouched on upgrade; IF NOT EXISTS makes
			// this a no-op when the blocked table is already present.
			db.execSQL("CREATE TABLE IF NOT EXISTS blocked_app_list(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT)");
		}
	}
}
