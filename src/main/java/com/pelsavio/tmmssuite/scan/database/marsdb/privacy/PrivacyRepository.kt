package com.pelsavio.tmmssuite.scan.database.marsdb.privacy

import android.database.SQLException
import android.text.TextUtils
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PrivacyClassifier
import com.pelsavio.tmmssuite.scan.core.AppInfo
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PrivacyRepository private constructor(private val privacyDao: PrivacyDao) {

    private fun deleteByPkgName(pkgName: String?) {
        if (!TextUtils.isEmpty(pkgName)) {
            try {
                this.privacyDao.deleteByPkgName(pkgName!!)
            } catch (exp: SQLException) {
                exp.printStackTrace()
            }

        }
    }

    /**
     * Enabled classifier makes this fire-and-forget on IO, so a read right after may still see the
     * row; disabled runs inline. Null or empty names are ignored.
     */
    fun deleteDataByPkgName(pkgName: String?) {
        if (PrivacyClassifier.instance.isEnabled) {
            AppCoroutines.scope.launch(Dispatchers.IO) { this@PrivacyRepository.deleteByPkgName(pkgName) }
        } else {
            this.deleteByPkgName(pkgName)
        }
    }

    /**
     * Returns -1 when no record exists for the name; SQL errors are not caught here.
     */
    fun getStatusByName(pkgName: String?): Int {
        val entry: MarsRecordEntity? = this.privacyDao.getByPkgName(pkgName)
        return entry?.status ?: -1
    }

    /**
     * A database error reads as zero matches, same as absent.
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
     * System apps are matched by appId, others by package name, so a renamed system package keeps
     * its row.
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
                newRecord = MarsRecordEntity(record.id,
                        entry.pkgName,
                        entry.appName,
                        entry.appId,
                        if (entry.isSystemApp) 2 else 1,
                        entry.detail.versionCode,
                        entry.detail.versionName,
                        entry.detail.targetSdk,
                        entry.signature,
                        entry.detail.installer,
                        entry.detail.flags)
            } else {
                // New rows get a random UUID string as key, so identity never derives from package
                // or appId.
                val id = UUID.randomUUID().toString()
                newRecord = MarsRecordEntity(id,
                        entry.pkgName,
                        entry.appName,
                        entry.appId,
                        if (entry.isSystemApp) 2 else 1,
                        entry.detail.versionCode,
                        entry.detail.versionName,
                        entry.detail.targetSdk,
                        entry.signature,
                        entry.detail.installer,
                        entry.detail.flags)
            }

            this.privacyDao.insert(newRecord)
            // Logs the total row count, costing one extra query per insert.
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
     * Unlike other deletes this is always synchronous and lets SQL exceptions propagate.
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

    fun getAllEntries(): List<MarsRecordEntity> {
        val entries = this.privacyDao.getAll()
        return entries ?: emptyList()
    }

    companion object {

        private const val LOG_TAG = "PrivacyRepository"

        private val lock = Any()

        private var instance: PrivacyRepository? = null

        /**
         * The first caller's DAO wins; later DAOs passed in are ignored.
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
