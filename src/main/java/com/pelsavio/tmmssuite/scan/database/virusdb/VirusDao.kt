package com.pelsavio.tmmssuite.scan.database.virusdb

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface VirusDao {
    @get:Query("SELECT * FROM detected")
    val all: List<MalwareRecord>?

    @get:Query("SELECT COUNT(*) FROM detected")
    val count: Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(record: MalwareRecord)

    @Query("SELECT * FROM detected WHERE malwarePackageName = :pkgName LIMIT 1")
    fun findByPkgName(pkgName: String): MalwareRecord?

    @Query("DELETE FROM detected")
    fun deleteAll()

    @Query("DELETE FROM detected WHERE _id = :id")
    fun deleteById(id: String)

    @Query("DELETE FROM detected WHERE malwarePackageName = :pkgName")
    fun deleteByPkgName(pkgName: String)
}
