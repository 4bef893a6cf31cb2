package com.pelsavio.tmmssuite.wifisecurity.database

import androidx.room.Dao

/**
 * Access to the wifi_history table; it declares no queries.
 */
@Dao
interface WifiDao
