/*
 * Wraps VirusDao so that SQLite and illegal-state errors never reach callers: reads fall back to
 * 0, an empty list or false, and failed writes are only printed. Insert and the three deletes run
 * on Dispatchers.IO in the AppCoroutines scope when PrivacyClassifier.useBackgroundDbAccess() is
 * true, and on the calling thread otherwise. A read made just after a background write may
 * therefore not see it yet. refresh uses the full list to prune rows whose app or file is gone.
 */
package com.pelsavio.tmmssuite.scan.database.virusdb

import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class VirusRepository private constructor(private val virusDao: VirusDao) {

    @Synchronized
    private fun insertInternal(
            malwareInfo: String?,
            pkgName: String?,
            scanResultType: Int,
            scanResultDetail: String?
    ) {
        try {
            // A null or empty package name writes nothing.
            if (!pkgName.isNullOrEmpty()) {
                val row = virusDao.findByPkgName(pkgName)
                val entry: MalwareRecord
                if (row == null) {
                    // A package with no row yet gets a random UUID string as its primary key.
                    val generatedId = UUID.randomUUID().toString()
                    entry = MalwareRecord(
                            generatedId,
                            malwareInfo,
                            pkgName,
                            scanResultType,
                            scanResultDetail
                    )
                } else {
                    // Update
                    entry = MalwareRecord(
                            row.id,
                            malwareInfo,
                            pkgName,
                            scanResultType,
                            scanResultDetail
                    )
                }
                // For a known package the old _id is passed again with the new values; whether
                // that overwrites the row depends on how VirusDao.insert handles a key conflict.
                virusDao.insert(entry)
                AppLogger.info(LOG_TAG, "insert new entry:" + virusDao.count)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun insert(
            malwareInfo: String?,
            pkgName: String?,
            scanResultType: Int,
            scanResultDetail: String?
    ) {
        // In background mode this returns before the write happens, and a failure is only printed
        // on the IO thread.
        if (PrivacyClassifier.useBackgroundDbAccess()) {
            AppCoroutines.getScope().launch(Dispatchers.IO) {
                insertInternal(malwareInfo, pkgName, scanResultType, scanResultDetail)
            }
        } else {
            insertInternal(malwareInfo, pkgName, scanResultType, scanResultDetail)
        }
    }

    fun getEntryCount(): Int {
        // A result of 0 can mean either an empty table or a failed query.
        var count = 0
        try {
            count = virusDao.count
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
        return count
    }

    val all: List<MalwareRecord>
        get() {
            var list = emptyList<MalwareRecord>()
            try {
                // A null list from the DAO becomes an empty list, so this getter never returns
                // null.
                list = virusDao.all ?: emptyList()
            } catch (e: SQLiteException) {
                e.printStackTrace()
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            }
            return list
        }

    private fun deleteAllEntries() {
        try {
            virusDao.deleteAll()
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun deleteAll() {
        if (PrivacyClassifier.useBackgroundDbAccess()) {
            AppCoroutines.getScope().launch(Dispatchers.IO) { deleteAllEntries() }
        } else {
            deleteAllEntries()
        }
    }

    fun exists(pkgName: String?): Boolean {
        var found = false
        // This runs on the calling thread in every mode; errors are dropped without a trace and
        // read as not found.
        try {
            if (!pkgName.isNullOrEmpty()) {
                val row = virusDao.findByPkgName(pkgName)
                found = row != null
            }
        } catch (e: SQLiteException) {
        } catch (e: IllegalStateException) {
        }
        return found
    }

    private fun deleteByIdInternal(id: String?) {
        try {
            if (!id.isNullOrEmpty()) {
                virusDao.deleteById(id)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun deleteById(id: String?) {
        if (PrivacyClassifier.useBackgroundDbAccess()) {
            AppCoroutines.getScope().launch(Dispatchers.IO) { deleteByIdInternal(id) }
        } else {
            deleteByIdInternal(id)
        }
    }

    private fun deleteByPkgNameInternal(pkgName: String?) {
        try {
            if (!pkgName.isNullOrEmpty()) {
                virusDao.deleteByPkgName(pkgName)
            }
        } catch (e: SQLiteException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        }
    }

    fun deleteByPkgName(pkgName: String?) {
        if (PrivacyClassifier.useBackgroundDbAccess()) {
            AppCoroutines.getScope().launch(Dispatchers.IO) { deleteByPkgNameInternal(pkgName) }
        } else {
            deleteByPkgNameInternal(pkgName)
        }
    }

    /** Drops the records of apps that are no longer installed and of files that are gone. */
    fun refresh() {
        // Without a context or package manager, refresh returns at once and deletes nothing.
        val pm = AppContextHolder.getContext()?.packageManager ?: return
        for (record in all) {
            val name = record.pkgName ?: continue
            // Type 1 rows are checked as installed apps by package name, and every other type is
            // treated as a trimmed file path. For example, a type 1 row for an uninstalled package
            // makes getPackageInfo throw NameNotFoundException, so present is false and the row is
            // removed.
            val present = if (record.scanResultType == 1) {
                try {
                    pm.getPackageInfo(name, 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            } else {
                File(name.trim()).exists()
            }
            // The internal delete is called directly, so pruning runs on the caller's thread even
            // in background mode; the loop walks the list fetched once from all.
            if (!present) deleteByIdInternal(record.id)
        }
    }

    companion object {
        private const val LOG_TAG = "VirusRepository"

        private var INSTANCE: VirusRepository? = null
        private val LOCK = Any()
        /**
         * Only the first call's DAO is used; later calls return the stored repository and ignore
         * their argument.
         */
        @Synchronized
        fun getInstance(virusDao: VirusDao): VirusRepository {
            if (INSTANCE == null) {
                synchronized(LOCK) { INSTANCE = VirusRepository(virusDao) }
            }
            return INSTANCE!!
        }
    }
}
