/*
 * Defines the Room database stored in scanlog.db at schema version 84, with scan history,
 * privacy-approved and MDM-approved tables, and hands out one process-wide instance that is built
 * lazily on the first call to getDatabase. Upgrades run through hand-written migrations that Room
 * chains by version. A version 81 store takes the 81-to-83 step and then 83-to-84, and a version
 * 82 store takes 82-to-83 and then 83-to-84. The private helpers rebuild tables by creating a new
 * table, copying rows, dropping the old table and renaming, so that new NOT NULL columns get
 * values for rows that already exist.
 */
package com.pelsavio.tmmssuite.scan.database.scandb

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryDao
import com.pelsavio.tmmssuite.scan.database.scandb.history.ScanHistoryEntity
import com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmApprovedEntity
import com.pelsavio.tmmssuite.scan.database.scandb.trust.MdmTrustDao
import com.pelsavio.tmmssuite.scan.database.scandb.trust.PrivacyApprovedEntity
import com.pelsavio.tmmssuite.scan.database.scandb.trust.ScanTrustDao

@Database(
        entities = [
            ScanHistoryEntity::class,
            PrivacyApprovedEntity::class,
            MdmApprovedEntity::class
        ], exportSchema = false, version = 84
)
/**
 * Room's generated subclass implements the abstract DAO getters, and callers reach them through
 * getDatabase rather than by building another instance.
 */
abstract class ScanDataBase : RoomDatabase() {
    abstract val scanHistoryDao: ScanHistoryDao
    abstract val privacyApprovedDao: MdmTrustDao
    abstract val mdmApprovedDao: ScanTrustDao

    companion object {
        private const val TAG: String = "ScanDataBase"

        /**
         * The lazy default mode is synchronized, so concurrent first callers share one built
         * instance. The forced non-null context means a call made before AppContextHolder holds a
         * context throws a NullPointerException.
         */
        private val databaseLazy by lazy {
            val context = AppContextHolder.getContext()!!
            // fallbackToDestructiveMigration applies only when no chain of the registered
            // migrations leads from the stored version to 84. For example, a store at version 80
            // has every table dropped and recreated empty.
            Room.databaseBuilder(
                context,
                ScanDataBase::class.java, "scanlog.db"
            )
            .fallbackToDestructiveMigration()
            .addMigrations(migration81To83,migration82To83, migration83To84)
            .build()
        }

        // add new column (MarsNewAddPrivacyLevel) to scan_history table
        private val migration82To83 = object : Migration(82, 83) {
            // Rebuilding instead of using ALTER TABLE ADD COLUMN lets the new NOT NULL column hold
            // a value in every old row. SQLiteOpenHelper runs the upgrade inside a transaction, so
            // both rebuilds commit together or not at all.
            override fun migrate(database: SupportSQLiteDatabase) {
                AppLogger.info(TAG, "82 scan history log db upgrade...")
                rebuildScanHistory(database)
                rebuildPrivacyApprovedList(database)
            }
        }

        private val migration83To84 = object : Migration(83, 84) {
            // Only adds the new mdm_approved_list table and leaves the existing tables untouched.
            // IF NOT EXISTS makes this step do nothing if the table is already present.
            override fun migrate(database: SupportSQLiteDatabase) {
                AppLogger.info(TAG, "migration_83_84...")
                createMdmApprovedList(database)
            }
        }

        private val migration81To83 = object : Migration(81, 83) {
            // Skips version 82 in a single step. Scan history is not carried over: the table is
            // dropped and recreated empty with the version-83 columns. Privacy-approved rows are
            // copied with the V81 helper.
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("DROP TABLE IF EXISTS scan_history")
                database.execSQL(" CREATE TABLE scan_history (\n" +
                        "                    _id TEXT NOT NULL, \n" +
                        "                    PackageName TEXT, \n" +
                        "                    AppName TEXT, \n" +
                        "                    FileLocate TEXT, \n" +
                        "                    ScanTime INTEGER NOT NULL, \n" +
                        "                    AppType INTEGER NOT NULL, \n" +
                        "                    ScanType INTEGER NOT NULL, \n" +
                        "                    MarsLeak TEXT, \n" +
                        "                    MarsPrivacyRiskLevel INTEGER NOT NULL, \n" +
                        "                    VirusName TEXT, \n" +
                        "                    MarsNewAddLeak TEXT, \n" +
                        "                    MarsNewAddPrivacyLevel INTEGER NOT NULL, \n" +
                        "                    Purged INTEGER NOT NULL, \n" +
                        "                    PRIMARY KEY(_id))\n" +
                        "                    ")
                rebuildPrivacyApprovedListV81(database)
            }
        }

        /**
         * Room opens the underlying file, and runs any pending migration, on the first database
         * access rather than when this method returns.
         */
        fun getDatabase(): ScanDataBase {
            return databaseLazy
        }

