package com.pelsavio.tmmssuite.scan.core

import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories

/** How the host is told of a real-time result and whether it goes through the privacy queue. */
class ScanOutcome(private val notifyMode: Int, private val skipQueue: Boolean, private val queued: Boolean) {
    /** [NOTIFY_ALERT] shows an alert, [NOTIFY_SILENT] only records the result. */
    fun getNotifyMode(): Int = notifyMode

    fun shouldSkipQueue(): Boolean = skipQueue

    /** The app already has a privacy record from an earlier scan. */
    fun isQueued(): Boolean = queued

    companion object {
        const val NOTIFY_SILENT = 0
        const val NOTIFY_ALERT = 1
    }
}

/** Decides the outcome of a scanned target from its source and what is already recorded. */
class OutcomeEvaluator(private val target: ScanTarget, private val appInfo: AppInfo, private val auto: Boolean) {
    fun evaluate(): ScanOutcome {
        // Real-time results alert the user; a manual scan shows its findings on the result screen.
        val mode = if (auto) ScanOutcome.NOTIFY_ALERT else ScanOutcome.NOTIFY_SILENT
        val queued = !appInfo.pkgName.isNullOrEmpty() &&
                TrustRepositories.privacyRepository().getStatusByName(appInfo.pkgName) >= 0
        return ScanOutcome(mode, appInfo.skipScan || target.safeInstallId > 0, queued)
    }
}
