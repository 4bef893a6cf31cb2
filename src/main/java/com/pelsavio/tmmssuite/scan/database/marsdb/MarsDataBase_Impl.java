/*
 * Provides the SQLite store behind MarsDataBase through the Room library, holding three tables:
 * mars_record, mars_billing_app and mars_unknown_app. createOpenHelper hands Room a delegate that
 * creates, drops and validates those tables, and whose onOpen stores the open connection and
 * starts the invalidation tracker before user callbacks run. clearAllTables empties all three
 * tables in one transaction and then compacts the file. getPrivacyDao builds its DAO lazily, once
 * per database instance, with double-checked locking on the volatile field.
 */
package com.pelsavio.tmmssuite.scan.database.marsdb;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelsavio.tmmssuite.scan.database.marsdb.billing.BillingDao;
import com.pelsavio.tmmssuite.scan.database.marsdb.billing.BillingDao_Impl;
import com.pelsavio.tmmssuite.scan.database.marsdb.billing.UnknownAppDao;
import com.pelsavio.tmmssuite.scan.database.marsdb.billing.UnknownAppDao_Impl;
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyDao;
import com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete database whose table list must stay in step across clearAllTables,
 * createInvalidationTracker, createAllTables, dropAllTables and onValidateSchema; a table added to
 * only some of these would be left uncleared, untracked or unvalidated.
 */
