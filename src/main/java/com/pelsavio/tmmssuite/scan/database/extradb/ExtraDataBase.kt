/*
 * Room database with a scan table and a settings table, reached through one lazily built shared
 * instance. deleteAllData empties both tables, on an IO coroutine when the privacy classifier is
 * enabled and on the caller's thread otherwise.
 */
package com.pelsavio.tmmssuite.scan.database.extradb

import android.database.sqlite.SQLiteDiskIOException
import androidx.room.Database
import androidx.room.RoomDatabase
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(entities = [ExtraScanEntity::class, ExtraSettingEntity::class], version = 2, exportSchema = false)
abstract class ExtraDataBase : RoomDatabase() {

    abstract fun getScanDao(): ExtraScanDao

    abstract fun getSettingDao(): ExtraSettingDao

    /**
     * When run on the coroutine this returns before the tables are empty, so callers must not
     * expect cleared data right after the call.
     */
    fun deleteAllData() {
        if (PrivacyClassifier.instance.isEnabled) {
            AppCoroutines.scope.launch(Dispatchers.IO) { this@ExtraDataBase.clearAllData() }
        } else {
            this.clearAllData()
        }
    }

    private fun clearAllData() {
        try {
            this.getScanDao().clear()
            this.getSettingDao().clear()
        } catch (e: SQLiteDiskIOException) {
            e.printStackTrace()
        }
    }

    companion object {
        /**
         * Built on first access by the factory; later reads return the same instance.
         */
        private val instanceHolder: Lazy<ExtraDataBase> = lazy(ExtraDataBaseFactory)
        val instance: ExtraDataBase
            get() {
                return instanceHolder.value
            }
    }
}
