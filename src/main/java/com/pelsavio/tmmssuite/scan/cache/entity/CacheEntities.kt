package com.pelsavio.tmmssuite.scan.cache.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The engine task key of a scanned target. [name] is the file path of a storage file (version 0)
 * or the package name of an app.
 */
@Entity(tableName = "mars_sdk_task_key", primaryKeys = ["name", "version_code", "file_size", "last_modified"])
data class ScanPathEntry(
    @ColumnInfo(name = "name") val name: String,
    @ColumnInfo(name = "version_code") val versionCode: Int,
    @ColumnInfo(name = "file_size") val fileSize: Long,
    @ColumnInfo(name = "last_modified") val lastModified: Long,
    @ColumnInfo(name = "task_key") val taskKey: String
)

/**
 * The local result of a scanned target under one pattern version. [flag] 1 marks a result that has
 * a digest, kept in [path].
 */
@Entity(tableName = "local_scan_returns", primaryKeys = ["package_name", "version_code", "file_size", "last_modified"])
data class ScanCacheEntry(
    @ColumnInfo(name = "package_name") val packageName: String,
    @ColumnInfo(name = "version_code") val versionCode: Int,
    @ColumnInfo(name = "file_size") val fileSize: Long,
    @ColumnInfo(name = "last_modified") val lastModified: Long,
    @ColumnInfo(name = "is_malware") val flag: Int,
    @ColumnInfo(name = "malware_name") val path: String?,
    @ColumnInfo(name = "pattern_version_code") val patternVersion: String?,
    @ColumnInfo(name = "scanned_time") val scannedTime: Long
)
