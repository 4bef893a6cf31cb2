package com.pelsavio.tmmssuite.scan.database.scandb.history

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ScanHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entity: ScanHistoryEntity)

    @Query("SELECT * FROM scan_history WHERE _id = :id")
    fun getById(id: String): ScanHistoryEntity?

    @Query("SELECT * FROM scan_history ORDER BY ScanTime DESC")
    fun getAll(): List<ScanHistoryEntity>

    /** The newest [limit] lines since [since], leaving out scan type [skippedScanType]. */
    @Query("SELECT * FROM scan_history WHERE ScanType != :skippedScanType AND Purged = :purged AND ScanTime >= :since ORDER BY ScanTime DESC LIMIT :limit")
    fun getRecent(limit: Int, skippedScanType: Int, purged: Int, since: Long): List<ScanHistoryEntity>

    @Query("DELETE FROM scan_history WHERE _id = :id")
    fun deleteById(id: String)
}
