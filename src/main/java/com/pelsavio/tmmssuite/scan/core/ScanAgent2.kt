package com.pelsavio.tmmssuite.scan.core

import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.ScanConfig

/** What the scan and post-scan tasks of a manual scan report to the agent that runs it. */
interface ScanAgent2 {
    fun recordMarsError()

    fun incrementTotalCount()

    fun hasErrorBudget(): Boolean

    fun isScanCancelled(): Boolean

    fun onFileFinished(path: String?, detail: String?, fileType: String?, fileIndex: Int?, fileCost: Long?)

    fun addScanCost(cost: Long?)

    /** The engine failed on a target. */
    fun onMarsError() = recordMarsError()

    /** A cancelled scan stops its pending post-scan tasks. */
    fun isStopping(): Boolean = isScanCancelled()

    fun isCloudScanEnabled(): Boolean = ScanConfig.isCloudEnabled()

    /** Counts the findings of one finished target and reports it as the current file. */
    fun onTargetFinished(source: String?, packageName: String?, virusName: String?, privacyLevel: Int, size: Long) {
        if (!virusName.isNullOrEmpty()) {
            PatternStatus.threatCount++
        }
        when (privacyLevel) {
            3 -> PatternStatus.highPrivacy++
            2 -> PatternStatus.mediumPrivacy++
            1 -> PatternStatus.lowPrivacy++
        }
        onFileFinished(source ?: packageName ?: "", virusName ?: packageName, null, null, null)
    }

    /** Counts a target whose post-processing is done; [progress] is its place in the scan. */
    fun onProgress(progress: Int) {
        PatternStatus.shared.counter.incrementAndGet()
    }
}
