/*
 * Scans one ScanTarget on the calling thread, then submits a PostScanTask for the same target to
 * ScanExecutor. A null scanAgent marks an automatic job: it runs only when realtime scanning and
 * scanning are enabled, and Scan.updating stays true while it runs. After the scan the Mars query
 * status is logged, and the scan times and counters in ScanStatus.shared are updated.
 */
package com.pelsavio.tmmssuite.scan.core.task

import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.DeviceUtil2
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.ScanStatus
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.core.ScanAgent2
import com.pelsavio.tmmssuite.scan.core.ScanExecutor
import com.pelsavio.tmmssuite.scan.core.TargetScanner

class ScanTask constructor(private val scanAgent: ScanAgent2?, private val target: ScanTarget) : Runnable {

    companion object {
        private val LOG_TAG = ScanTask::class.java.simpleName
    }

    /**
     * An agent with cloud scan disabled blocks; otherwise, including when there is no agent, the
     * answer is whether the network is connected.
     */
    private fun isScanAllowed(agent: ScanAgent2?): Boolean {
        return if (agent != null && !agent.isCloudScanEnabled()) false else DeviceUtil2.isNetworkConnected()
    }

    override fun run() {
        AppLogger.debug(LOG_TAG, "start scan task...")

        val autoJob = scanAgent == null

        // An automatic job that is turned off returns before scanning, so no PostScanTask is
        // submitted.
        if (autoJob) {
            if (!Scan.policy.isRealtimeScanEnabled() || !ScanConfig.isScanEnabled()) {
                return
            }
            Scan.updating.set(true)
        }

        val isCloudScanAllowed = isScanAllowed(scanAgent)
        // The flag is true only for names ending in ".apk", ignoring case, and only when
        // isScanAllowed holds.
        val apk = (isCloudScanAllowed && target.file?.name?.endsWith(".apk", true) ?: false)

        try {
            TargetScanner().scan(target, apk, autoJob)
        } catch (e: Exception) {
            AppLogger.error(LOG_TAG, "scan failed for file: " + target.file?.absolutePath + " , " + e)
        }

        val marsStatus = target.marsQueryStatus

        AppLogger.info(LOG_TAG, "Target Mars Query Status is: $marsStatus")

        // Status 200 is logged as a cloud check, and 0 with a non-zero marsResult as a local
        // check. Status 404, or 0 with a zero result, is silent; any other status reports
        // onMarsError to the agent.
        if (marsStatus == 200) {
            AppLogger.info(LOG_TAG, "Target: " + target.file?.absolutePath + " , is checked by marssdk (cloud)")
        } else if (marsStatus == 0 && target.marsResult != 0) {
            AppLogger.info(LOG_TAG, "Target: " + target.file?.absolutePath + " , is checked by marssdk (local)")
        } else if (marsStatus != 404 && marsStatus != 0) {
            AppLogger.error(LOG_TAG, "error occurred from mars for file: " + target.file?.absolutePath)
            scanAgent?.onMarsError()
        }

        ScanStatus.shared.lastScanTime = System.currentTimeMillis()

        if (autoJob) {
            // The updating flag is only cleared here; an exception thrown by the scanner is caught
            // above so this point is still reached.
            Scan.updating.set(false)
            ScanStatus.shared.scanCount = ScanStatus.shared.scanCount + 1
        } else {
            // Manual runs record the current scan time as the last manual scan and raise both the
            // shared counter and manualScanCount.
            ScanStatus.shared.lastManualScanTime = ScanStatus.shared.currentScanTime
            ScanStatus.shared.counter.incrementAndGet()
            ScanStatus.shared.manualScanCount = ScanStatus.shared.manualScanCount + 1
        }
        // Submitted on both paths, including after a caught scanner exception.
        ScanExecutor.getInstance().submit(PostScanTask(scanAgent, target))
    }
}
