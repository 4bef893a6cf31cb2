package com.pelsavio.tmmssuite.scan.database.scandb.history

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * One line of the scan history. [appType] is 1 for an installed app and 2 for a package file,
 * [scanType] 1 for a real-time and 2 for a manual scan.
 */
@Entity(tableName = "scan_history")
data class ScanHistoryEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val packageName: String?,
    @ColumnInfo(name = "AppName") val appName: String?,
    @ColumnInfo(name = "FileLocate") val fileLocate: String?,
    @ColumnInfo(name = "ScanTime") val scanTime: Long,
    @ColumnInfo(name = "AppType") val appType: Int,
    @ColumnInfo(name = "ScanType") val scanType: Int,
    @ColumnInfo(name = "MarsLeak") val marsLeak: String?,
    @ColumnInfo(name = "MarsPrivacyRiskLevel") val privacyLevel: Int,
    @ColumnInfo(name = "VirusName") val virusName: String?,
    @ColumnInfo(name = "MarsNewAddLeak") val newAddLeak: String?,
    @ColumnInfo(name = "MarsNewAddPrivacyLevel") val newAddPrivacyLevel: Int,
    @ColumnInfo(name = "Purged") val purged: Int
) {
    /** A new line with a fresh random id. */
    constructor(
        packageName: String?, appName: String?, fileLocate: String?, scanTime: Long, appType: Int,
        scanType: Int, marsLeak: String?, privacyLevel: Int, virusName: String?, newAddLeak: String?,
        newAddPrivacyLevel: Int, purged: Int
    ) : this(
        UUID.randomUUID().toString(), packageName, appName, fileLocate, scanTime, appType, scanType,
        marsLeak, privacyLevel, virusName, newAddLeak, newAddPrivacyLevel, purged
    )

    fun summary(): String = "[$packageName, $appName, $fileLocate, level $privacyLevel, virus $virusName]"
}
