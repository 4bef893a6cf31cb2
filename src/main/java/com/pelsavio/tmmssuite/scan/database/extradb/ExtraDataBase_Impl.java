/*
 * Implements the Room database for two tables, repackApps and vulApps, each keyed by file_path.
 * createOpenHelper builds a RoomOpenHelper delegate at schema version 2 that creates, drops, opens
 * and validates those tables, then passes it to the configured SQLite open-helper factory. When
 * the connection opens, the delegate stores it in mDatabase and starts invalidation tracking over
 * the same two tables. The DAO getters build one DAO per database instance on first use, behind
 * double-checked locking on volatile fields. clearAllTables empties both tables in one
 * transaction, then checkpoints and vacuums the file.
 */
package com.pelsavio.tmmssuite.scan.database.extradb;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.RoomOpenHelper.ValidationResult;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.room.util.TableInfo.Column;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExtraDataBase_Impl extends ExtraDataBase {
    /**
     * Cached DAOs, each created at most once per database instance; volatile so that the getters'
     * unsynchronized fast-path read sees a fully constructed object.
     */
    private volatile ExtraScanDao repackDao;
    private volatile ExtraSettingDao vulAppDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        SupportSQLiteOpenHelper.Factory openHelperFactory = databaseConfiguration.sqliteOpenHelperFactory;
        // The delegate's version 2 is compared with the version stored in the file. The two
        // strings after the delegate are identity hashes that RoomOpenHelper compares with the one
        // kept in room_master_table to detect a schema mismatch.
        RoomOpenHelper openHelper = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(2) {
            @Override
            public void createAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // The NOT NULL flags here must match the notNull flags in onValidateSchema. In
                // repackApps, pkg_name, app_name and mars_leak_bitmap may be null. In vulApps,
                // only mars_leak_bitmap may be null.
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `repackApps` (`file_path` TEXT NOT NULL, `pkg_name` TEXT, `app_name` TEXT, `app_file_type` INTEGER NOT NULL, `ori_sha1` TEXT NOT NULL, `ori_label` TEXT NOT NULL, `ori_url` TEXT NOT NULL, `ori_website` TEXT NOT NULL, `ori_pkg_name` TEXT NOT NULL, `ori_category` INTEGER NOT NULL, `is_original` INTEGER NOT NULL, `mars_result_code` INTEGER NOT NULL, `mars_privacy_risk_level` INTEGER NOT NULL, `mars_leak_bitmap` TEXT, `mars_timestamp` INTEGER NOT NULL, PRIMARY KEY(`file_path`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS `vulApps` (`file_path` TEXT NOT NULL, `pkg_name` TEXT NOT NULL, `app_name` TEXT NOT NULL, `app_file_type` INTEGER NOT NULL, `risk` INTEGER NOT NULL, `bitmap` TEXT NOT NULL, `high_list` TEXT NOT NULL, `medium_list` TEXT NOT NULL, `low_list` TEXT NOT NULL, `mars_result_code` INTEGER NOT NULL, `mars_privacy_risk_level` INTEGER NOT NULL, `mars_leak_bitmap` TEXT, `mars_timestamp` INTEGER NOT NULL, PRIMARY KEY(`file_path`))");
                supportSQLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Stores the schema identity under the fixed row id 42. INSERT OR REPLACE keeps a
                // single row for that id even if table creation runs again.
                supportSQLiteDatabase.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2733b0235285065040a2f70015b23bbc')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Only the two data tables are dropped. room_master_table stays, and
                // createAllTables later overwrites its row.
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `repackApps`");
                supportSQLiteDatabase.execSQL("DROP TABLE IF EXISTS `vulApps`");
                // mCallbacks is null when no callbacks were registered, so each loop is guarded.
                // The size is read once before iterating.
                if (ExtraDataBase_Impl.this.mCallbacks != null) {
                    int size = ExtraDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((Callback) ExtraDataBase_Impl.this.mCallbacks.get(i)).onDestructiveMigration(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase supportSQLiteDatabase) {
                if (ExtraDataBase_Impl.this.mCallbacks != null) {
                    int size = ExtraDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((Callback) ExtraDataBase_Impl.this.mCallbacks.get(i)).onCreate(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase supportSQLiteDatabase) {
                // mDatabase is set first, so the invalidation tracker setup and the registered
                // callbacks all see the connection that was just opened.
                ExtraDataBase_Impl.this.mDatabase = supportSQLiteDatabase;
                ExtraDataBase_Impl.this.internalInitInvalidationTracker(supportSQLiteDatabase);
                if (ExtraDataBase_Impl.this.mCallbacks != null) {
                    int size = ExtraDataBase_Impl.this.mCallbacks.size();
                    for (int i = 0; i < size; i++) {
                        ((Callback) ExtraDataBase_Impl.this.mCallbacks.get(i)).onOpen(supportSQLiteDatabase);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Removes full-text-search sync triggers before a migration runs. The shown schema
                // declares no FTS tables, so onPostMigrate has nothing to restore.
                DBUtil.dropFtsSyncTriggers(supportSQLiteDatabase);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase supportSQLiteDatabase) {
            }

            @Override
            public ValidationResult onValidateSchema(SupportSQLiteDatabase supportSQLiteDatabase) {
                // Builds the expected repackApps layout to compare with what TableInfo.read finds
                // on disk. Each Column takes, in order: name, type, notNull, primary-key position
                // (1 for file_path, 0 otherwise), default value (none) and a created-from flag.
                HashMap hashMap = new HashMap(15);
                hashMap.put("file_path", new Column("file_path", "TEXT", true, 1, null, 1));
                hashMap.put("pkg_name", new Column("pkg_name", "TEXT", false, 0, null, 1));
                hashMap.put("app_name", new Column("app_name", "TEXT", false, 0, null, 1));
                hashMap.put("app_file_type", new Column("app_file_type", "INTEGER", true, 0, null, 1));
                hashMap.put("ori_sha1", new Column("ori_sha1", "TEXT", true, 0, null, 1));
                hashMap.put("ori_label", new Column("ori_label", "TEXT", true, 0, null, 1));
                hashMap.put("ori_url", new Column("ori_url", "TEXT", true, 0, null, 1));
                hashMap.put("ori_website", new Column("ori_website", "TEXT", true, 0, null, 1));
                hashMap.put("ori_pkg_name", new Column("ori_pkg_name", "TEXT", true, 0, null, 1));
                hashMap.put("ori_category", new Column("ori_category", "INTEGER", true, 0, null, 1));
                hashMap.put("is_original", new Column("is_original", "INTEGER", true, 0, null, 1));
                hashMap.put("mars_result_code", new Column("mars_result_code", "INTEGER", true, 0, null, 1));
                hashMap.put("mars_privacy_risk_level", new Column("mars_privacy_risk_level", "INTEGER", true, 0, null, 1));
                hashMap.put("mars_leak_bitmap", new Column("mars_leak_bitmap", "TEXT", false, 0, null, 1));
                hashMap.put("mars_timestamp", new Column("mars_timestamp", "INTEGER", true, 0, null, 1));
                // Both sets are empty because the expected table has no foreign keys and no
                // indices. An index or foreign key found on disk therefore makes the comparison
                // fail.
                Set hashSet = new HashSet(0);
                Set hashSet2 = new HashSet(0);
                TableInfo tableInfo = new TableInfo("repackApps", hashMap, hashSet, hashSet2);
                TableInfo read = TableInfo.read(supportSQLiteDatabase, "repackApps");
                // Returns on the first mismatch, so vulApps is not checked when repackApps fails.
                // The message shows the expected and found layouts side by side.
                if (!tableInfo.equals(read)) {
                    return new ValidationResult(false, "repackApps(com.pelsavio.tmmssuite.scan.database.extradb.RepackEntry).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(13);
                hashMap2.put("file_path", new Column("file_path", "TEXT", true, 1, null, 1));
                // Unlike in repackApps, pkg_name and app_name must be non-null here.
                hashMap2.put("pkg_name", new Column("pkg_name", "TEXT", true, 0, null, 1));
                hashMap2.put("app_name", new Column("app_name", "TEXT", true, 0, null, 1));
                hashMap2.put("app_file_type", new Column("app_file_type", "INTEGER", true, 0, null, 1));
                hashMap2.put("risk", new Column("risk", "INTEGER", true, 0, null, 1));
                hashMap2.put("bitmap", new Column("bitmap", "TEXT", true, 0, null, 1));
                hashMap2.put("high_list", new Column("high_list", "TEXT", true, 0, null, 1));
                hashMap2.put("medium_list", new Column("medium_list", "TEXT", true, 0, null, 1));
                hashMap2.put("low_list", new Column("low_list", "TEXT", true, 0, null, 1));
                hashMap2.put("mars_result_code", new Column("mars_result_code", "INTEGER", true, 0, null, 1));
                hashMap2.put("mars_privacy_risk_level", new Column("mars_privacy_risk_level", "INTEGER", true, 0, null, 1));
                hashMap2.put("mars_leak_bitmap", new Column("mars_leak_bitmap", "TEXT", false, 0, null, 1));
                hashMap2.put("mars_timestamp", new Column("mars_timestamp", "INTEGER", true, 0, null, 1));
                Set hashSet3 = new HashSet(0);
                Set hashSet4 = new HashSet(0);
                TableInfo tableInfo2 = new TableInfo("vulApps", hashMap2, hashSet3, hashSet4);
                TableInfo read2 = TableInfo.read(supportSQLiteDatabase, "vulApps");
                // Both tables match, so validation passes and carries no message.
                if (tableInfo2.equals(read2)) {
                    return new ValidationResult(true, null);
                }
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("vulApps(com.pelsavio.tmmssuite.scan.database.extradb.VulEntry).\n Expected:\n");
                stringBuilder.append(tableInfo2);
                stringBuilder.append("\n Found:\n");
                stringBuilder.append(read2);
                return new ValidationResult(false, stringBuilder.toString());
            }
        }, "2733b0235285065040a2f70015b23bbc", "55a7d70e6227cfc70b318ab119642180");
        Context context = databaseConfiguration.context;
        // The open helper gets the configured file name. The RoomOpenHelper becomes its callback,
        // so create, upgrade and open handling run when a connection is first obtained.
        SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(context);
        builder.name(databaseConfiguration.name);
        builder.callback(openHelper);
        return openHelperFactory.create(builder.build());
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // The empty maps declare no shadow tables and no views. Only repackApps and vulApps are
        // observed for changes.
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        return new InvalidationTracker(this, hashMap, hashMap2, "repackApps", "vulApps");
    }

    @Override
    public void clearAllTables() {
        // Rejects calls on the main thread, because the deletes, the checkpoint and VACUUM all
        // block.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together or not at all. If either throws,
            // setTransactionSuccessful is skipped and endTransaction rolls back.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `repackApps`");
            writableDatabase.execSQL("DELETE FROM `vulApps`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @NonNull
    @Override
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> map) {
        // No auto-migrations exist, so the map of specs goes unused.
        return Arrays.asList(new Migration[0]);
    }

    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the converters its implementation reports, so Room can check
        // these against the type converters it was given.
        HashMap hashMap = new HashMap();
        hashMap.put(ExtraScanDao.class, RepackAppDaoImpl.getRequiredConverters());
        hashMap.put(ExtraSettingDao.class, VulAppDaoImpl.getRequiredConverters());
        return hashMap;
    }

    @Override
    public ExtraSettingDao getSettingDao() {
        // Double-checked locking: the first read avoids taking the lock once the DAO exists, and
        // the second check inside the lock stops two racing threads from each building one.
        if (this.vulAppDao != null) {
            return this.vulAppDao;
        }
        synchronized (this) {
            if (this.vulAppDao == null) {
                this.vulAppDao = new VulAppDaoImpl(this);
            }
            ExtraSettingDao extraSettingDao = this.vulAppDao;
            return extraSettingDao;
        }
    }

    @Override
    public ExtraScanDao getScanDao() {
        // Same lazy pattern as getSettingDao, locked on the same monitor.
        if (this.repackDao != null) {
            return this.repackDao;
        }
        synchronized (this) {
            if (this.repackDao == null) {
                this.repackDao = new RepackAppDaoImpl(this);
            }
            ExtraScanDao extraScanDao = this.repackDao;
            return extraScanDao;
        }
    }
}
