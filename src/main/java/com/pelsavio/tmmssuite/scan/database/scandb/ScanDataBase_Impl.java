/*
 * Implements the Room database behind ScanDataBase over three tables: scan_history,
 * privacy_approved_list and mdm_approved_list. createOpenHelper installs a RoomOpenHelper delegate
 * that creates, drops and validates those tables and passes lifecycle events on to registered
 * callbacks. createInvalidationTracker lists the same three tables so observers can be told of
 * changes. Each DAO getter builds its implementation lazily, once per database instance, under the
 * instance lock. clearAllTables empties all three tables in one transaction, then checkpoints and
 * vacuums the file.
 */
package com.pelsavio.tmmssuite.scan.database.scandb;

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

import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryDao;
import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryDao_Impl;
import com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmTrustDao;
import com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmTrustDao_Impl;
import com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustDao;
import com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ScanDataBase_Impl extends ScanDataBase {
  // Each DAO field starts null and is set at most once by its getter; volatile lets the unlocked
  // first null check in the getter see a fully built instance that another thread published.
  private volatile ScanHistoryDao _scanHistoryDao;

  private volatile ScanTrustDao _scanTrustDao;

  private volatile MdmTrustDao _mdmTrustDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate carries schema version 84; RoomOpenHelper compares the identity hash stored in
    // the file with the first hash string and accepts the second as the legacy hash for files that
    // have no master table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(84) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // IF NOT EXISTS makes a repeated call harmless; the column names, types and NOT NULL flags
        // here must match onValidateSchema exactly, or the next open fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `scan_history` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `FileLocate` TEXT, `ScanTime` INTEGER NOT NULL, `AppType` INTEGER NOT NULL, `ScanType` INTEGER NOT NULL, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `VirusName` TEXT, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `privacy_approved_list` (`_id` TEXT NOT NULL, `PackageName` TEXT, `AppName` TEXT, `VersionCode` INTEGER NOT NULL, `VersionName` TEXT, `FileLocate` TEXT, `MarsLeak` TEXT, `MarsPrivacyRiskLevel` INTEGER NOT NULL, `MarsNewAddLeak` TEXT, `MarsNewAddPrivacyLevel` INTEGER NOT NULL, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mdm_approved_list` (`_id` TEXT NOT NULL, `PackageName` TEXT NOT NULL, `CertHash` TEXT NOT NULL, `VersionCode` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        // The master table stores the schema identity hash so later opens can tell whether the
        // schema changed; the fixed id and INSERT OR REPLACE keep it to a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6e75975faef1dfa14a409531ad0832ae')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `scan_history`");
        _db.execSQL("DROP TABLE IF EXISTS `privacy_approved_list`");
        _db.execSQL("DROP TABLE IF EXISTS `mdm_approved_list`");
        // Runs when the tables are dropped for a destructive migration; callbacks are told only
        // after all three tables are gone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is assigned before the invalidation tracker is set up and before callbacks
        // run, so both can already use the open database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes any FTS content-sync triggers Room created, so a migration can alter tables
        // without them firing.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // No work is needed after migration, because there are no FTS triggers to recreate.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // The Column arguments are name, SQL type, not-null flag, primary-key position, default
        // value and origin; _id is position 1, the only key column, and 0 marks every other column
        // as outside the key.
        final HashMap<String, TableInfo.Column> _columnsScanHistory = new HashMap<String, TableInfo.Column>(13);
        _columnsScanHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsScanHistory.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("FileLocate", new TableInfo.Column("FileLocate", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("ScanTime", new TableInfo.Column("ScanTime", "INTEGER", true, 0, null, 1));
        _columnsScanHistory.put("AppType", new TableInfo.Column("AppType", "INTEGER", true, 0, null, 1));
        _columnsScanHistory.put("ScanType", new TableInfo.Column("ScanType", "INTEGER", true, 0, null, 1));
        _columnsScanHistory.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, 1));
        _columnsScanHistory.put("VirusName", new TableInfo.Column("VirusName", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, 1));
        _columnsScanHistory.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, 1));
        _columnsScanHistory.put("Purged", new TableInfo.Column("Purged", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScanHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScanHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScanHistory = new TableInfo("scan_history", _columnsScanHistory, _foreignKeysScanHistory, _indicesScanHistory);
        // TableInfo.read loads the schema actually present in the file; the first table that
        // differs returns a failure with the expected and found text, and the tables after it are
        // not checked.
        final TableInfo _existingScanHistory = TableInfo.read(_db, "scan_history");
        if (! _infoScanHistory.equals(_existingScanHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "scan_history(com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryEntry).\n"
                  + " Expected:\n" + _infoScanHistory + "\n"
                  + " Found:\n" + _existingScanHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsPrivacyApprovedList = new HashMap<String, TableInfo.Column>(11);
        _columnsPrivacyApprovedList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        _columnsPrivacyApprovedList.put("PackageName", new TableInfo.Column("PackageName", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("AppName", new TableInfo.Column("AppName", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("VersionCode", new TableInfo.Column("VersionCode", "INTEGER", true, 0, null, 1));
        _columnsPrivacyApprovedList.put("VersionName", new TableInfo.Column("VersionName", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("FileLocate", new TableInfo.Column("FileLocate", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("MarsLeak", new TableInfo.Column("MarsLeak", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("MarsPrivacyRiskLevel", new TableInfo.Column("MarsPrivacyRiskLevel", "INTEGER", true, 0, null, 1));
        _columnsPrivacyApprovedList.put("MarsNewAddLeak", new TableInfo.Column("MarsNewAddLeak", "TEXT", false, 0, null, 1));
        _columnsPrivacyApprovedList.put("MarsNewAddPrivacyLevel", new TableInfo.Column("MarsNewAddPrivacyLevel", "INTEGER", true, 0, null, 1));
        _columnsPrivacyApprovedList.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPrivacyApprovedList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPrivacyApprovedList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPrivacyApprovedList = new TableInfo("privacy_approved_list", _columnsPrivacyApprovedList, _foreignKeysPrivacyApprovedList, _indicesPrivacyApprovedList);
        final TableInfo _existingPrivacyApprovedList = TableInfo.read(_db, "privacy_approved_list");
        if (! _infoPrivacyApprovedList.equals(_existingPrivacyApprovedList)) {
          return new RoomOpenHelper.ValidationResult(false, "privacy_approved_list(com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustEntry).\n"
                  + " Expected:\n" + _infoPrivacyApprovedList + "\n"
                  + " Found:\n" + _existingPrivacyApprovedList);
        }
        final HashMap<String, TableInfo.Column> _columnsMdmApprovedList = new HashMap<String, TableInfo.Column>(4);
        _columnsMdmApprovedList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, 1));
        // Unlike the other two tables, PackageName and CertHash are NOT NULL here, which matches
        // the CREATE statement for mdm_approved_list.
        _columnsMdmApprovedList.put("PackageName", new TableInfo.Column("PackageName", "TEXT", true, 0, null, 1));
        _columnsMdmApprovedList.put("CertHash", new TableInfo.Column("CertHash", "TEXT", true, 0, null, 1));
        _columnsMdmApprovedList.put("VersionCode", new TableInfo.Column("VersionCode", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMdmApprovedList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMdmApprovedList = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMdmApprovedList = new TableInfo("mdm_approved_list", _columnsMdmApprovedList, _foreignKeysMdmApprovedList, _indicesMdmApprovedList);
        final TableInfo _existingMdmApprovedList = TableInfo.read(_db, "mdm_approved_list");
        if (! _infoMdmApprovedList.equals(_existingMdmApprovedList)) {
          return new RoomOpenHelper.ValidationResult(false, "mdm_approved_list(com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmTrustEntry).\n"
                  + " Expected:\n" + _infoMdmApprovedList + "\n"
                  + " Found:\n" + _existingMdmApprovedList);
        }
        // Reached only when all three tables match, so the open can go ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6e75975faef1dfa14a409531ad0832ae", "8080fb3ab3e33debd645ad5a54b4099c");
    // The database name comes from the configuration; by SupportSQLiteOpenHelper's rules a null
    // name gives an in-memory database.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The helper comes from the factory in the configuration, so the storage engine is chosen by
    // whoever built the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables or views, so both maps stay empty, and only the three named
    // tables can be observed.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "scan_history","privacy_approved_list","mdm_approved_list");
  }

  @Override
  public void clearAllTables() {
    // Room throws here when called on the main thread, unless main-thread queries are allowed in
    // the configuration.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the RoomDatabase methods rather than _db directly, so the
      // invalidation tracker learns of the deletes when it ends.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `scan_history`");
      _db.execSQL("DELETE FROM `privacy_approved_list`");
      _db.execSQL("DELETE FROM `mdm_approved_list`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs even if a delete failed; a full checkpoint copies write-ahead-log pages back into the
      // main file, and the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO interface to the type converters its implementation declares, so Room can
    // check that the configuration supplies each one.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ScanHistoryDao.class, ScanHistoryDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ScanTrustDao.class, ScanTrustDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MdmTrustDao.class, MdmTrustDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs are declared, so an empty set is returned.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    // No auto migrations exist, so the list is empty and all upgrades depend on migrations given
    // in the configuration.
    List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public ScanTrustDao getMdmApprovedDao() {
    // Double-checked locking: the common path reads the volatile field without a lock, and the
    // second null check inside the lock ensures two racing threads build only one instance.
    if (_scanTrustDao != null) {
      return _scanTrustDao;
    } else {
      synchronized(this) {
        if(_scanTrustDao == null) {
          _scanTrustDao = new ScanTrustDao_Impl(this);
        }
        return _scanTrustDao;
      }
    }
  }

  @Override
  public MdmTrustDao getPrivacyApprovedDao() {
    // Same lazy pattern as the other getters, guarded by the same instance lock, so at most one
    // MdmTrustDao_Impl exists per database.
    if (_mdmTrustDao != null) {
      return _mdmTrustDao;
    } else {
      synchronized(this) {
        if(_mdmTrustDao == null) {
          _mdmTrustDao = new MdmTrustDao_Impl(this);
        }
        return _mdmTrustDao;
      }
    }
  }

  @Override
  public ScanHistoryDao getScanHistoryDao() {
    // Same lazy, lock-guarded creation, so every caller shares one ScanHistoryDao_Impl for this
    // database.
    if (_scanHistoryDao != null) {
      return _scanHistoryDao;
    } else {
      synchronized(this) {
        if(_scanHistoryDao == null) {
          _scanHistoryDao = new ScanHistoryDao_Impl(this);
        }
        return _scanHistoryDao;
      }
    }
  }
}
