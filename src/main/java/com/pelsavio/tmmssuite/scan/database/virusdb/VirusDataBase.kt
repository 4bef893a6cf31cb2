/*
 * Declares the version-3 Room schema with one entity and exposes one process-wide instance, built
 * by DatabaseFactory the first time it is read. An upgrade from version 1 or 2 discards the
 * detected table and recreates it empty rather than converting its rows. It then raises a flag
 * that callers can read through isResetPending to learn that stored scan results were lost.
 */
package com.pelsavio.tmmssuite.scan.database.virusdb

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelsavio.android.base.util.AppLogger

@Database(entities = [MalwareRecord::class], version = 3, exportSchema = false)
abstract class VirusDataBase : RoomDatabase() {

    abstract fun getVirusDao(): VirusDao

    companion object {
        private const val TAG = "VirusDataBase"

        // Singleton
        private val instanceLazy: Lazy<VirusDataBase> = lazy(DatabaseFactory)

        /**
         * The first read runs DatabaseFactory; every later read returns that same database object.
         */
        val instance: VirusDataBase
            get() {
                return instanceLazy.value
            }

        /**
         * Both migrations run the same SQL, so a version 1 database and a version 2 database both
         * end with an empty detected table whose columns match what Room expects at version 3.
         */
        val migration1To3 = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                AppLogger.debug(TAG, "virus db upgrade...1")
                database.execSQL("DROP TABLE detected")
                database.execSQL(
                        "CREATE TABLE detected (_id TEXT NOT NULL, malwareInfo TEXT, malwarePackageName TEXT, " +
                                "scanResultType INTEGER NOT NULL, scanResultDetail TEXT, PRIMARY KEY(_id))"
                )
                // The flag lives in this companion field, not in the database, so it lasts only
                // for the current process and is false again after a restart.
                setResetPending(true)
            }
        }

        val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                AppLogger.debug(TAG, "virus db upgrade...2")
                database.execSQL("DROP TABLE detected")
                database.execSQL(
                        "CREATE TABLE detected (_id TEXT NOT NULL, malwareInfo TEXT, malwarePackageName TEXT, " +
                                "scanResultType INTEGER NOT NULL, scanResultDetail TEXT, PRIMARY KEY(_id))"
                )
                setResetPending(true)
            }
        }

        // Set to true by the migrations after the detected table has been recreated.
        private var resetPending = false
        /**
         * Callers can pass false here to clear the flag once they have dealt with the lost
         * results.
         */
        fun setResetPending(resetPending: Boolean) {
            this.resetPending = resetPending
        }

        fun isResetPending(): Boolean {
            return resetPending
        }
    }
}
