/*
 * Builds the database file used as the lazy initializer for the shared database instance.
 */
package com.pelsavio.tmmssuite.scan.database.extradb

import androidx.room.Room
import com.pelsavio.android.base.util.AppContextHolder

internal object ExtraDataBaseFactory : () -> ExtraDataBase {
    override fun invoke(): ExtraDataBase {
        // Throws if the app context is not set yet. On a version change without a migration, Room
        // drops and recreates the tables.
        return Room.databaseBuilder(AppContextHolder.context!!, ExtraDataBase::class.java, "extrascan.db")
                .fallbackToDestructiveMigration().build()
    }
}
