/*
 * Room database implementation for a single wifi_history table at schema version 1.
 * createOpenHelper builds the open callback that creates, drops, validates and opens the schema,
 * then hands it to the configured SQLite helper factory. createInvalidationTracker watches the
 * same table so observers learn of its changes. clearAllTables empties the table and compacts the
 * file, and the remaining overrides report the DAO's type converters and declare no
 * auto-migrations.
 */
package com.pelsavio.tmmssuite.wifisecurity.database;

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

@SuppressWarnings({"unchecked", "deprecation"})
public final class WifiDataBase_Impl extends WifiDataBase {

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 is the schema version Room compares with the stored file to decide whether
    // migrations run.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Only WifiSSID may be null; _id is the text primary key, so inserting a row with an
        // existing _id conflicts.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `wifi_history` (`_id` TEXT NOT NULL, `WifiSSID` TEXT, `WifiSuspicious` INTEGER NOT NULL, `WifiPassword` INTEGER NOT NULL, `WifiIssues` INTEGER NOT NULL, `CheckDate` INTEGER NOT NULL, PRIMARY KEY(`_id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The identity hash written here must equal the first string passed to RoomOpenHelper
        // below, because Room reads it back on open to detect a changed schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c1ee4ef4ddf36f013b668f09cff985d1')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `wifi_history`");
        // Listeners are told after the drop so they can react to the lost data; a null list means
        // none were registered.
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
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback
        // can already query and observe the table.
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
        // Removes full-text-search sync triggers before a migration step runs.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // The expected columns mirror the CREATE statement in type, not-null flag and primary-key
        // position, with _id at position 1 and every other column at 0.
        final HashMap<String, TableInfo.Column> _columnsWifiHistory = new HashMap<String, TableInfo.Column>(6);
        _columnsWifiHistory.put("_id", new TableInfo.Column("_id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiHistory.put("WifiSSID", new TableInfo.Column("WifiSSID", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiHistory.put("WifiSuspicious", new TableInfo.Column("WifiSuspicious", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiHistory.put("WifiPassword", new TableInfo.Column("WifiPassword", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiHistory.put("WifiIssues", new TableInfo.Column("WifiIssues", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWifiHistory.put("CheckDate", new TableInfo.Column("CheckDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWifiHistory = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWifiHistory = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWifiHistory = new TableInfo("wifi_history", _columnsWifiHistory, _foreignKeysWifiHistory, _indicesWifiHistory);
        final TableInfo _existingWifiHistory = TableInfo.read(_db, "wifi_history");
        // Any difference in columns, foreign keys or indices gives a failed result whose message
        // lists both the expected and the found layout.
        if (! _infoWifiHistory.equals(_existingWifiHistory)) {
          return new RoomOpenHelper.ValidationResult(false, "wifi_history(com.pelsavio.tmmssuite.wifisecurity.database.WifiEntry).\n"
                  + " Expected:\n" + _infoWifiHistory + "\n"
                  + " Found:\n" + _existingWifiHistory);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "c1ee4ef4ddf36f013b668f09cff985d1", "6b7e09c533811373c96c85f761721ba1");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // There are no shadow or view tables, so only changes to wifi_history invalidate observers.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "wifi_history");
  }

  @Override
  public void clearAllTables() {
    // This must run off the main thread because it opens the writable database and runs blocking
    // SQL.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `wifi_history`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM sit in finally, so they run even when the delete fails. VACUUM
      // is skipped while an outer transaction is still open, because SQLite refuses it inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Maps the DAO class to the converter classes its implementation reports it needs.
    _typeConvertersMap.put(WifiDao.class, WifiDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // The empty spec set above and this empty list mean no auto-migrations are declared.
    return Arrays.asList();
  }
}
