/*
 * Keeps the scan-history SQLite database, "entscanlog.db" at schema version 11, with one table for
 * vulnerability scan results and one for repackaged-app scan results. On a fresh install onCreate
 * makes both tables. On a version change onUpgrade first makes sure both exist, then rebuilds each
 * one: it copies the rows into a temporary table with the current columns, drops the old table and
 * renames the copy. The whole upgrade runs in one transaction, so a failure part way leaves the
 * old tables as they were.
 */
package com.pelsavio.tmmssuite.scanner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ScanDbProviderHelper extends SQLiteOpenHelper {

    private static final String LOG_TAG = LogTagUtil.getTag(ScanDbProviderHelper.class);

    /**
     * A null cursor factory uses the default cursor. A database stored at a version below 11 gets
     * onUpgrade when it is opened.
     */
    public ScanDbProviderHelper(Context context) {
		super(
				context,
				"entscanlog.db",
				null,
				11);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(LOG_TAG, "Create database");
        if (db == null) {
            return;
        }
        Log.d(LOG_TAG, "Create database privacy");
        // These column lists must match the ones in onUpgrade and in the migrate methods, because
        // the migrations copy rows column by column under these names.
        db.execSQL("CREATE TABLE IF NOT EXISTS vulnerability_scan_history(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsLeak TEXT, MarsVulnerabilityRiskLevel INTEGER, Type TEXT, ScanType TEXT )");
        db.execSQL("CREATE TABLE IF NOT EXISTS repack_scan_history(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsOriginalAppSha1 TEXT, MarsOriginalAppLabel TEXT, MarsOriginalAppUrl TEXT, MarsOriginalAppWebsite TEXT, MarsOriginalAppPkgname TEXT, Type TEXT, ScanType TEXT )");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        Log.d(LOG_TAG, "Upgrade database, oldVer:" + oldVer + "  newVer:" + newVer);
        if (db == null) {
            return;
        }

        // If any statement below throws, setTransactionSuccessful is skipped and endTransaction
        // rolls back every table change, including the drops.
        db.beginTransaction();
        try {
            // Creating the tables first lets the migrations' queries find a table even when the
            // stored database never had one. On an existing table these statements do nothing.
            db.execSQL("CREATE TABLE IF NOT EXISTS vulnerability_scan_history(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsLeak TEXT, MarsVulnerabilityRiskLevel INTEGER, Type TEXT, ScanType TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS repack_scan_history(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsOriginalAppSha1 TEXT, MarsOriginalAppLabel TEXT, MarsOriginalAppUrl TEXT, MarsOriginalAppWebsite TEXT, MarsOriginalAppPkgname TEXT, Type TEXT, ScanType TEXT )");
            migrateVulnerabilityScanHistory(db);
            migrateRepackScanHistory(db);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private void migrateRepackScanHistory(SQLiteDatabase db) {
        Log.d(LOG_TAG, "start migrate repack scan history database");
        String TABLE_NAME = "repack_scan_history";
        String TABLE_NAME_TEMP = "repack_scan_history_temp";
        // Rows are copied, not altered in place: the temp table is built with the full column
        // list, filled, and then takes the old table's name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TEMP + "(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsOriginalAppSha1 TEXT, MarsOriginalAppLabel TEXT, MarsOriginalAppUrl TEXT, MarsOriginalAppWebsite TEXT, MarsOriginalAppPkgname TEXT, Type TEXT, ScanType TEXT )");
        Cursor c = db.query(TABLE_NAME,null, null, null, null, null ,null);
        while(c.moveToNext()) {
            ContentValues cv = new ContentValues();
            // Copying _id keeps each row's key unchanged after the rebuild. Each value is looked
            // up by column name, so the copy relies on the old table already having every column
            // read here.
            cv.put("_id", c.getInt(c.getColumnIndex("_id")));
            cv.put("PackageName",c.getString(c.getColumnIndex("PackageName")));
            cv.put("AppName",c.getString(c.getColumnIndex("AppName")));
            cv.put("fileLocate",c.getString(c.getColumnIndex("fileLocate")));
            cv.put("scanTime",c.getString(c.getColumnIndex("scanTime")));
            cv.put("Type",c.getString(c.getColumnIndex("Type")));
            cv.put("ScanType",c.getString(c.getColumnIndex("ScanType")));
            cv.put("MarsOriginalAppSha1",c.getString(c.getColumnIndex("MarsOriginalAppSha1")));
            cv.put("MarsOriginalAppLabel",c.getString(c.getColumnIndex("MarsOriginalAppLabel")));
            cv.put("MarsOriginalAppUrl",c.getString(c.getColumnIndex("MarsOriginalAppUrl")));
            cv.put("MarsOriginalAppWebsite",c.getString(c.getColumnIndex("MarsOriginalAppWebsite")));
            cv.put("MarsOriginalAppPkgname",c.getString(c.getColumnIndex("MarsOriginalAppPkgname")));
            db.insert(TABLE_NAME_TEMP, null, cv);
            Log.d(LOG_TAG, "old record:" + cv.toString());
        }
        c.close();
        // This runs only after the cursor is closed and every row is in the temp table. The rename
        // then gives the copy the original name.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("ALTER TABLE " + TABLE_NAME_TEMP + " RENAME TO " + TABLE_NAME);
    }

    private void migrateVulnerabilityScanHistory(SQLiteDatabase db) {
        Log.d(LOG_TAG, "start migrate vulnerability scan history database");
        String TABLE_NAME = "vulnerability_scan_history";
        String TABLE_NAME_OLD = "vulnerability_scan_history";
        String TABLE_NAME_TEMP = "vulnerability_scan_history_temp";
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME_TEMP + "(_id INTEGER PRIMARY KEY, PackageName TEXT, AppName TEXT, fileLocate TEXT, scanTime TEXT, MarsLeak TEXT, MarsVulnerabilityRiskLevel INTEGER, Type TEXT, ScanType TEXT )");
        Cursor c = db.query(TABLE_NAME,null, null, null, null, null ,null);
        while(c.moveToNext()) {
            ContentValues cv = new ContentValues();
            cv.put("_id", c.getInt(c.getColumnIndex("_id")));
            cv.put("PackageName",c.getString(c.getColumnIndex("PackageName")));
            cv.put("AppName",c.getString(c.getColumnIndex("AppName")));
            cv.put("fileLocate",c.getString(c.getColumnIndex("fileLocate")));
            cv.put("scanTime",c.getString(c.getColumnIndex("scanTime")));
            cv.put("Type",c.getString(c.getColumnIndex("Type")));
            cv.put("ScanType",c.getString(c.getColumnIndex("ScanType")));
            cv.put("MarsLeak",c.getString(c.getColumnIndex("MarsLeak")));
            // getInt cannot report a NULL column, so this check keeps a missing risk level NULL in
            // the copy instead of turning it into a number.
            int riskIdx = c.getColumnIndex("MarsVulnerabilityRiskLevel");
            if (c.isNull(riskIdx)) {
                cv.putNull("MarsVulnerabilityRiskLevel");
            } else {
                cv.put("MarsVulnerabilityRiskLevel",c.getInt(riskIdx));
            }
            // TABLE_NAME_OLD plus "_temp" is the same name as TABLE_NAME_TEMP, so rows land in the
            // table created above.
            db.insert(TABLE_NAME_OLD + "_temp", null, cv);
            Log.d(LOG_TAG, "old record:" + cv.toString());
        }
        c.close();
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL("ALTER TABLE " + TABLE_NAME_TEMP + " RENAME TO " + TABLE_NAME);

    }
}
