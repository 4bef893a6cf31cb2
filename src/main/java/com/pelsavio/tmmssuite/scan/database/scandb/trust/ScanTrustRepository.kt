/*
 * Wraps the scan trust DAO. Lookups by path or package run on the caller's thread, while deletes
 * and app inserts are launched on the IO dispatcher and return before the database work is done.
 * Inserts reuse the id of a matching row rather than minting a new one. recordAppInfo writes an
 * upgraded app's details into the row already stored for its file path. One instance is shared
 * through getInstance.
 */
package com.pelsavio.tmmssuite.scan.database.scandb.trust

import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.core.AppInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.UUID

class ScanTrustRepository(private val trustDao: ScanTrustDao) {

    fun findByPath(path: String?): PrivacyApprovedEntity? {
        var retValue: PrivacyApprovedEntity? = null
        // A null or empty path returns null without querying.
        if (!path.isNullOrEmpty()) {
            retValue = trustDao.findByPath(path)
        }
        return retValue
    }

    fun findByPkgName(pkgName: String?): PrivacyApprovedEntity? {
        var retValue: PrivacyApprovedEntity? = null
        if (!pkgName.isNullOrEmpty()) {
            // The literal 1 is the same value both insert paths store in the type field.
            retValue = trustDao.findByPkgName(pkgName, 1)
        }
        return retValue
    }

    fun hasPkgName(pkgName: String?): Boolean {
        val retValue = findByPkgName(pkgName) != null
        return retValue
    }

    fun hasPath(path: String?): Boolean {
        val retValue = findByPath(path) != null
        return retValue
    }

    fun deleteAllData() {
        // The call returns at once, so callers cannot tell when the table has been cleared.
        AppCoroutines.getScope().launch(Dispatchers.IO) {
            trustDao.deleteAll()
        }
    }

    fun deleteByPkgName(pkgName: String?) {
        // Blank names are dropped before launching, so no coroutine starts for them.
        if (!pkgName.isNullOrEmpty()) {
            AppCoroutines.getScope().launch(Dispatchers.IO) {
                trustDao.deleteByPkgName(pkgName, 1)
            }
        }
    }

    /**
     * Returns the id of an existing row, or a fresh random UUID string when given null.
     */
    private fun ensureUuid(entity: PrivacyApprovedEntity?): String {
        return entity?.id ?: UUID.randomUUID().toString()
    }

    fun insertAppItem(
        pkgName: String?,
        signHash: String?,
        versionCode: Int,
        versionName: String?,
        appName: String?,
        filePath: String?,
        size: Int
    ) {
        AppCoroutines.getScope().launch(Dispatchers.IO) {
            // The lookup runs inside the coroutine, and a null pkgName reaches the query
            // unchanged. For example, recording version 12 of a package again reuses that row's
            // id, while version 13 gets a new UUID.
            val entity = trustDao.findByPkgAndVersion(pkgName, versionCode, 1)
            // Null package, hash and path are stored as empty strings; sha1 is always empty and
            // the app is always marked non-system here.
            trustDao.insert(
                PrivacyApprovedEntity(
                    id = ensureUuid(entity),
                    packageName = pkgName ?: "",
                    signHash = signHash ?: "",
                    versionCode = versionCode,
                    appVersion = versionName,
                    appName = appName,
                    path = filePath ?: "",
                    size = size,
                    sha1 = "",
                    isSystemApp = 0,
                    type = 1
                )
            )
            AppLogger.debug(LOG_TAG, "insert app item:$appName; versionName:$versionName")
        }
    }

    // Rewrites an existing record found by file path with the upgraded app's data
    private fun insertUpgradeItem(
        filePath: String,
        latestVersion: Int,
        latestVName: String?,
        latestSize: Int,
        latestFileName: String?,
        latestIsSysApp: Int,
    ) {
        // Runs synchronously on the caller's thread; when no row exists for this path, nothing is
        // written.
        val oldEntity = findByPath(filePath)
        if (oldEntity != null) {
            // Positional arguments: package name and hash come from the old row, while version
            // code, version name, size, file name and system flag come from the upgrade.
            val entity = PrivacyApprovedEntity(
                oldEntity.id,
                oldEntity.packageName,
                oldEntity.signHash,
                latestVersion,
                latestVName,
                oldEntity.appName,
                filePath,
                latestSize,
                latestFileName ?: "",
                latestIsSysApp,
                1
            )
            trustDao.insert(entity)
            AppLogger.debug(
                LOG_TAG,
                "insert app upgrade item:${entity.packageName}; FilePath:$filePath; versionName:${entity.appVersion}"
            )
        }
    }

    fun recordAppInfo(appInfo: AppInfo) {
        val tempInfo = appInfo.marsInfo
        // A null filePath returns from recordAppInfo before any lookup; version is converted with
        // toInt before the call.
        insertUpgradeItem(
            appInfo.filePath ?: return,
            appInfo.version.toInt(),
            tempInfo.versionName,
            tempInfo.size,
            tempInfo.fileName,
            tempInfo.isSystemApp
        )
    }

    companion object {
        private const val LOG_TAG = "ScanTrustRepository"
        private val lock = Any()

        private var instance: ScanTrustRepository? = null

        @Synchronized
        fun getInstance(trustDao: ScanTrustDao): ScanTrustRepository {
            // The first call wins; DAO arguments on later calls are ignored.
            if (instance == null) {
                synchronized(lock) {
                    instance = ScanTrustRepository(trustDao)
                }
            }
            return instance!!
        }
    }
}
