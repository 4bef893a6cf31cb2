/*
 * Defines the Room database for the HistoryEntity, BwListEntity, CacheEntity and TrustedWifiEntity
 * tables at schema version 13, and hands out one shared instance. getDatabase builds it on first
 * call with four migrations. From version 2 the legacy tables are copied into the version-11
 * layout, from 10 two columns and an index are added, and 11 to 12 and 12 to 13 each add a column
 * to WtpCache. Room chains these, so a version-2 file runs 2 to 11, then 11 to 12, then 12 to 13.
 * A starting version with no path is recreated empty.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelsavio.android.base.util.AppLogger;

@Database(entities = {HistoryEntity.class, BwListEntity.class, CacheEntity.class, TrustedWifiEntity.class}, version = 13, exportSchema = false)
public abstract class WtpDataBase extends RoomDatabase {

    private static final String TAG = "WtpDataBase";

    private static WtpDataBase instance;
    private static final Object lock = new Object();

    public abstract WtpDao getDao();

    // Failures are logged and swallowed so one bad statement does not abort the rest of a
    // migration; whether the result is acceptable is left to Room's schema check after migrating.
    private static void execSafely(SupportSQLiteDatabase db, String sql) {
        try {
            db.execSQL(sql);
        }catch (Exception e){
            AppLogger.error(TAG, "Failed to exec: "+sql);
            e.printStackTrace();
        }
    }

    private static final Migration migration2To11 = new Migration(2, 11){
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            AppLogger.info(TAG, "upgrade wtp database from 2 to 11...");
            // createTables builds the version-11 layout with plain execSQL, so an error there
            // propagates, unlike the copies below. The legacy ids get prefixes such as 'SS_W_' so
            // rows from four tables cannot collide in the single text key, and Type 0 to 3 records
            // which table each row came from.
            createTables(db);

            // migrate WtpHistory
            execSafely(db, "INSERT INTO WtpHistory (_id, URL, PkgName, Type, Category, Level, DateCreated, Purged) " +
                    "SELECT _id, URL, '', Type, Category, Level, DateCreated, 0 FROM TMwtpLog");
            // migrate SS_W
            execSafely(db, "INSERT INTO WtpBWList (_id, URL, Name, Type) " +
                    "SELECT 'SS_W_'||_id, url, name, 0 FROM TMwrsWhiteList");
            // migrate PC_W
            execSafely(db, "INSERT INTO WtpBWList (_id, URL, Name, Type) " +
                    "SELECT 'PC_W_'||_id, url, name, 1 FROM TMpcWhiteList");
            // migrate SS_B
            execSafely(db, "INSERT INTO WtpBWList (_id, URL, Name, Type) " +
                    "SELECT 'SS_B_'||_id, url, name, 2 FROM TMwrsBlackList");
            // migrate PC_B
            execSafely(db, "INSERT INTO WtpBWList (_id, URL, Name, Type) " +
                    "SELECT 'PC_B_'||_id, url, name, 3 FROM TMpcBlackList");
            // migrate TrustedWifi
            execSafely(db, "INSERT INTO TrustedWifi (_id, Bssid, Name, DateCreated) " +
                    "SELECT _id, WifiBSSID, WifiName, created FROM TMWifiTrustedList");

            //Drop old tables
            execSafely(db, "DROP TABLE IF EXISTS TMwtpLog");
            // Each drop runs on its own after the copies; TMCacheUrl is dropped without being
            // copied, so the cache starts empty.
            execSafely(db, "DROP TABLE IF EXISTS TMWifiTrustedList");
            execSafely(db, "DROP TABLE IF EXISTS TMwrsBlackList");
            execSafely(db, "DROP TABLE IF EXISTS TMwrsWhiteList");
            execSafely(db, "DROP TABLE IF EXISTS TMpcBlackList");
            execSafely(db, "DROP TABLE IF EXISTS TMpcWhiteList");
            execSafely(db, "DROP TABLE IF EXISTS TMCacheUrl");
        }
    };

    private static final Migration migration10To11 = new Migration(10, 11){
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            AppLogger.info(TAG, "upgrade wtp database from 10 to 11 ...");
            // Existing rows get PkgName '' and Purged 0 from the defaults, matching what the
            // 2-to-11 copy writes.
            execSafely(db, "ALTER TABLE WtpHistory ADD PkgName TEXT DEFAULT ''");
            execSafely(db, "ALTER TABLE WtpHistory ADD Purged INTEGER NOT NULL DEFAULT 0");
            execSafely(db, "CREATE INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        }
    };

    private static final Migration migration11To12 = new Migration(11, 12){
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            AppLogger.info(TAG, "upgrade wtp database from 11 to 12 ...");
            // Existing cache rows receive -1 through the default.
            execSafely(db, "ALTER TABLE WtpCache ADD WildcardLevel INTEGER NOT NULL DEFAULT -1");
        }
    };

    private static final Migration migration12To13 = new Migration(12, 13){
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase db) {
            AppLogger.info(TAG, "upgrade wtp database from 12 to 13 ...");
            execSafely(db, "ALTER TABLE WtpCache ADD TTL INTEGER NOT NULL DEFAULT 604800000");
        }
    };

    // Also called from the 2-to-11 migration. WtpCache is created without WildcardLevel and TTL,
    // which the later migrations add, and the index statements have no IF NOT EXISTS, so they fail
    // if the index already exists.
    public static void createTables(SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE  INDEX `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE  INDEX `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `Score` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        db.execSQL("CREATE  INDEX `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"aa355a3a925f2e7aed3ca24d5ed21d53\")");
    }

    public static WtpDataBase getDatabase(Context context){

        // The lock makes the null check and build atomic, so concurrent first calls share one
        // instance.
        synchronized (lock) {
            if (instance == null) {
                // The application context is kept so the singleton does not hold an activity.
                final Context appContext = context.getApplicationContext();
                instance = Room.databaseBuilder(appContext, WtpDataBase.class, "wtp.db")
                        .fallbackToDestructiveMigration()
                        .addMigrations(migration2To11)
                        .addMigrations(migration10To11)
                        .addMigrations(migration11To12)
                        .addMigrations(migration12To13)
                        .build();
            }
            return instance;
        }
    }

}
