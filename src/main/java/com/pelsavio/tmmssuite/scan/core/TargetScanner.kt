package com.pelsavio.tmmssuite.scan.core

import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.scan.ScanResult
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.cache.ScanCacheDB
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager

/**
 * Scans one target with the engine, or takes its result from the scan cache when the file and the
 * pattern have not changed, and writes the findings into the target.
 */
class TargetScanner {

    /**
     * [cloud] also asks the cloud (the target is an apk and the network is up); [auto] marks a
     * real-time scan, which the engine runs first.
     */
    fun scan(target: ScanTarget, cloud: Boolean, auto: Boolean) {
        val file = target.file ?: return
        try {
            val cache = ScanCacheDB.instance
            if (cache.isCacheHit(target)) {
                // 400: the cached result holds a detection, kept under the cached path
                if (target.resultCode == 400) {
                    target.detectionName = target.cachedPath
                    target.marsResult = 1
                    target.queryState = -1
                }
                AppLogger.debug(LOG_TAG, "cache hit: ${file.absolutePath}")
                return
            }
            val engine = MarsEngineManager.startEngine()
            if (engine == null) {
                target.marsQueryStatus = ENGINE_ERROR
                return
            }
            val info = ScanEngine.ScanTaskInfo(
                file.absolutePath, target.packageInfo?.packageName, target.tag == "Installed",
                cache.getCachedPath(target), false, null
            )
            val type = if (cloud) ScanEngine.LOCAL_SCAN or ScanEngine.MARS_SCAN else ScanEngine.LOCAL_SCAN
            val priority = if (auto) ScanEngine.REALTIME_PRIORITY else ScanEngine.MANUALSCAN_PRIORITY
            val result = engine.scanFileBlocked(info, type, priority)
            if (result == null) {
                target.marsQueryStatus = ENGINE_ERROR
                return
            }
            readResult(target, result, cloud)
            target.patternVersion = engine.getPatternVersion()
            target.engineVersion = engine.getEngineVersion()
            target.digest = target.detectionName
            cache.saveLocalScanResult(target)
            cache.insertScanRecord(target, result.getKey())
        } catch (e: Exception) {
            AppLogger.error(LOG_TAG, "scan failed: ${file.absolutePath}, $e")
            target.marsQueryStatus = ENGINE_ERROR
        }
    }

    private fun readResult(target: ScanTarget, result: ScanResult, cloud: Boolean) {
        target.scanFlags = result.getScanStatus()
        target.detectionName = result.getLocalVirusName()
        target.threatCategory = result.getLocalMajorType()
        target.threatDetail = result.getLocalMinoType()
        target.marsResult = if (target.detectionName.isNullOrEmpty()) 0 else 1
        target.rawMarsKey = result.getKey()
        target.marsKey = result.getKey()
        target.marsResponse = result.toJson()
        target.privacyInfo = result.getValueByKey(KEY_PRIVACY)
        target.md5 = result.getValueByKey(KEY_MD5)
        target.sha256 = result.getValueByKey(KEY_SHA256)
        val answered = cloud && result.isMarsScanned() && result.marsScanSuccess()
        // 200: the cloud answered, 404: it lacks the sample, 0: local scan only, else an error
        target.marsQueryStatus = when {
            answered -> 200
            cloud && result.isMissingSample() -> 404
            !cloud || result.marsScanSuccess() -> if (result.localScanSuccess()) 0 else ENGINE_ERROR
            else -> ENGINE_ERROR
        }
        target.queryState = if (answered) 0 else -1
        if (answered) {
            target.cloudErrorCode = 0
        }
    }

    companion object {
        private const val LOG_TAG = "TargetScanner"
        private const val ENGINE_ERROR = 500
        private const val KEY_PRIVACY = "privacyinfo"
        private const val KEY_MD5 = "md5"
        private const val KEY_SHA256 = "sha256"
    }
}
