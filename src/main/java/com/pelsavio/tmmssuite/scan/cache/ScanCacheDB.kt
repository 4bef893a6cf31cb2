/*
 * Keeps a Room database with two on-disk caches of scan work. One table maps a file's identity to
 * an md5 key, and the other records earlier local scan results with the pattern version they were
 * made under. A target tagged "Storage" is identified by its absolute path with version 0. Any
 * other target is identified by its package name and versionCode; size and last-modified time are
 * always part of the key. One lazily built instance serves the whole app.
 */
package com.pelsavio.tmmssuite.scan.cache

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.cache.dao.LocalScanReturnDao
import com.pelsavio.tmmssuite.scan.cache.dao.MarsTaskKeyDao
import com.pelsavio.tmmssuite.scan.cache.entity.ScanCacheEntry
import com.pelsavio.tmmssuite.scan.cache.entity.ScanPathEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Database(
    entities = [ScanPathEntry::class, ScanCacheEntry::class],
    version = 1, exportSchema = false
)
abstract class ScanCacheDB : RoomDatabase() {

    abstract val pathCacheDao: MarsTaskKeyDao

    abstract val scanResultDao: LocalScanReturnDao

    /**
     * Returns the first stored path when several rows match; null comes back when nothing matches
     * or a non-storage target has no packageInfo.
     */
    fun getCachedPath(scanTarget: ScanTarget?): String? {
        val scanFile = scanTarget?.file ?: return null
        val packageInfo = scanTarget.packageInfo

        val paths = if (scanTarget.tag == "Storage") {
            // Files on storage are looked up by path, size and modification time
            val path = scanFile.absolutePath
            pathCacheDao.findPaths(path, scanFile.length(), scanFile.lastModified())
        } else {
            packageInfo?.let {
                val pkgName = it.packageName
                val versionCode = it.versionCode
                pathCacheDao.findPaths(pkgName, scanFile.length(), scanFile.lastModified(), versionCode)
            }
        }

        if (paths != null && paths.isNotEmpty()) return paths[0]

        return null
    }

    /**
     * Nothing is stored when the target, its file, or, for non-storage targets, its packageInfo or
     * versionCode is missing.
     */
    fun saveLocalScanResult(scanTarget: ScanTarget?) {
        if (scanTarget == null) return
        val scanFile = scanTarget.file ?: return
        val packageName: String?
        val origin = scanTarget.tag
        val packageInfo = scanTarget.packageInfo
        val digest = scanTarget.digest

        AppLogger.log("ScanCache-save local ret-" + scanFile.absoluteFile + "-" + digest)

        packageName = if (origin == "Storage") {
            scanFile.absolutePath
        } else {
            packageInfo?.packageName ?: return
        }

        val version =
            if (origin == "Storage") 0 else {
                packageInfo?.versionCode ?: return
            }

        val fileSize = scanFile.length()
        val lastModified = scanFile.lastModified()
        // flag is 1 when a digest is present and 0 otherwise; isCacheHit copies cached data to the
        // target only when this flag is non-zero.
        val flag = if (digest.isNullOrEmpty()) 0 else 1
        // The current pattern version and time are saved so a later lookup can reject entries made
        // under another pattern.
        val scanResult = ScanCacheEntry(
            packageName, version, fileSize, lastModified, flag, digest, PatternStatus.getPatternVersion(),
            System.currentTimeMillis()
        )

        scanResultDao.insert(scanResult)
    }

    /**
     * A hit needs exactly one matching row whose pattern version equals the current one; zero
     * rows, duplicate rows or an older pattern all count as a miss.
     */
    fun isCacheHit(scanTarget: ScanTarget?): Boolean {
        if (scanTarget == null) return false
        val scanFile = scanTarget.file ?: return false
        val res: List<ScanCacheEntry>

        if (scanTarget.tag == "Storage") {
            res = scanResultDao.findEntries(scanFile.absolutePath, scanFile.length(), scanFile.lastModified())
        } else {
            AppLogger.log("ScanCache-test get-" + scanFile.absoluteFile + "-2")
            val packageInfo = scanTarget.packageInfo ?: return false
            res = scanResultDao.findEntries(
                packageInfo.packageName,
                packageInfo.versionCode,
                scanFile.length(),
                scanFile.lastModified()
            )
        }

        if (res.size == 1) {
            AppLogger.log("ScanCache-test get-" + scanFile.absoluteFile + "-1")
            val scanResult = res[0]
            // Example: one row with flag 1 and the current pattern version sets cachedPath and
            // resultCode 400 and returns true; the same row with flag 0 returns true and leaves
            // the target unchanged.
            if (PatternStatus.getPatternVersion() == scanResult.patternVersion) {
                if (scanResult.flag != 0) {
                    scanTarget.cachedPath = scanResult.path
                    scanTarget.resultCode = 400
                }
                AppLogger.log("ScanCache-test get-" + scanFile.absoluteFile + "-3")
                return true
            }
        }
        return false
    }

    /**
     * A null md5Key stores nothing. A non-storage target without packageInfo leaves pathScanRecord
     * null, so no row is inserted.
     */
    fun insertScanRecord(scanTarget: ScanTarget?, md5Key: String?) {
        if (scanTarget == null || md5Key == null) return
        val scanFile = scanTarget.file ?: return
        var pathScanRecord: ScanPathEntry? = null
        val packageInfo = scanTarget.packageInfo

        if (scanTarget.tag == "Storage") {
            // Version 0 here matches the three-argument storage lookup in getCachedPath.
            pathScanRecord = ScanPathEntry(
                scanFile.absolutePath, 0, scanFile.length(), scanFile.lastModified(), md5Key
            )
        } else {
            packageInfo?.let {
                pathScanRecord =
                    ScanPathEntry(
                        it.packageName,
                        it.versionCode,
                        scanFile.length(),
                        scanFile.lastModified(),
                        md5Key
                    )
            }
        }

        pathScanRecord?.let {
            pathCacheDao.insert(it)
        }
    }

    fun clearCache() {
        // Room does not allow clearAllTables on the main thread, so the work runs on the IO
        // dispatcher; the call returns before the tables are emptied.
        AppCoroutines.getScope().launch(Dispatchers.IO) {
            clearAllTables()
        }
    }

    companion object {

        /**
         * Kotlin's default lazy is synchronized, so concurrent first accesses build only one
         * database. The !! throws if no application context has been set before first use.
         */
        private val instanceLazy: Lazy<ScanCacheDB> = lazy {
            val context = AppContextHolder.getContext()!!
            // Destructive migration means a schema version change drops the cached rows instead of
            // failing, which only forces rescans.
            Room.databaseBuilder(context, ScanCacheDB::class.java, "scan_cache")
                .fallbackToDestructiveMigration()
                .build()
        }

        val instance: ScanCacheDB get() = instanceLazy.value
    }
}
