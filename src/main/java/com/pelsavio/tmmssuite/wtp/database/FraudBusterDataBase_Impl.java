/*
 * Room database for a single table, smsFma_v2, at schema version 2. Room calls createOpenHelper
 * while building the database. The delegate it installs creates or drops the table, notifies
 * registered callbacks on create, open and destructive migration, and checks on open that the
 * columns on disk match the expected ones. clearAllTables deletes every row, and the invalidation
 * tracker watches only this table so observers are told about changes.
 */
package com.pelsavio.tmmssuite.wtp.database;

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

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FraudBusterDataBase_Impl extends FraudBusterDataBase {
  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread, since the delete, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `smsFma_v2`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // Runs after the transaction has ended so the write-ahead log is copied into the main file
      // before VACUUM compacts it; VACUUM cannot run inside a transaction, hence the check.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no full-text shadow tables or views to translate into
    // table names.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "smsFma_v2");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 is the schema version; a file at another version goes through Room's migration
    // handling before onValidateSchema runs.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smsFma_v2` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `smsSha1` TEXT NOT NULL, `batchId` INTEGER NOT NULL, `senderId` TEXT NOT NULL, `fmaRes` TEXT NOT NULL, `source` TEXT NOT NULL, `expireDate` INTEGER NOT NULL, `alreadyExposed` INTEGER NOT NULL, `date` INTEGER NOT NULL, `isDetectedBefore` INTEGER NOT NULL)");
        // Room stores the identity hash in row 42 and compares it with the expected hash on every
        // open, to detect a schema that changed without a version bump.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '8b1e338707b4a0e235c0368382b46137')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `smsFma_v2`");
        // Called when Room drops and recreates the table for lack of a migration path, so
        // listeners can react to the lost data.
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
        // The database is recorded and the invalidation tracker set up before user callbacks run,
        // so any queries they make are tracked.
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
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsSmsFmaV2 = new HashMap<String, TableInfo.Column>(10);
        // Every column is declared not null; only _id has primary-key position 1 and the others 0,
        // matching the CREATE TABLE above.
        _columnsSmsFmaV2.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("smsSha1", new TableInfo.Column("smsSha1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("batchId", new TableInfo.Column("batchId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("senderId", new TableInfo.Column("senderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("fmaRes", new TableInfo.Column("fmaRes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("expireDate", new TableInfo.Column("expireDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("alreadyExposed", new TableInfo.Column("alreadyExposed", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsSmsFmaV2.put("isDetectedBefore", new TableInfo.Column("isDetectedBefore", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSmsFmaV2 = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSmsFmaV2 = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSmsFmaV2 = new TableInfo("smsFma_v2", _columnsSmsFmaV2, _foreignKeysSmsFmaV2, _indicesSmsFmaV2);
        // Reads the live table description from SQLite; any difference in columns, foreign keys or
        // indices yields a failed result carrying both descriptions, which Room turns into an
        // exception.
        final TableInfo _existingSmsFmaV2 = TableInfo.read(_db, "smsFma_v2");
        if (!_infoSmsFmaV2.equals(_existingSmsFmaV2)) {
          return new RoomOpenHelper.ValidationResult(false, "smsFma_v2(com.pelsavio.tmmssuite.wtp.database.SmsFmaEntry).\n"
                  + " Expected:\n" + _infoSmsFmaV2 + "\n"
                  + " Found:\n" + _existingSmsFmaV2);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "8b1e338707b4a0e235c0368382b46137", "d79f9710aed408c6112eb3f729877d06");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory comes from the configuration, so the SQLite implementation is chosen by whoever
    // built the database.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    // No automatic migrations are declared, so version changes rely on migrations passed to the
    // builder.
    return Arrays.asList();
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Lets Room verify, when the database is built, that every type converter the DAO needs was
    // supplied.
    _typeConvertersMap.put(SmsFmaDao.class, SmsFmaDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
