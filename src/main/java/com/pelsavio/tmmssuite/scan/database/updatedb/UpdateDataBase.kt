/*
 * Provides the lazily built Room database for the update log table at schema version 2, with a
 * hand-written step that moves version-1 files to the new table definition.
 */
package com.pelsavio.tmmssuite.scan.database.updatedb

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger

@Database(entities = [UpdateLogEntity::class], version = 2, exportSchema = false)
abstract class UpdateDataBase : RoomDatabase() {
    abstract fun getUpdateLogDao(): UpdateLogDao

    companion object {
        private const val TAG = "UpdateDataBase"

        /**
         * Built on first access and needs a non-null application context, or the !! throws.
         * Registered migrations take priority, so only versions without a migration path are wiped
         * and recreated.
         */
        val instance: UpdateDataBase by lazy {
            Room.databaseBuilder(
                AppContextHolder.getContext()!!,
                UpdateDataBase::class.java,
                "updatelog.db"
            )
                .fallbackToDestructiveMigration()
                .addMigrations(UpgradeFrom1To2Impl)
                .build()
        }

        private val UpgradeFrom1To2Impl: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                AppLogger.info(TAG, "update db upgrade...")

                // SQLite cannot change existing column definitions, so the table is rebuilt:
                // create the new shape, copy the four columns, drop the old table, then rename the
                // new one into its place.
                database.execSQL(
                    "CREATE TABLE TMUpdateLog_new (" +
                              "_id TEXT NOT NULL," +
                              " Type INTEGER NOT NULL," +
                              " Result TEXT," +
                              " DateCreated INTEGER NOT NULL," +
                              " PRIMARY KEY(_id))"
                )
                // An old row with null _id, Type or DateCreated breaks the NOT NULL rules, and
                // this copy throws.
                database.execSQL(
                    "INSERT INTO TMUpdateLog_new (_id,Type,Result,DateCreated)" +
                              " SELECT _id,Type,Result,DateCreated FROM TMUpdateLog"
                )
                database.execSQL("DROP TABLE IF EXISTS TMUpdateLog")
                database.execSQL("ALTER TABLE TMUpdateLog_new RENAME TO TMUpdateLog")
            }
        }
    }
}
