/*
 * Stores per-app privacy scan records through the privacy DAO, adding empty-key checks and
 * SQLException handling. Inserts and deletes by id or package run on an IO coroutine when the
 * privacy classifier is enabled and on the caller's thread otherwise. Reads, deleteAll and refresh
 * always run on the caller's thread. insertNow finds an existing row, by appId for system apps and
 * by package name otherwise, and builds a full record from the AppInfo around that row's id.
 * refresh prunes rows whose app or file is gone, and getInstance hands out one shared instance.
 */
package com.pelsavio.tmmssuite.scan.database.marsdb.privacy

import android.content.pm.PackageManager
import android.database.SQLException
import android.text.TextUtils
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import com.pelsavio.tmmssuite.scan.core.AppInfo
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivacyRepository private constructor(private val privacyDao: PrivacyDao) {

    /**
     * A null or empty name is skipped without touching the DAO.
     */
    private fun deleteByPkgName(pkgName: String?) {
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                this.privacyDao.deleteByPkgName(pkgName!!)
            } catch (exp: SQLException) {
                exp.printStackTrace()
            }

        }
    }

    fun deleteDataByPkgName(pkgName: String?) {
        if (PrivacyClassifier.instance.isEnabled) {
            AppCoroutines.scope.launch(Dispatchers.IO) { this@PrivacyRepository.deleteByPkgName(pkgName) }
        } else {
            this.deleteByPkgName(pkgName)
        }
    }

    /**
     * Returns the stored status, or -1 when no row has this package name.
     */
    fun getStatusByName(pkgName: String?): Int {
        val entry: MarsRecordEntity? = this.privacyDao.getByPkgName(pkgName)
        return entry?.status ?: -1
    }

    /**
     * A database error is reported as a count of 0, the same as no match.
     */
    fun countById(id: Int): Int {
        return try {
            this.privacyDao.countById(id)
        } catch (exp: SQLException) {
            0
        }
    }

    fun insert(appInfo: AppInfo) {
        if (PrivacyClassifier.instance.isEnabled) {
            AppCoroutines.scope.launch(Dispatchers.IO) { this@PrivacyRepository.insertNow(appInfo) }
        } else {
            this.insertNow(appInfo)
        }
    }

    /**
     * All SQL errors here, from the lookup, the insert or the count, are printed and dropped.
     */
    private fun insertNow(entry: AppInfo) {
        try {
            val record: MarsRecordEntity? =
                    if (entry.isSystemApp) {
                        this.privacyDao.getById(entry.appId)
                    } else {
                        this.privacyDao.getByPkgName(entry.pkgName)
                    }

            val newRecord: MarsRecordEntity?
            if (record != null) {
                // Reuses the found row's id, so the record keeps its key while every other field
                // is replaced from the AppInfo. isInstalled is stored as 0 for external apps and 1
                // otherwise.
                newRecord = MarsRecordEntity(record.id,
                        entry.pkgName,
                        entry.appName,
                        entry.filePath,
                        if (entry.isExternal) 0 else 1,
                        entry.privacy.result,
                        entry.privacy.privacyInfo,
                        entry.privacy.privacyLevel,
                        entry.virusName,
                        null,
                        0)
            } else {
                // New rows get a random UUID string as key; a system app keeps its appId as key, so
                // the lookup above finds its row again.
                val id = (if (entry.isSystemApp) entry.appId else null) ?: UUID.randomUUID().toString()
                newRecord = MarsRecordEntity(id,
                        entry.pkgName,
                        entry.appName,
                        entry.filePath,
                        if (entry.isExternal) 0 else 1,
                        entry.privacy.result,
                        entry.privacy.privacyInfo,
                        entry.privacy.privacyLevel,
                        entry.virusName,
                        null,
                        0)
            }

            this.privacyDao.insert(newRecord)
            // Logs the table's row count after the insert, not the new record.
            AppLogger.info(LOG_TAG, "insert new entry:" + this.privacyDao.getCount())
        } catch (exp: SQLException) {
            exp.printStackTrace()
        }
    }

    fun deleteDataById(id: String?) {
        if (PrivacyClassifier.instance.isEnabled) {
            AppCoroutines.scope.launch(Dispatchers.IO) { this@PrivacyRepository.deleteById(id) }
        } else {
            this.deleteById(id)
        }
    }

    /**
     * Unlike the other deletes, errors are not caught here.
     */
    fun deleteAll() {
        this.privacyDao.deleteAll()
    }

    private fun deleteById(id: String?) {
        if (!TextUtils.isEmpty(id)) {
            try {
                this.privacyDao.deleteById(id!!)
            } catch (exp: SQLException) {
                exp.printStackTrace()
            }

        }
    }

    /**
     * A null result from the DAO becomes an empty list.
     */
    fun getAllEntries(): List<MarsRecordEntity> {
        val entries = this.privacyDao.getAll()
        return entries ?: emptyList()
    }

    /** Drops the records of apps that are no longer installed and of files that are gone. */
    fun refresh() {
        // Without a context nothing is removed.
        val pm = AppContextHolder.getContext()?.packageManager ?: return
        for (record in getAllEntries()) {
            // Rows marked installed are checked against the package manager. Other rows are
            // checked by their file, and a row with no path counts as gone.
            val present = if (record.isInstalled == 1) {
                try {
                    pm.getPackageInfo(record.pkgName ?: "", 0)
                    true
                } catch (e: PackageManager.NameNotFoundException) {
                    false
                }
            } else {
                record.filePath != null && File(record.filePath).exists()
            }
            // Calls the private delete directly, so removal is synchronous even when the
            // classifier is enabled.
            if (!present) deleteById(record.id)
        }
    }

    companion object {

        private const val LOG_TAG = "PrivacyRepository"

        private val lock = Any()

        private var instance: PrivacyRepository? = null

        /**
         * Only the first call's DAO is used; later calls return the existing instance and ignore
         * their argument.
         */
        @Synchronized
        fun getInstance(privacyDao: PrivacyDao): PrivacyRepository {
            if (instance == null) {
                synchronized(lock) { instance = PrivacyRepository(privacyDao) }
            }
            return instance!!
        }
    }
}
