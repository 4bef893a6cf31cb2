package com.pelsavio.tmmssuite.scan.database.scandb.trust

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An app (type 1) or package file (type 2) the user trusts; trusted targets are not counted as
 * risks. The leak bitmap and risk level the app had when it was approved sit in [signHash] and
 * [size].
 */
@Entity(tableName = "privacy_approved_list")
data class PrivacyApprovedEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val packageName: String?,
    @ColumnInfo(name = "MarsLeak") val signHash: String?,
    @ColumnInfo(name = "VersionCode") val versionCode: Int,
    @ColumnInfo(name = "VersionName") val appVersion: String?,
    @ColumnInfo(name = "AppName") val appName: String?,
    @ColumnInfo(name = "FileLocate") val path: String?,
    @ColumnInfo(name = "MarsPrivacyRiskLevel") val size: Int,
    @ColumnInfo(name = "MarsNewAddLeak") val sha1: String?,
    @ColumnInfo(name = "MarsNewAddPrivacyLevel") val isSystemApp: Int,
    @ColumnInfo(name = "Type") val type: Int
)

/** An app version whose certificate the managing server approved. */
@Entity(tableName = "mdm_approved_list")
data class MdmApprovedEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "PackageName") val packageName: String,
    @ColumnInfo(name = "CertHash") val certHash: String,
    @ColumnInfo(name = "VersionCode") val versionCode: Int
)
