/*
 * Opens marsresult.db, a Room database with three entity tables, through a singleton built on
 * first use. Files stored at versions 7, 8, 9 or 103 go straight to version 104 by dropping and
 * recreating every table. Any other older version has no registered path and falls back to a
 * destructive rebuild.
 */
package com.pelsavio.tmmssuite.scan.database.marsdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.scan.database.marsdb.billing.BillingAppEntity;
import com.pelsavio.tmmssuite.scan.database.marsdb.billing.UnknownAppEntity;
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.MarsRecordEntity;
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyDao;

@Database(entities = {MarsRecordEntity.class, BillingAppEntity.class, UnknownAppEntity.class}, exportSchema = false, version = 104)
public abstract class MarsDataBase extends RoomDatabase {
    // LOCK guards the creation of instance; every read and write of instance happens while holding
    // it.
    private static final Object LOCK = new Object();
    private static MarsDataBase instance;
    // Each migration jumps straight to 104, so Room never needs to chain steps. All four call
    // recreateTables and differ only in their log line.
    private static final Migration MIGRATION_103_104 = new Migration(103, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            AppLogger.info(MarsDataBase.TAG, "103 mars db upgrade...");
            MarsDataBase.recreateTables(database);
        }
    };
    private static final Migration MIGRATION_7_104 = new Migration(7, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            AppLogger.info(MarsDataBase.TAG, "7 mars db upgrade...");
            MarsDataBase.recreateTables(database);
        }
    };
    private static final Migration MIGRATION_8_104 = new Migration(8, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            AppLogger.info(MarsDataBase.TAG, "8 mars db upgrade...");
            MarsDataBase.recreateTables(database);
        }
    };
    private static final Migration MIGRATION_9_104 = new Migration(9, 104) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            AppLogger.info(MarsDataBase.TAG, "9 mars db upgrade...");
            MarsDataBase.recreateTables(database);
        }
    };
    private static final String TAG = "MarsDataBase";

    public abstract PrivacyDao getPrivacyDao();

    public static MarsDataBase getInstance(Context context) {
        synchronized (LOCK) {
            if (instance == null) {
                // Uses the application context so the singleton does not keep a shorter-lived
                // context alive. Registered migrations apply when a path exists. For example, a
                // file at version 5 has no path to 104, so the fallback drops and recreates it.
                instance = (MarsDataBase) Room.databaseBuilder(context.getApplicationContext(), MarsDataBase.class, "marsresult.db").fallbackToDestructiveMigration().addMigrations(new Migration[]{MIGRATION_7_104, MIGRATION_8_104, MIGRATION_9_104, MIGRATION_103_104}).build();
            }
            return instance;
        }
    }

    // Older schemas are not carried over: all tables are dropped and created empty in the current layout.
    private static void recreateTables(SupportSQLiteDatabase database) {
        // IF EXISTS lets this run even when some of the tables are absent. The CREATE statements
        // below must match the entity definitions, or Room's schema check fails after the
        // migration.
        database.execSQL("DROP TABLE IF EXISTS mars_record");
        database.execSQL("DROP TABLE IF EXISTS mars_billing_app");
        database.execSQL("DROP TABLE IF EXISTS mars_unknown_app");
        database.execSQL("CREATE TABLE mars_record (_id TEXT NOT NULL, PackageName TEXT, AppName TEXT, FilePath TEXT, IsInstalled INTEGER NOT NULL, MarsResultCode INTEGER NOT NULL, MarsLeak TEXT, MarsPrivacyRiskLevel INTEGER NOT NULL, VirusName TEXT, MarsNewAddLeak TEXT, MarsNewAddPrivacyLevel INTEGER NOT NULL, PRIMARY KEY(_id))");
        database.execSQL("CREATE TABLE mars_billing_app (_id TEXT NOT NULL, PackageName TEXT, isBilling INTEGER NOT NULL, PRIMARY KEY(_id))");
        database.execSQL("CREATE TABLE mars_unknown_app (_id TEXT NOT NULL, PackageName TEXT, isUnkown INTEGER NOT NULL, isEverTrust INTEGER NOT NULL, PRIMARY KEY(_id))");
    }
}
