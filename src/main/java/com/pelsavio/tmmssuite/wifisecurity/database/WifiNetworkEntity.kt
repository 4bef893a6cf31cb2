package com.pelsavio.tmmssuite.wifisecurity.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One checked Wi-Fi network in the wifi_history table.
 */
@Entity(tableName = "wifi_history")
data class WifiNetworkEntity(
    @PrimaryKey @ColumnInfo(name = "_id") val id: String,
    @ColumnInfo(name = "WifiSSID") val ssid: String?,
    @ColumnInfo(name = "WifiSuspicious") val suspicious: Int,
    @ColumnInfo(name = "WifiPassword") val password: Int,
    @ColumnInfo(name = "WifiIssues") val issues: Int,
    @ColumnInfo(name = "CheckDate") val checkDate: Long
)
