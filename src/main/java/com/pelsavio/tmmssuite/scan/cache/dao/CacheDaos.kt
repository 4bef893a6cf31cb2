package com.pelsavio.tmmssuite.scan.cache.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.pelsavio.tmmssuite.scan.cache.entity.ScanCacheEntry
import com.pelsavio.tmmssuite.scan.cache.entity.ScanPathEntry

@Dao
interface MarsTaskKeyDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: ScanPathEntry)

    /** Task keys of a storage file. */
    @Query("SELECT task_key FROM mars_sdk_task_key WHERE name = :path AND version_code = 0 AND file_size = :size AND last_modified = :modified")
    fun findPaths(path: String, size: Long, modified: Long): List<String>

    /** Task keys of an app version. */
    @Query("SELECT task_key FROM mars_sdk_task_key WHERE name = :pkgName AND version_code = :versionCode AND file_size = :size AND last_modified = :modified")
    fun findPaths(pkgName: String, size: Long, modified: Long, versionCode: Int): List<String>
}

@Dao
interface LocalScanReturnDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(entry: ScanCacheEntry)

    /** Results of a storage file. */
    @Query("SELECT * FROM local_scan_returns WHERE package_name = :path AND version_code = 0 AND file_size = :size AND last_modified = :modified")
    fun findEntries(path: String, size: Long, modified: Long): List<ScanCacheEntry>

    /** Results of an app version. */
    @Query("SELECT * FROM local_scan_returns WHERE package_name = :pkgName AND version_code = :versionCode AND file_size = :size AND last_modified = :modified")
    fun findEntries(pkgName: String, versionCode: Int, size: Long, modified: Long): List<ScanCacheEntry>
}
