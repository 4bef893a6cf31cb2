package com.pelsavio.tmmssuite.wtp.database;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import java.util.List;

/**
 * Access to the block history (WtpHistory), the URL lists (WtpBWList) and the URL rating cache
 * (WtpCache). Purged history rows are hidden from the history view but still counted by
 * observeAll.
 */
@Dao
public interface WtpDao {
    @Query("SELECT * FROM WtpHistory WHERE Purged = 0 ORDER BY DateCreated DESC")
    LiveData<List<HistoryEntity>> observeHistory();

    @Query("SELECT * FROM WtpHistory ORDER BY DateCreated DESC")
    LiveData<List<HistoryEntity>> observeAll();

    @Query("DELETE FROM WtpHistory WHERE PkgName = :pkgName")
    void deleteByPkgName(String pkgName);

    @Query("UPDATE WtpHistory SET Purged = 1")
    void clearAll();

    @Query("SELECT COUNT(*) FROM WtpHistory WHERE Purged = 0")
    int count();

    @Query("DELETE FROM WtpHistory")
    void deleteAll();

    @Query("DELETE FROM WtpHistory WHERE _id = :id")
    void deleteById(long id);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertHistory(HistoryEntity entity);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertCache(CacheEntity entity);

    @Query("DELETE FROM WtpCache WHERE URL = :url")
    void deleteByUrl(String url);

    @Query("SELECT * FROM WtpCache")
    List<CacheEntity> getAll();

    @Query("SELECT * FROM WtpBWList WHERE Type = :type")
    List<BwListEntity> getWhitelistByType(int type);

    @Query("SELECT * FROM WtpBWList WHERE Type = :type")
    LiveData<List<BwListEntity>> observeWhitelistByType(int type);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertWhitelist(BwListEntity entity);

    @Query("UPDATE WtpBWList SET URL = :url, Name = :name WHERE _id = :id")
    void updateWhitelist(String id, String url, String name);

    @Query("DELETE FROM WtpBWList WHERE URL = :url")
    void deleteWhitelistByUrl(String url);

    @Query("DELETE FROM WtpBWList WHERE Type = :type")
    void clearWhitelist(int type);
}
