package com.pelsavio.tmmssuite.wifisecurity.database

import androidx.room.Dao

/**
 * Access to the wifi_history table; nothing reads or writes it yet.
 */
@Dao
interface WifiDao
