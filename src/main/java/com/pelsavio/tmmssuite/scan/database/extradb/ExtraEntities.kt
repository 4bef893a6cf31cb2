package com.pelsavio.tmmssuite.scan.database.extradb

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/** A repacked app found by the last scan, with the original app it was made from. */
@Entity(tableName = "repackApps")
data class ExtraScanEntity(
    @PrimaryKey @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "pkg_name") val pkgName: String?,
    @ColumnInfo(name = "app_name") val appName: String?,
    @ColumnInfo(name = "app_file_type") val appFileType: Int,
    @ColumnInfo(name = "ori_sha1") val oriSha1: String,
    @ColumnInfo(name = "ori_label") val oriLabel: String,
    @ColumnInfo(name = "ori_url") val oriUrl: String,
    @ColumnInfo(name = "ori_website") val oriWebsite: String,
    @ColumnInfo(name = "ori_pkg_name") val oriPkgName: String,
    @ColumnInfo(name = "ori_category") val oriCategory: Int,
    @ColumnInfo(name = "is_original") val isOriginal: Int,
    @ColumnInfo(name = "mars_result_code") val marsResultCode: Int,
    @ColumnInfo(name = "mars_privacy_risk_level") val marsPrivacyRiskLevel: Int,
    @ColumnInfo(name = "mars_leak_bitmap") val marsLeakBitmap: String?,
    @ColumnInfo(name = "mars_timestamp") val marsTimestamp: Long
)

/** A vulnerable app found by the last scan, its risk and the vulnerabilities by severity. */
@Entity(tableName = "vulApps")
data class ExtraSettingEntity(
    @PrimaryKey @ColumnInfo(name = "file_path") val filePath: String,
    @ColumnInfo(name = "pkg_name") val pkgName: String,
    @ColumnInfo(name = "app_name") val appName: String,
    @ColumnInfo(name = "app_file_type") val appFileType: Int,
    @ColumnInfo(name = "risk") val risk: Int,
    @ColumnInfo(name = "bitmap") val bitmap: String,
    @ColumnInfo(name = "high_list") val highList: String,
    @ColumnInfo(name = "medium_list") val mediumList: String,
    @ColumnInfo(name = "low_list") val lowList: String,
    @ColumnInfo(name = "mars_result_code") val marsResultCode: Int,
    @ColumnInfo(name = "mars_privacy_risk_level") val marsPrivacyRiskLevel: Int,
    @ColumnInfo(name = "mars_leak_bitmap") val marsLeakBitmap: String?,
    @ColumnInfo(name = "mars_timestamp") val marsTimestamp: Long
)