        // create new column (MarsNewAddPrivacyLevel) in scan_history table
        private fun rebuildScanHistory(db: SupportSQLiteDatabase) {
            // Creates the full version-83 schema under a temporary name. The next statements fill
            // it from the old table and then swap it into place.
            db.execSQL(
                "CREATE TABLE scan_history_new (\n" +
                        "                _id TEXT NOT NULL, \n" +
                        "                PackageName TEXT, \n" +
                        "                AppName TEXT, \n" +
                        "                FileLocate TEXT, \n" +
                        "                ScanTime INTEGER NOT NULL, \n" +
                        "                AppType INTEGER NOT NULL, \n" +
                        "                ScanType INTEGER NOT NULL, \n" +
                        "                MarsLeak TEXT, \n" +
                        "                MarsPrivacyRiskLevel INTEGER NOT NULL, \n" +
                        "                VirusName TEXT, \n" +
                        "                MarsNewAddLeak TEXT, \n" +
                        "                MarsNewAddPrivacyLevel INTEGER NOT NULL, \n" +
                        "                Purged INTEGER NOT NULL, \n" +
                        "                PRIMARY KEY(_id))\n" +
                        "            "
            )
            // IFNULL turns a null privacy level into 0 to satisfy NOT NULL, and Purged is written
            // as 0 for every copied row. Because the SELECT names MarsNewAddPrivacyLevel, the
            // source table must already have that column or this statement fails.
            db.execSQL(
                "INSERT INTO scan_history_new (\n" +
                        "                _id,PackageName,AppName,FileLocate,ScanTime,AppType,ScanType,MarsLeak,MarsPrivacyRiskLevel,VirusName,MarsNewAddLeak,MarsNewAddPrivacyLevel,Purged)\n" +
                        "                SELECT _id,PackageName,AppName,FileLocate,ScanTime,AppType,ScanType,MarsLeak,MarsPrivacyRiskLevel,VirusName,MarsNewAddLeak,IFNULL(MarsNewAddPrivacyLevel,0),0 \n" +
                        "                FROM scan_history"
            )

            // The old table has to be dropped before the rename, otherwise the new name would
            // collide with the existing scan_history.
            db.execSQL("DROP TABLE IF EXISTS scan_history")
            db.execSQL(
                "ALTER TABLE scan_history_new RENAME TO scan_history"
            )

        }

        private fun createMdmApprovedList(db: SupportSQLiteDatabase) {
            // Room checks migrated tables against the entity definitions when it opens the
            // database, so this DDL has to match MdmApprovedEntity or opening fails.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS `mdm_approved_list` (`_id` TEXT NOT NULL, " +
                        "`PackageName` TEXT NOT NULL, `CertHash` TEXT NOT NULL, " +
                        "`VersionCode` INTEGER NOT NULL, PRIMARY KEY(`_id`))"
            )
        }

        private fun rebuildPrivacyApprovedList(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE privacy_approved_list_new (\n" +
                        "            _id TEXT NOT NULL, \n" +
                        "            PackageName TEXT, \n" +
                        "            AppName TEXT, \n" +
                        "            VersionCode INTEGER NOT NULL, \n" +
                        "            VersionName TEXT, \n" +
                        "            FileLocate TEXT, \n" +
                        "            MarsLeak TEXT, \n" +
                        "            MarsPrivacyRiskLevel INTEGER NOT NULL, \n" +
                        "            MarsNewAddLeak TEXT, \n" +
                        "            MarsNewAddPrivacyLevel INTEGER NOT NULL, \n" +
                        "            Type INTEGER NOT NULL, PRIMARY KEY(_id))\n" +
                        "            "
            )
            // VersionCode and MarsNewAddPrivacyLevel go through IFNULL, so old null values become
            // 0 under the new NOT NULL constraints. The other columns are copied unchanged.
            db.execSQL(
                "INSERT INTO privacy_approved_list_new (\n" +
                        "                _id,PackageName,AppName,VersionCode,VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddLeak,MarsNewAddPrivacyLevel,Type)\n" +
                        "                SELECT _id,PackageName,AppName,IFNULL(VersionCode,0),VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddLeak,IFNULL(MarsNewAddPrivacyLevel,0),Type \n" +
                        "                FROM privacy_approved_list"
            )

            db.execSQL("DROP TABLE IF EXISTS privacy_approved_list")
            db.execSQL(
                "ALTER TABLE privacy_approved_list_new RENAME TO privacy_approved_list"
            )
        }

        /**
         * Builds the same table as rebuildPrivacyApprovedList, but the copy reads neither new-add
         * column from the old table. MarsNewAddLeak stays null and MarsNewAddPrivacyLevel is
         * written as 0 for every row.
         */
        private fun rebuildPrivacyApprovedListV81(db: SupportSQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE privacy_approved_list_new (\n" +
                        "            _id TEXT NOT NULL, \n" +
                        "            PackageName TEXT, \n" +
                        "            AppName TEXT, \n" +
                        "            VersionCode INTEGER NOT NULL, \n" +
                        "            VersionName TEXT, \n" +
                        "            FileLocate TEXT, \n" +
                        "            MarsLeak TEXT, \n" +
                        "            MarsPrivacyRiskLevel INTEGER NOT NULL, \n" +
                        "            MarsNewAddLeak TEXT, \n" +
                        "            MarsNewAddPrivacyLevel INTEGER NOT NULL, \n" +
                        "            Type INTEGER NOT NULL, PRIMARY KEY(_id))\n" +
                        "            "
            )
            db.execSQL(
                "INSERT INTO privacy_approved_list_new (\n" +
                        "                _id,PackageName,AppName,VersionCode,VersionName,FileLocate,MarsLeak,MarsPrivacyRiskLevel,MarsNewAddPrivacyLevel,Type) \n" +
                        "                SELECT _id,PackageName,AppName,IFNULL(VersionCode,0),VersionName,FileLocate, MarsLeak,MarsPrivacyRiskLevel,0,Type \n" +
                        "                FROM privacy_approved_list"
            )

            db.execSQL("DROP TABLE IF EXISTS privacy_approved_list")
            db.execSQL(
                "ALTER TABLE privacy_approved_list_new RENAME TO privacy_approved_list"
            )
        }
    }
}
