package com.pelsavio.tmmssuite.scan.database.marsdb.privacy

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrivacyDao {
    /** Number of records of the privacy risk level [level]. */
    @Query("SELECT COUNT(*) FROM mars_record WHERE MarsPrivacyRiskLevel = :level")
    fun countById(level: Int): Int

    @Query("SELECT COUNT(*) FROM mars_record")
    fun getCount(): Int

    @Query("SELECT * FROM mars_record")
    fun getAll(): List<MarsRecordEntity>?

    @Query("SELECT * FROM mars_record WHERE _id = :id")
    fun getById(id: String?): MarsRecordEntity?

    @Query("SELECT * FROM mars_record WHERE PackageName = :pkgName LIMIT 1")
    fun getByPkgName(pkgName: String?): MarsRecordEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: MarsRecordEntity)

    @Query("DELETE FROM mars_record WHERE _id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM mars_record WHERE PackageName = :pkgName")
    fun deleteByPkgName(pkgName: String)

    @Query("DELETE FROM mars_record")
    fun deleteAll()
}
