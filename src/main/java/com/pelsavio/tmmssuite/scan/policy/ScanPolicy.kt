package com.pelsavio.tmmssuite.scan.policy

import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.ScanStatus

/** Decisions a managing policy may take over from the user's scan settings. */
interface ScanPolicy {
    /** Called before a manual scan starts. */
    fun prepareManualScan()

    fun isRealtimeScanEnabled(): Boolean

    /** True when the policy, not the user's interval, decides when scheduled updates run. */
    fun isPolicyControlled(): Boolean

    fun isScheduleDue(lastTime: Long): Boolean

    /** Version of the extra Play Store page finder rules. */
    fun getExtraFindersVersion(): Int

    /** Extra Play Store page finder rules, JSON lists separated by '|'; null for none. */
    fun getExtraFindersRules(): String?
}

/** The policy of an unmanaged device: the user's settings decide everything. */
class DefaultScanPolicy : ScanPolicy {
    override fun prepareManualScan() {
        with(ScanStatus.shared) {
            currentScanTime = System.currentTimeMillis()
            lowCount = 0
            mediumCount = 0
            highCount = 0
            scannedCount = 0
            storageCount = 0
        }
    }

    override fun isRealtimeScanEnabled(): Boolean = ScanConfig.isScanEnabled()

    override fun isPolicyControlled(): Boolean = false

    override fun isScheduleDue(lastTime: Long): Boolean =
        System.currentTimeMillis() - lastTime >= ScanConfig.getScheduledInterval()

    override fun getExtraFindersVersion(): Int = 0

    override fun getExtraFindersRules(): String? = null
}
