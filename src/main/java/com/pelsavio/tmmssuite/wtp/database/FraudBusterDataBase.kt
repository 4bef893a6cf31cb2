package com.pelsavio.tmmssuite.wtp.database

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelsavio.android.base.util.AppContextHolder

/**
 * profile:
 * Database for FMA
 */
@Database(
    entities = [SmsFmaEntity::class],
    version = 2,
    exportSchema = false
)
abstract class FraudBusterDataBase : RoomDatabase() {
    companion object {
        /**
         * Built once on first access; the application context must already be set or the non-null
         * assertion throws.
         */
        val moduleDb by lazy {
            val databaseBuilder =
                Room.databaseBuilder(
                    AppContextHolder.getContext()!!,
                    FraudBusterDataBase::class.java,
                    "fraudbuster.db"
                ).fallbackToDestructiveMigration()
            val build = databaseBuilder.addMigrations(MIGRATION_1_2).build()
            build
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                val sql = """
            CREATE TABLE IF NOT EXISTS smsFma_v2 (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL,
            isDetectedBefore INTEGER NOT NULL)
        """
                // The new table is created first so that it exists even if copying the old rows
                // fails.
                database.execSQL(sql)

                try {
                    // Creating the old table if it is missing lets the copy below run on an empty
                    // table instead of failing.
                    database.execSQL(
                        """
            CREATE TABLE IF NOT EXISTS smsFma (
            _id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            smsSha1 TEXT NOT NULL,
            batchId INTEGER NOT NULL,
            senderId TEXT NOT NULL,
            fmaRes TEXT NOT NULL,
            source TEXT NOT NULL,
            expireDate INTEGER NOT NULL,
            alreadyExposed INTEGER NOT NULL,
            date INTEGER NOT NULL)
        """
                    )

                    database.execSQL(
                        """INSERT INTO smsFma_v2 (
smsSha1, batchId, senderId, fmaRes, source, expireDate, alreadyExposed, date, isDetectedBefore
)
SELECT smsSha1, batchId, senderId, fmaRes, source, expireDate, alreadyExposed, date, 0
FROM smsFma"""
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // The old table is always dropped, whether or not the copy succeeded.
                database.execSQL("DROP TABLE IF EXISTS smsFma")
            }
        }
    }
}
