/*
 * Builds the Room database file scanresult.db from the application context, registering both
 * version-3 migrations and falling back to dropping all tables when no migration path fits;
 * VirusDataBase hands this object to lazy.
 */
package com.pelsavio.tmmssuite.scan.database.virusdb

import android.content.Context
import androidx.room.Room
import com.pelsavio.android.base.util.AppContextHolder

internal object DatabaseFactory : () -> VirusDataBase {
    override fun invoke(): VirusDataBase {
        val applicationContext: Context = AppContextHolder.getAppContext()!!
        return Room.databaseBuilder(applicationContext, VirusDataBase::class.java, "scanresult.db")
                .addMigrations(VirusDataBase.migration1To3, VirusDataBase.migration2To3)
                .fallbackToDestructiveMigration()
                .build()
    }
}
