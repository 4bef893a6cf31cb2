package com.pelsavio.tmmssuite.scan

import com.pelsavio.tmmssuite.scan.core.AppInfo

/**
 * What the host application does with the events of the scan pipeline: scan start and end, the
 * result of each scanned target, removed packages and pattern updates. It is handed to
 * [Scan.initialize].
 */
interface ScanHandler {
    fun onReady()

    fun onStart()

    /** A manual scan ended after [scannedCount] targets. */
    fun onFinished(scannedCount: Int)

    /** The virus record of a removed package was dropped. */
    fun onSessionDone(packageName: String)

    /** The privacy record of a removed package was dropped. */
    fun onPrivacySessionDone(packageName: String)

    fun onUpdateResult(reportOta: Boolean, isSucceed: Boolean, errCode: UpdateResult2, withUI: Boolean)

    fun updateStatus(finished: Boolean, visible: Boolean, status: UpdateResult2, withUI: Boolean)

    fun notifyUpdateStart(withUI: Boolean, scanAfterUpdate: Boolean)

    /** The text that stands for [status] in the update log. */
    fun describe(status: UpdateResult2): String

    fun scanAfterUpdate()

    fun startScan()

    fun handleCloud(appInfo: AppInfo)

    fun handleLocal(appInfo: AppInfo)

    fun handleDefault(appInfo: AppInfo)

    /** A detection made without a cloud answer. */
    fun queueClean(appInfo: AppInfo, notifyMode: Int)

    fun queueThreat(appInfo: AppInfo, isMalware: Boolean, threatType: Int, notifyMode: Int)

    /** Returns true when the privacy finding was taken into the queue. */
    fun tryQueue(appInfo: AppInfo, privacyLevel: Int, queued: Boolean, notifyMode: Int): Boolean

    /** Called for every scanned target; [auto] is true for real-time scans. */
    fun onScanFinished(appInfo: AppInfo, auto: Boolean)
}
