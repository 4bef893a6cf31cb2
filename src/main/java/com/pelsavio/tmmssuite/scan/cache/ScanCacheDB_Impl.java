/*
 * Implements the Room database for the scan cache at schema version 1, with two tables,
 * mars_sdk_task_key and local_scan_returns, each keyed by four columns. createOpenHelper wires a
 * RoomOpenHelper delegate that creates, drops, validates and opens the tables. onOpen hands the
 * opened database to the base class and its invalidation tracker, which watches the same two
 * tables. clearAllTables empties both tables, and each DAO getter lazily builds one shared
 * instance bound to this database.
 */
package com.pelsavio.tmmssuite.scan.cache;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.pelsavio.tmmssuite.scan.cache.dao.LocalScanReturnDao;
import com.pelsavio.tmmssuite.scan.cache.dao.LocalScanReturnDaoImpl;
import com.pelsavio.tmmssuite.scan.cache.dao.MarsTaskKeyDao;
import com.pelsavio.tmmssuite.scan.cache.dao.MarsTaskKeyDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ScanCacheDB_Impl extends ScanCacheDB
{
    /**
     * Empties both tables inside one transaction, so either both are cleared or neither is.
     * assertNotMainThread rejects calls from the main thread.
     */
    public void clearAllTables() {
        super.assertNotMainThread();
        SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try
        {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `mars_sdk_task_key`");
            _db.execSQL("DELETE FROM `local_scan_returns`");
            super.setTransactionSuccessful();
        }
        finally
        {
            super.endTransaction();
            // The FULL checkpoint copies the write-ahead log into the main file before VACUUM
            // runs. The cursor is closed at once because only the side effect is needed.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // SQLite refuses VACUUM inside a transaction, so it is skipped when the caller still
            // holds an outer transaction that endTransaction left open.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    /**
     * There are no shadow tables or views, so both maps are empty. Only the two table names are
     * tracked for change notifications.
     */
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> _shadowTablesMap = new HashMap<>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, new String[]{"mars_sdk_task_key", "local_scan_returns"});
    }

    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 passed to Delegate is the schema version this helper opens and migrates to.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            public void createAllTables(SupportSQLiteDatabase _db) {
                // The composite key allows one row per (name, version_code, file_size,
                // last_modified). Inserting a second row with the same four values conflicts.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `mars_sdk_task_key` (`name` TEXT NOT NULL, `version_code` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `task_key` TEXT NOT NULL, PRIMARY KEY(`name`, `version_code`, `file_size`, `last_modified`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `local_scan_returns` (`package_name` TEXT NOT NULL, `version_code` INTEGER NOT NULL, `file_size` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `is_malware` INTEGER NOT NULL, `malware_name` TEXT, `pattern_version_code` TEXT, `scanned_time` INTEGER NOT NULL, PRIMARY KEY(`package_name`, `version_code`, `file_size`, `last_modified`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 stores the identity hash. On later opens RoomOpenHelper compares it
                // with the hash passed below to detect a schema change.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'baa7310491576ea56df1273d0040630b')");
            }

            // Used on destructive migration: after both tables are dropped, every registered
            // callback is told through onDestructiveMigration.
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `mars_sdk_task_key`");
                _db.execSQL("DROP TABLE IF EXISTS `local_scan_returns`");
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            // Runs after createAllTables on a fresh file and forwards to each registered callback
            // in registration order.
            public void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            public void onOpen(SupportSQLiteDatabase _db) {
                // The database is stored and the tracker is initialised before user callbacks run,
                // so those callbacks see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    int _size = mCallbacks.size();
                    for (int _i = 0; _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS content-sync triggers before any migration alters tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Builds the expected TableInfo for each table and compares it with what
            // TableInfo.read finds on disk. The first mismatch returns failure with both
            // descriptions, and success needs both tables to match. In each Column, the fourth
            // argument is the column's 1-based position in the primary key, or 0 if it is not part
            // of the key. For example, version_code has 2 because it is second in PRIMARY
            // KEY(name, version_code, ...), and task_key has 0.
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                HashMap<String, TableInfo.Column> _columnsMathProviderKey = new HashMap<String, TableInfo.Column>(5);
                _columnsMathProviderKey.put("name", new TableInfo.Column("name", "TEXT", true, 1, null, 1));
                _columnsMathProviderKey.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 2, null, 1));
                _columnsMathProviderKey.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 3, null, 1));
                _columnsMathProviderKey.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", true, 4, null, 1));
                _columnsMathProviderKey.put("task_key", new TableInfo.Column("task_key", "TEXT", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysMathProviderKey = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> _indicesMathProviderKey = new HashSet<TableInfo.Index>(0);
                TableInfo _infoMathProviderKey = new TableInfo("mars_sdk_task_key", _columnsMathProviderKey, _foreignKeysMathProviderKey, _indicesMathProviderKey);
                TableInfo _existingMathProviderKey = TableInfo.read(_db, "mars_sdk_task_key");
                if (!_infoMathProviderKey.equals(_existingMathProviderKey)) {
                    return new RoomOpenHelper.ValidationResult(false, "mars_sdk_task_key(com.pelsavio.tmmssuite.scan.cache.entity.MarsTaskKeyEntity).\n Expected:\n" + _infoMathProviderKey + "\n" + " Found:\n" + _existingMathProviderKey);
                }
                HashMap<String, TableInfo.Column> _columnsLocalScanRet = new HashMap<String, TableInfo.Column>(8);
                _columnsLocalScanRet.put("package_name", new TableInfo.Column("package_name", "TEXT", true, 1, null, 1));
                _columnsLocalScanRet.put("version_code", new TableInfo.Column("version_code", "INTEGER", true, 2, null, 1));
                _columnsLocalScanRet.put("file_size", new TableInfo.Column("file_size", "INTEGER", true, 3, null, 1));
                _columnsLocalScanRet.put("last_modified", new TableInfo.Column("last_modified", "INTEGER", true, 4, null, 1));
                _columnsLocalScanRet.put("is_malware", new TableInfo.Column("is_malware", "INTEGER", true, 0, null, 1));
                // Passing false marks these two columns as nullable, matching their TEXT
                // declarations without NOT NULL; every other column must be non-null.
                _columnsLocalScanRet.put("malware_name", new TableInfo.Column("malware_name", "TEXT", false, 0, null, 1));
                _columnsLocalScanRet.put("pattern_version_code", new TableInfo.Column("pattern_version_code", "TEXT", false, 0, null, 1));
                _columnsLocalScanRet.put("scanned_time", new TableInfo.Column("scanned_time", "INTEGER", true, 0, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysLocalScanRet = new HashSet<TableInfo.ForeignKey>(0);
                HashSet<TableInfo.Index> _indicesLocalScanRet = new HashSet<TableInfo.Index>(0);
                TableInfo _infoLocalScanRet = new TableInfo("local_scan_returns", _columnsLocalScanRet, _foreignKeysLocalScanRet, _indicesLocalScanRet);
                TableInfo _existingLocalScanRet = TableInfo.read(_db, "local_scan_returns");
                if (!_infoLocalScanRet.equals(_existingLocalScanRet)) {
                    return new RoomOpenHelper.ValidationResult(false, "local_scan_returns(com.pelsavio.tmmssuite.scan.cache.entity.LocalScanRetEntity).\n Expected:\n" + _infoLocalScanRet + "\n" + " Found:\n" + _existingLocalScanRet);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "baa7310491576ea56df1273d0040630b", "4728bf673f26f537045414a36b069dc2");
        // The file name comes from the caller's configuration, and the callback above drives
        // create, open and migration for the helper the factory builds.
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @NonNull
    public List<Migration> getAutoMigrations(@NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
        // No automatic migrations are declared, so a version change needs migrations supplied
        // through the configuration.
        return Arrays.asList(new Migration[0]);
    }

    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet<Class<? extends AutoMigrationSpec>>();
    }

    @NonNull
    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        // Maps each DAO interface to the type converters its implementation needs, so Room can
        // check that they were supplied when the database was built.
        HashMap<Class<?>, List<Class<?>>> result = new HashMap<>();
        result.put(MarsTaskKeyDao.class, MarsTaskKeyDaoImpl.getRequiredConverters());
        result.put(LocalScanReturnDao.class, LocalScanReturnDaoImpl.getRequiredConverters());
        return result;
    }

    /**
     * The field is volatile so the double-checked initialisation below publishes a fully
     * constructed DAO to other threads.
     */
    private volatile MarsTaskKeyDao marsTaskKeyDao;

    private volatile LocalScanReturnDao localScanReturnDao;

    /**
     * A fast path returns the DAO without locking. Otherwise the second null check under the lock
     * on this ensures that concurrent first calls create only one instance.
     */
    @Override
    public MarsTaskKeyDao getPathCacheDao() {
        if (marsTaskKeyDao != null) {
            return marsTaskKeyDao;
        } else {
            synchronized(this) {
                if(marsTaskKeyDao == null) {
                    marsTaskKeyDao = new MarsTaskKeyDaoImpl(this);
                }
                return marsTaskKeyDao;
            }
        }
    }

    @Override
    public LocalScanReturnDao getScanResultDao() {
        // Same double-checked lazy creation as getPathCacheDao, sharing the lock on this.
        if (localScanReturnDao != null) {
            return localScanReturnDao;
        } else {
            synchronized(this) {
                if(localScanReturnDao == null) {
                    localScanReturnDao = new LocalScanReturnDaoImpl(this);
                }
                return localScanReturnDao;
            }
        }
    }
}
