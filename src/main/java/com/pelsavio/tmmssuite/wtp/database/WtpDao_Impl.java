package com.pelsavio.tmmssuite.wtp.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room implementation of WtpDao. Every write runs in a Room transaction so that the observed
 * lists are refreshed when it ends.
 */
public final class WtpDao_Impl implements WtpDao {
  private final RoomDatabase __db;

  public WtpDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  private void execWrite(String sql, Object... args) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __db.getOpenHelper().getWritableDatabase().execSQL(sql, args);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  private void insertOrReplace(String table, ContentValues values) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      __db.getOpenHelper().getWritableDatabase().insert(table, SQLiteDatabase.CONFLICT_REPLACE, values);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  private List<HistoryEntity> readHistory(String sql) {
    final Cursor _cursor = __db.query(sql, null);
    try {
      final List<HistoryEntity> _result = new ArrayList<HistoryEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final HistoryEntity _item = new HistoryEntity();
        _item.id = _cursor.getString(_cursor.getColumnIndexOrThrow("_id"));
        _item.url = _cursor.getString(_cursor.getColumnIndexOrThrow("URL"));
        _item.pkgName = _cursor.getString(_cursor.getColumnIndexOrThrow("PkgName"));
        _item.type = _cursor.getInt(_cursor.getColumnIndexOrThrow("Type"));
        _item.category = _cursor.getInt(_cursor.getColumnIndexOrThrow("Category"));
        _item.level = _cursor.getInt(_cursor.getColumnIndexOrThrow("Level"));
        _item.dateCreated = _cursor.getLong(_cursor.getColumnIndexOrThrow("DateCreated"));
        _item.purged = _cursor.getInt(_cursor.getColumnIndexOrThrow("Purged"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  private List<BwListEntity> readBwList(int type) {
    final Cursor _cursor = __db.query("SELECT * FROM WtpBWList WHERE Type = ?", new Object[] {type});
    try {
      final List<BwListEntity> _result = new ArrayList<BwListEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BwListEntity _item = new BwListEntity();
        _item.id = _cursor.getString(_cursor.getColumnIndexOrThrow("_id"));
        _item.url = _cursor.getString(_cursor.getColumnIndexOrThrow("URL"));
        _item.name = _cursor.getString(_cursor.getColumnIndexOrThrow("Name"));
        _item.type = _cursor.getInt(_cursor.getColumnIndexOrThrow("Type"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public LiveData<List<HistoryEntity>> observeHistory() {
    return __db.getInvalidationTracker().createLiveData(new String[] {"WtpHistory"}, false,
        new Callable<List<HistoryEntity>>() {
          @Override
          public List<HistoryEntity> call() {
            return readHistory("SELECT * FROM WtpHistory WHERE Purged = 0 ORDER BY DateCreated DESC");
          }
        });
  }

  @Override
  public LiveData<List<HistoryEntity>> observeAll() {
    return __db.getInvalidationTracker().createLiveData(new String[] {"WtpHistory"}, false,
        new Callable<List<HistoryEntity>>() {
          @Override
          public List<HistoryEntity> call() {
            return readHistory("SELECT * FROM WtpHistory ORDER BY DateCreated DESC");
          }
        });
  }

  @Override
  public void deleteByPkgName(String pkgName) {
    execWrite("DELETE FROM WtpHistory WHERE PkgName = ?", pkgName);
  }

  @Override
  public void clearAll() {
    execWrite("UPDATE WtpHistory SET Purged = 1");
  }

  @Override
  public int count() {
    final Cursor _cursor = __db.query("SELECT COUNT(*) FROM WtpHistory WHERE Purged = 0", null);
    try {
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public void deleteAll() {
    execWrite("DELETE FROM WtpHistory");
  }

  @Override
  public void deleteById(long id) {
    execWrite("DELETE FROM WtpHistory WHERE _id = ?", String.valueOf(id));
  }

  @Override
  public void insertHistory(HistoryEntity entity) {
    final ContentValues _values = new ContentValues();
    _values.put("_id", entity.id);
    _values.put("URL", entity.url);
    _values.put("PkgName", entity.pkgName);
    _values.put("Type", entity.type);
    _values.put("Category", entity.category);
    _values.put("Level", entity.level);
    _values.put("DateCreated", entity.dateCreated);
    _values.put("Purged", entity.purged);
    insertOrReplace("WtpHistory", _values);
  }

  @Override
  public void insertCache(CacheEntity entity) {
    final ContentValues _values = new ContentValues();
    _values.put("_id", entity.id);
    _values.put("URL", entity.url);
    _values.put("Type", entity.type);
    _values.put("Category", entity.category);
    _values.put("Level", entity.level);
    _values.put("Score", entity.score);
    _values.put("WildcardLevel", entity.wildcardLevel);
    _values.put("TTL", entity.ttl);
    _values.put("DateCreated", entity.dateCreated);
    insertOrReplace("WtpCache", _values);
  }

  @Override
  public void deleteByUrl(String url) {
    execWrite("DELETE FROM WtpCache WHERE URL = ?", url);
  }

  @Override
  public List<CacheEntity> getAll() {
    final Cursor _cursor = __db.query("SELECT * FROM WtpCache", null);
    try {
      final List<CacheEntity> _result = new ArrayList<CacheEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CacheEntity _item = new CacheEntity();
        _item.id = _cursor.getString(_cursor.getColumnIndexOrThrow("_id"));
        _item.url = _cursor.getString(_cursor.getColumnIndexOrThrow("URL"));
        _item.type = _cursor.getInt(_cursor.getColumnIndexOrThrow("Type"));
        _item.category = _cursor.getInt(_cursor.getColumnIndexOrThrow("Category"));
        _item.level = _cursor.getInt(_cursor.getColumnIndexOrThrow("Level"));
        _item.score = _cursor.getInt(_cursor.getColumnIndexOrThrow("Score"));
        _item.wildcardLevel = _cursor.getInt(_cursor.getColumnIndexOrThrow("WildcardLevel"));
        _item.ttl = _cursor.getLong(_cursor.getColumnIndexOrThrow("TTL"));
        _item.dateCreated = _cursor.getLong(_cursor.getColumnIndexOrThrow("DateCreated"));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  @Override
  public List<BwListEntity> getWhitelistByType(int type) {
    return readBwList(type);
  }

  @Override
  public LiveData<List<BwListEntity>> observeWhitelistByType(final int type) {
    return __db.getInvalidationTracker().createLiveData(new String[] {"WtpBWList"}, false,
        new Callable<List<BwListEntity>>() {
          @Override
          public List<BwListEntity> call() {
            return readBwList(type);
          }
        });
  }

  @Override
  public void insertWhitelist(BwListEntity entity) {
    final ContentValues _values = new ContentValues();
    _values.put("_id", entity.id);
    _values.put("URL", entity.url);
    _values.put("Name", entity.name);
    _values.put("Type", entity.type);
    insertOrReplace("WtpBWList", _values);
  }

  @Override
  public void updateWhitelist(String id, String url, String name) {
    execWrite("UPDATE WtpBWList SET URL = ?, Name = ? WHERE _id = ?", url, name, id);
  }

  @Override
  public void deleteWhitelistByUrl(String url) {
    execWrite("DELETE FROM WtpBWList WHERE URL = ?", url);
  }

  @Override
  public void clearWhitelist(int type) {
    execWrite("DELETE FROM WtpBWList WHERE Type = ?", type);
  }
}
