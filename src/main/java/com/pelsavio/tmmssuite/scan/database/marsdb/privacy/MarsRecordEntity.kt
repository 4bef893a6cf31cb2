package com.pelsavio.tmmssuite.scan.database.marsdb.privacy

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The privacy finding of one app or file. [status] is the privacy risk level (1 low, 2 medium,
 * 3 high); [marsLeak] is the leak bitmap the engine returned.
 */
@Entity(tableName = "mars_record")
data class MarsRecordEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val pkgName: String?,
    @ColumnInfo(name = "AppName") val appName: String?,
    @ColumnInfo(name = "FilePath") val filePath: String?,
    @ColumnInfo(name = "IsInstalled") val isInstalled: Int,
    @ColumnInfo(name = "MarsResultCode") val marsResultCode: Int,
    @ColumnInfo(name = "MarsLeak") val marsLeak: String?,
    @ColumnInfo(name = "MarsPrivacyRiskLevel") val status: Int,
    @ColumnInfo(name = "VirusName") val virusName: String?,
    @ColumnInfo(name = "MarsNewAddLeak") val newAddLeak: String?,
    @ColumnInfo(name = "MarsNewAddPrivacyLevel") val newAddPrivacyLevel: Int
)
