package com.pelsavio.tmmssuite.scan.core.runner

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Environment
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.core.ScanExecutor
import com.pelsavio.tmmssuite.scan.core.task.ScanTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Collects the targets of a manual scan, the installed apps and, when the storage scan is on, the
 * files of the storage (only apk files when [appsOnly]), and hands each to a scan task.
 */
class ScanRunner(private val appsOnly: Boolean, private val config: com.pelsavio.tmmssuite.scan.marssdk.ScanConfig?) {

    suspend fun run(agent: ScanAgent2) = withContext(Dispatchers.IO) {
        Scan.policy.prepareManualScan()
        PatternStatus.markScanStart()
        if (config == null) {
            AppLogger.error(LOG_TAG, "scan engine is not configured, nothing scanned")
            return@withContext
        }
        val targets = installedApps() + storageFiles()
        // All targets are counted before the first task runs, so the agent never sees its scanned
        // count reach a total that is still growing.
        targets.forEachIndexed { index, target ->
            target.progress = index + 1
            agent.incrementTotalCount()
        }
        PatternStatus.shared.total = targets.size
        AppLogger.info(LOG_TAG, "manual scan of ${targets.size} targets")
        for (target in targets) {
            if (agent.isScanCancelled()) break
            ScanExecutor.getInstance().submit(ScanTask(agent, target))
        }
    }

    private fun installedApps(): List<ScanTarget> {
        val pm = AppContextHolder.getContext()?.packageManager ?: return emptyList()
        @Suppress("DEPRECATION")
        return pm.getInstalledPackages(PackageManager.GET_SIGNATURES)
            .filter { (it.applicationInfo?.flags ?: ApplicationInfo.FLAG_SYSTEM) and ApplicationInfo.FLAG_SYSTEM == 0 }
            .map { info ->
                ScanTarget().apply {
                    setFile(File(info.applicationInfo!!.sourceDir))
                    setInfo(info)
                    setSource(SOURCE)
                }
            }
    }

    private fun storageFiles(): List<ScanTarget> {
        if (!ScanConfig.getScanExternal()) return emptyList()
        val root = ScanConfig.getPath()?.let { File(it) } ?: Environment.getExternalStorageDirectory() ?: return emptyList()
        val files = ArrayList<File>()
        ScanEngine.listAllFiles(root, files)
        return files.filter { !appsOnly || it.name.endsWith(".apk", true) }.map { file ->
            ScanTarget().apply {
                setFile(file)
                setCategory(2)
                setTag("Storage")
                setSource(SOURCE)
            }
        }
    }

    companion object {
        private const val LOG_TAG = "ScanRunner"
        private const val SOURCE = "ManualScan"
    }
}