public final class MarsDataBase_Impl extends MarsDataBase {
    /**
     * Volatile so a thread taking the unlocked fast path in getPrivacyDao sees a fully built
     * instance published by another thread.
     */
    private volatile PrivacyDao privacyDao;

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Room rejects this call on the main thread unless the configuration allows main-thread
        // queries, since the deletes and VACUUM block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // The three deletes commit together; if any fails, none of them is kept.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `mars_record`");
            writableDatabase.execSQL("DELETE FROM `mars_billing_app`");
            writableDatabase.execSQL("DELETE FROM `mars_unknown_app`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, so it happens even when a delete throws; the returned cursor is
            // closed at once because only the checkpoint's side effect is wanted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when a caller's outer
            // transaction is still open and endTransaction only closed a nested level.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because the schema has no shadow tables and no views to map onto
        // base tables.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Observers can be notified only about tables named here; queries on any other table would
        // not refresh.
        return new InvalidationTracker(this, hashMap, hashMap2, "mars_record", "mars_billing_app", "mars_unknown_app");
    }

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // The int passed to the delegate is the schema version; RoomOpenHelper compares it with
        // the file's stored version to decide whether onCreate or migrations run.
        RoomOpenHelper roomOpenHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(104) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // IF NOT EXISTS lets this run against a file that already holds a table without
                // failing.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `mars_record` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `FilePath` TEXT, `IsInstalled` INTEGER NOT NULL, `MarsResultCode` INTEGER NOT NULL, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `VirusName` TEXT, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `mars_billing_app` (`_id` TEXT NOT NULL, `PackageName` TEXT, `isBilling` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `mars_unknown_app` (`_id` TEXT NOT NULL, `PackageName` TEXT, `isUnkown` INTEGER NOT NULL, `isEverTrust` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
                // RoomOpenHelper reads the stored identity hash on open and reports an error when
                // it differs from the hash passed below, so this row must match that argument.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '49c74efbfd90c83baad3ba9e1237e3fa')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Called for destructive migration; tables go first, then each registered callback
                // is told the data was wiped.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `mars_record`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `mars_billing_app`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `mars_unknown_app`");
                // mCallbacks is null when no callback was added, so every callback loop checks it
                // first.
                if (MarsDataBase_Impl.this.mCallbacks != null) {
                    int size = MarsDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MarsDataBase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (MarsDataBase_Impl.this.mCallbacks != null) {
                    int size = MarsDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MarsDataBase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Set before the tracker and user callbacks run, so both work against this open
                // connection.
                MarsDataBase_Impl.this.mDatabase = supportSQLiteDatabase;
                MarsDataBase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (MarsDataBase_Impl.this.mCallbacks != null) {
                    int size = MarsDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((RoomDatabase.Callback) MarsDataBase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // FTS sync triggers are removed before migrations so they cannot fire on
                // half-migrated tables.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Expected column model; the Column arguments are name, type, notNull, primary-key
                // position, default value and source. For example, _id is TEXT, not null,
                // primary-key position 1, while PackageName is nullable with position 0.
                HashMap hashMap = new HashMap(11);
                hashMap.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                hashMap.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, 1));
                hashMap.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, 1));
                hashMap.put("FilePath", new TableInfo.Column("FilePath", "TEXT", false, 0, null, 1));
                hashMap.put("IsInstalled", new TableInfo.Column("IsInstalled", "INTEGER", true, 0, null, 1));
                hashMap.put("MarsResultCode", new TableInfo.Column("MarsResultCode", "INTEGER", true, 0, null, 1));
                hashMap.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, 1));
                hashMap.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, 1));
                hashMap.put("VirusName", new TableInfo.Column("VirusName", "TEXT", false, 0, null, 1));
                hashMap.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, 1));
                hashMap.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, 1));
                // Empty sets mean the expected table has no foreign keys and no indices; any found
                // on disk would fail the comparison.
                HashSet hashSet = new HashSet(0);
                HashSet hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("mars_record", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "mars_record");
                // The first mismatching table ends validation, and its message prints expected and
                // found definitions side by side.
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "mars_record(com.pelsavio.tmmssuite.scan.database.marsdb.privacy.PrivacyEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(3);
                hashMap2.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                hashMap2.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, 1));
                hashMap2.put("isBilling", new TableInfo.Column("isBilling", "INTEGER", true, 0, null, 1));
                HashSet hashSet3 = new HashSet(0);
                HashSet hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("mars_billing_app", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "mars_billing_app");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "mars_billing_app(com.pelsavio.tmmssuite.scan.database.marsdb.billing.BillingAppEntry).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(4);
                hashMap3.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
                hashMap3.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, 1));
                hashMap3.put("isUnkown", new TableInfo.Column("isUnkown", "INTEGER", true, 0, null, 1));
                hashMap3.put("isEverTrust", new TableInfo.Column("isEverTrust", "INTEGER", true, 0, null, 1));
                HashSet hashSet5 = new HashSet(0);
                HashSet hashSet6 = new HashSet(0);
                TableInfo tableInfo3 = new TableInfo("mars_unknown_app", hashMap3, hashSet5, hashSet6);
                TableInfo read3 = TableInfo.read(supportSQLiteDatabase, "mars_unknown_app");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "mars_unknown_app(com.pelsavio.tmmssuite.scan.database.marsdb.billing.UnknownAppEntry).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                // Reached only when all three tables match their expected definitions exactly.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "49c74efbfd90c83baad3ba9e1237e3fa", "8a41269ceb0faadc4f9e7095e05d17fe");
        // The helper is named from the configuration and uses RoomOpenHelper as its callback, so
        // create, upgrade and open events reach the delegate above.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context);
        builder.name(databaseConfiguration.name);
        builder.callback(roomOpenHelper);
        // The factory comes from the configuration, so the SQLite implementation can be swapped
        // without changing this class.
        return databaseConfiguration.sqliteOpenHelperFactory.create(builder.build());
    }

    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No automatic migrations exist; schema changes rely only on migrations supplied through
        // the configuration.
        return Arrays.asList(new Migration[0]);
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<>();
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Each DAO class maps to the converter classes it needs; Room checks these against the
        // converters given to the builder.
        HashMap hashMap = new HashMap();
        hashMap.put(PrivacyDao.class, PrivacyDao_Impl.getRequiredConverters());
        hashMap.put(BillingDao.class, BillingDao_Impl.getRequiredConverters());
        hashMap.put(UnknownAppDao.class, UnknownAppDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override // com.pelsavio.tmmssuite.scan.database.marsdb.MarsDataBase
    public PrivacyDao getPrivacyDao() {
        PrivacyDao privacyDao;
        // Fast path without the lock once the DAO exists.
        if (this.privacyDao != null) {
            return this.privacyDao;
        }
        synchronized (this) {
            // Rechecked under the lock so two threads that both missed the fast path build only
            // one instance.
            if (this.privacyDao == null) {
                this.privacyDao = new PrivacyDao_Impl(this);
            }
            privacyDao = this.privacyDao;
        }
        return privacyDao;
    }
}
