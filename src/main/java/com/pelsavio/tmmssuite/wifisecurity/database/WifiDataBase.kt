/*
 * Declares the Room database for WifiNetworkEntity rows at schema version 1, with schema export
 * turned off and no DAO accessors declared.
 */
package com.pelsavio.tmmssuite.wifisecurity.database

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = arrayOf(WifiNetworkEntity::class), version = 1,exportSchema = false)
abstract class WifiDataBase : RoomDatabase() {

    companion object {
        private val TAG: String = "ScanDataBase"
    }
}
