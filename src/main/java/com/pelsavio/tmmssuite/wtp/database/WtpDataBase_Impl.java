/*
 * Connects the four WTP tables (WtpHistory, WtpBWList, WtpCache, TrustedWifi) to Room's SQLite
 * open process and hands out a single DAO. createOpenHelper builds a RoomOpenHelper whose delegate
 * creates, drops, opens and checks the schema as Room creates, upgrades or opens the database
 * file. onOpen stores the live handle in mDatabase and starts the invalidation tracker, which
 * watches the four tables named in createInvalidationTracker. Because of this, the table names
 * must match across createAllTables, dropAllTables, onValidateSchema, createInvalidationTracker
 * and clearAllTables. getDao lazily builds one WtpDao_Impl bound to this database and reuses it
 * afterwards.
 */
package com.pelsavio.tmmssuite.wtp.database;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WtpDataBase_Impl extends WtpDataBase {
  /**
   * Holds the lazily built DAO. It is volatile so that the unlocked null check in getDao sees a
   * fully published instance created by another thread.
   */
  private volatile WtpDao _wtpDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 13 is the schema version that Room compares with the file on disk to choose between
    // onCreate and the migration path. The first of the two hash strings passed at the end must
    // equal the value that createAllTables writes into room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(13) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every table keys its rows by a non-null TEXT _id. Integer columns are NOT NULL, while
        // text columns such as URL may be null. onValidateSchema expects exactly these types and
        // nullabilities.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpHistory` (`_id` TEXT NOT NULL, `URL` TEXT, `PkgName` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, `Purged` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_WtpHistory_PkgName` ON `WtpHistory` (`PkgName`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpBWList` (`_id` TEXT NOT NULL, `URL` TEXT, `Name` TEXT, `Type` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_WtpBWList_URL` ON `WtpBWList` (`URL`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WtpCache` (`_id` TEXT NOT NULL, `URL` TEXT, `Type` INTEGER NOT NULL, `Category` INTEGER NOT NULL, `Level` INTEGER NOT NULL, `Score` INTEGER NOT NULL, `WildcardLevel` INTEGER NOT NULL, `TTL` INTEGER NOT NULL, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `TrustedWifi` (`_id` TEXT NOT NULL, `Bssid` TEXT, `Name` TEXT, `DateCreated` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_TrustedWifi_Bssid` ON `TrustedWifi` (`Bssid`)");
        // room_master_table keeps one row, id 42, holding the identity hash that Room checks on
        // open. INSERT OR REPLACE keeps it to a single row even if this runs again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a72ae362293c1d5670a049e0ca503cb7')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `WtpHistory`");
        _db.execSQL("DROP TABLE IF EXISTS `WtpBWList`");
        _db.execSQL("DROP TABLE IF EXISTS `WtpCache`");
        _db.execSQL("DROP TABLE IF EXISTS `TrustedWifi`");
        // Only the four entity tables are dropped, and then each registered callback is told that
        // a destructive migration wiped the data. The null check covers the case where no
        // callbacks were added.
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
        // Stores the open handle for the base class and starts change tracking on it before any
        // callback runs, so the callbacks see a database that is already tracked.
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
        // Removes FTS sync triggers before any migration step runs against the file.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(
          SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table in turn and compares it with what TableInfo.read
        // finds in the file. The first mismatch returns a failed result naming the table, its
        // entity class and both shapes, and Room then refuses to open the database. The Column
        // arguments are name, SQL type, not-null flag, primary-key position (1 for _id, 0
        // otherwise), default value and origin.
        final HashMap<String, TableInfo.Column> _columnsWtpHistory = new HashMap<String, TableInfo.Column>(8);
        _columnsWtpHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("PkgName", new TableInfo.Column("PkgName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpHistory.put("Purged", new TableInfo.Column("Purged", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpHistory = new HashSet<TableInfo.Index>(1);
        // This non-unique ascending index must match the CREATE INDEX statement in
        // createAllTables, or validation fails.
        _indicesWtpHistory.add(new TableInfo.Index("index_WtpHistory_PkgName", false, Arrays.asList("PkgName"), Arrays.asList("ASC")));
        final TableInfo _infoWtpHistory = new TableInfo("WtpHistory", _columnsWtpHistory, _foreignKeysWtpHistory, _indicesWtpHistory);
        final TableInfo _existingWtpHistory = TableInfo.read(_db, "WtpHistory");
        if (! _infoWtpHistory.equals(_existingWtpHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpHistory(com.pelsavio.tmmssuite.wtp.database.WtpHistoryEntry).\n"
                  + " Expected:\n" + _infoWtpHistory + "\n"
                  + " Found:\n" + _existingWtpHistory);
        }
        final HashMap<String, TableInfo.Column> _columnsWtpBWList = new HashMap<String, TableInfo.Column>(4);
        _columnsWtpBWList.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpBWList.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpBWList = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWtpBWList = new HashSet<TableInfo.Index>(1);
        _indicesWtpBWList.add(new TableInfo.Index("index_WtpBWList_URL", false, Arrays.asList("URL"), Arrays.asList("ASC")));
        final TableInfo _infoWtpBWList = new TableInfo("WtpBWList", _columnsWtpBWList, _foreignKeysWtpBWList, _indicesWtpBWList);
        final TableInfo _existingWtpBWList = TableInfo.read(_db, "WtpBWList");
        if (! _infoWtpBWList.equals(_existingWtpBWList)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpBWList(com.pelsavio.tmmssuite.wtp.database.WtpBWEntry).\n"
                  + " Expected:\n" + _infoWtpBWList + "\n"
                  + " Found:\n" + _existingWtpBWList);
        }
        final HashMap<String, TableInfo.Column> _columnsWtpCache = new HashMap<String, TableInfo.Column>(9);
        _columnsWtpCache.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("URL", new TableInfo.Column("URL", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Type", new TableInfo.Column("Type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Category", new TableInfo.Column("Category", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Level", new TableInfo.Column("Level", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("Score", new TableInfo.Column("Score", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("WildcardLevel", new TableInfo.Column("WildcardLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("TTL", new TableInfo.Column("TTL", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWtpCache.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWtpCache = new HashSet<TableInfo.ForeignKey>(0);
        // WtpCache has no index, so an empty set is expected here. Adding an index in
        // createAllTables alone would make this check fail.
        final HashSet<TableInfo.Index> _indicesWtpCache = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWtpCache = new TableInfo("WtpCache", _columnsWtpCache, _foreignKeysWtpCache, _indicesWtpCache);
        final TableInfo _existingWtpCache = TableInfo.read(_db, "WtpCache");
        if (! _infoWtpCache.equals(_existingWtpCache)) {
          return new RoomOpenHelper.ValidationResult(false, "WtpCache(com.pelsavio.tmmssuite.wtp.database.WtpCacheEntry).\n"
                  + " Expected:\n" + _infoWtpCache + "\n"
                  + " Found:\n" + _existingWtpCache);
        }
        final HashMap<String, TableInfo.Column> _columnsTrustedWifi = new HashMap<String, TableInfo.Column>(4);
        _columnsTrustedWifi.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("Bssid", new TableInfo.Column("Bssid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("Name", new TableInfo.Column("Name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsTrustedWifi.put("DateCreated", new TableInfo.Column("DateCreated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTrustedWifi = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTrustedWifi = new HashSet<TableInfo.Index>(1);
        _indicesTrustedWifi.add(new TableInfo.Index("index_TrustedWifi_Bssid", false, Arrays.asList("Bssid"), Arrays.asList("ASC")));
        final TableInfo _infoTrustedWifi = new TableInfo("TrustedWifi", _columnsTrustedWifi, _foreignKeysTrustedWifi, _indicesTrustedWifi);
        final TableInfo _existingTrustedWifi = TableInfo.read(_db, "TrustedWifi");
        if (! _infoTrustedWifi.equals(_existingTrustedWifi)) {
          return new RoomOpenHelper.ValidationResult(false, "TrustedWifi(com.pelsavio.tmmssuite.wtp.database.TrustedWifiEntry).\n"
                  + " Expected:\n" + _infoTrustedWifi + "\n"
                  + " Found:\n" + _existingTrustedWifi);
        }
        // Reached only when all four tables matched their expected shapes.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a72ae362293c1d5670a049e0ca503cb7", "4a32d6ea7d03a75c77f11337a0ef03ec");
    // The SQLite helper receives the configured file name and uses the RoomOpenHelper as its
    // callback, so the delegate methods above run through its create, upgrade and open hooks.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration decides which concrete helper implementation is
    // used.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow tables or views, so both maps are empty, and change notifications come
    // only from the four named tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WtpHistory","WtpBWList","WtpCache","TrustedWifi");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the database was built to allow main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All four DELETE statements share one transaction, so an exception part way through leaves
      // every table as it was.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WtpHistory`");
      _db.execSQL("DELETE FROM `WtpBWList`");
      _db.execSQL("DELETE FROM `WtpCache`");
      _db.execSQL("DELETE FROM `TrustedWifi`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block ends the transaction even on failure and then runs a full WAL checkpoint
      // so the deletions reach the main database file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open, for example when clearAllTables was called inside another transaction.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the type converters its implementation declares, so Room can check
    // them against the converters it was given.
    _typeConvertersMap.put(WtpDao.class, WtpDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migrations are declared, so both the spec set and the migration list are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList();
  }

  @Override
  public WtpDao getDao() {
    // The fast path skips the lock once the DAO exists. The second check inside synchronized(this)
    // stops two threads that both saw null from each creating a DAO.
    if (_wtpDao != null) {
      return _wtpDao;
    } else {
      synchronized(this) {
        if(_wtpDao == null) {
          _wtpDao = new WtpDao_Impl(this);
        }
        return _wtpDao;
      }
    }
  }
}
