/*
 * Runs one manual scan and reports its progress. startScan sets Scan.scanning, starts the guard
 * service and runs startScanProcess and then finishScan on a new thread. startScanProcess resets
 * the shared PatternStatus counters, launches ScanRunner with this agent as its callback and
 * blocks on a two-count latch. The runner calls incrementTotalCount, onFileFinished,
 * recordMarsError and addScanCost while it works. cancel drains the latch under a write lock so
 * the scan thread can move on, and each progress or status change goes to two event buses and to
 * Scan.listeners.
 */
package com.pelsavio.tmmssuite.scan.core

import android.content.Context
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.ProgressEvent
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.ScanMode
import com.pelsavio.tmmssuite.scan.ScanStatus
import com.pelsavio.tmmssuite.scan.StatusEvent
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import com.pelsavio.tmmssuite.scan.core.runner.ScanRunner
import com.pelsavio.tmmssuite.scan.database.extradb.ExtraDataBase
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.concurrent.CountDownLatch
import java.util.concurrent.locks.ReentrantReadWriteLock

class ScanAgent private constructor() : ScanAgent2 {
    /**
     * Counts every onFileFinished call, even those made after scanning stops; compared with
     * totalCount to release the latch.
     */
    private var scannedCount = 0

    private var totalCount = 0

    private var marsErrorCount = 0

    private var lastErrorTime = 0L

    private var scanCostTime = 0L

    private var currentPath: String? = null

    private var currentDetail: String? = null

    /**
     * Set only when the error budget runs out, which makes finishScan report ERROR_STOPPED instead
     * of FINISHED.
     */
    private var stopped = false

    /**
     * Lets getOrCreateInstance replace an agent whose scan has already ended, so counters start
     * from zero.
     */
    private var started = false

    var progress = 0
        private set

    private var scanAppsOnly = true

    private val scanExternal = ScanConfig.getScanExternal()

    /**
     * The window runs from the previous error, not the first one: errors 50 s apart keep adding
     * up, and the seventh makes hasErrorBudget false. A gap of 60 s or more restarts the count at
     * 1.
     */
    override fun recordMarsError() {
        val now = System.currentTimeMillis()
        if (now - lastErrorTime >= MARS_ERROR_TIME_WINDOW_MS) {
            marsErrorCount = 0
        }
        marsErrorCount++
        lastErrorTime = now
        if (marsErrorCount >= MAX_MARS_ERROR_COUNT) {
            AppLogger.error(LOG_TAG, "Reach MAX mars error number.")
        }
    }

    override fun incrementTotalCount() {
        totalCount++
    }

    override fun hasErrorBudget(): Boolean = marsErrorCount < MAX_MARS_ERROR_COUNT

    override fun isScanCancelled(): Boolean = !Scan.scanning.get()

    /**
     * Runs on the scan thread after the latch is released, whether by normal completion or by
     * cancellation; clearing Scan.scanning here makes isScanCancelled true from then on.
     */
    private fun finishScan() {
        PatternStatus.progress = PatternStatus.shared.counter.get()
        PatternStatus.shared.counter.set(0)
        PatternStatus.shared.total = 0
        Scan.scanning.set(false)
        progress = 100
        publishProgress()
        refreshUI(if (stopped) ScanStatus.ERROR_STOPPED else ScanStatus.FINISHED)
        AppLogger.debug(LOG_TAG, "Manual Scan: $scanCostTime ms")
        AppLogger.debug(
            LOG_TAG,
            "Manual Scan: finish with $scannedCount targets scanned, ${PatternStatus.threatCount} threat, ${PatternStatus.highPrivacy} highPrivacy, ${PatternStatus.mediumPrivacy} mediumPrivacy, ${PatternStatus.lowPrivacy} lowPrivacy"
        )
        ScanConfig.setPath(null)
        Scan.callback.onFinished(scannedCount)
    }

    /**
     * A second call while a scan is running only logs and returns.
     */
    @Synchronized
    fun startScan() {
        if (Scan.scanning.get()) {
            AppLogger.debug(
                LOG_TAG,
                "Scan Agent is running..."
            )
            return
        }
        started = true
        AppLogger.info(
            LOG_TAG,
            "Scan Agent, scanExternal: $scanExternal, scanAppsOnly: $scanAppsOnly"
        )
        Scan.scanning.set(true)
        Scan.callback.onStart()
        AppContextHolder.getContext()?.let { ScanGuardService.startGuardService(it) }
        Thread {
            runScanInBackground()
        }.start()
    }

    /**
     * The order matters: finishScan must not run until startScanProcess's latch wait has returned.
     */
    private fun runScanInBackground() {
        startScanProcess()
        finishScan()
        ScanGuardService.postScanEvent()
    }

    /**
     * Cancellation runs on its own thread so the caller does not block while waiting for the write
     * lock.
     */
    @Synchronized
    fun cancel() {
        Thread {
            cancelScan()
        }.start()
    }

    /**
     * Example: 3 of 8 files gives 37; 0 of 8 gives 0, raised to 1. Progress is only published when
     * it rises, so it never goes backwards.
     */
    private fun updateProgress() {
        var tmp = (scannedCount.toFloat() / totalCount.toFloat() * 100).toInt()
        if (tmp == 0) {
            tmp = 1 // 最小值为1
        }
        if (tmp > 100) {
            tmp = 100 // 最大值为100
        }
        if (tmp > this.progress) {
            this.progress = tmp
            publishProgress()
        }
        // Running out of error budget cancels the scan through the same path as a user cancel, but
        // marks it as stopped.
        if (!hasErrorBudget()) {
            AppLogger.error(
                LOG_TAG,
                "Stop privacy scanning due to network error"
            )
            stopped = true
            agent.cancel()
        }
        // This is the second countdown on the latch; the runner coroutine supplies the first.
        if (scannedCount == totalCount) {
            latch?.countDown()
        }
    }

    @Synchronized
    override fun onFileFinished(
        path: String?,
        detail: String?,
        fileType: String?,
        fileIndex: Int?,
        fileCost: Long?
    ) {
        AppLogger.debug(LOG_TAG, "finishedOneFile:$path;current index:$scannedCount")
        scannedCount++
        if (!Scan.scanning.get()) {
            return
        }
        // A null path still counts toward scannedCount but skips updateProgress, so it can neither
        // publish progress nor release the latch.
        if (path != null) {
            this.currentPath = path
            this.currentDetail = detail
            // 更新进度
            updateProgress()
        }
    }

    private fun startScanProcess() {
        AppLogger.debug(LOG_TAG, "start ScanTask")
        TrustRepositories.repository.refresh()
        TrustRepositories.otherRepository.refresh()
        ExtraDataBase.instance.deleteAllData()
        // Waits until a running cancellation has released the write lock
        try {
            lock.readLock().lock()
        } finally {
            lock.readLock().unlock()
        }
        // Two counts: one when the runner returns and one when every counted file has finished, or
        // straight away when no files were counted.
        latch = CountDownLatch(2)
        PatternStatus.shared.timeout = 3000
        PatternStatus.shared.counter.set(0)
        PatternStatus.shared.total = 0
        PatternStatus.threatCount = 0
        PatternStatus.highPrivacy = 0
        PatternStatus.mediumPrivacy = 0
        PatternStatus.lowPrivacy = 0
        AppCoroutines.scope.launch {
            ScanRunner(scanAppsOnly, ScanConfig.getConfig()).run(agent)
            ScanStateGuard.resume()
            latch!!.countDown()
            if (totalCount == 0) {
                latch!!.countDown()
            }
        }
        // Blocks the scan thread until both counts are released, either by the scan or by
        // cancelScan.
        latch!!.await()
    }

    override fun addScanCost(cost: Long?) {
        // A null cost adds nothing.
        synchronized("SCAN_COST_TIME_KEY") {
            cost?.let { scanCostTime += it }
        }
    }

    @Synchronized
    fun publishProgress() {
        AppLogger.errorUntagged("ScanAgent: publish progress:$progress")
        EventDispatcher.instance.post(
            ProgressEvent(
                progress,
                currentPath,
                currentDetail,
                scannedCount,
                totalCount,
                PatternStatus.threatCount,
                PatternStatus.elapsed
            )
        )
        EventBus2.instance.post(
            event = ProgressEvent(
                progress,
                currentPath,
                currentDetail,
                scannedCount,
                totalCount,
                PatternStatus.threatCount,
                PatternStatus.elapsed
            )
        )
        // Dispatchers.Main.immediate runs the listeners inline when the caller is already on the
        // main thread; the block reads the fields when it runs.
        AppCoroutines.scope.launch(Dispatchers.Main.immediate) {
            Scan.listeners.forEach {
                it.onProgress(
                    progress,
                    currentPath,
                    currentDetail,
                    scannedCount,
                    totalCount,
                    PatternStatus.threatCount,
                    PatternStatus.elapsed
                )
            }
        }
    }

    @Synchronized
    fun refreshUI(status: ScanStatus) {
        EventDispatcher.instance.post(
            StatusEvent(
                status,
                scannedCount,
                PatternStatus.threatCount,
                PatternStatus.elapsed
            )
        )
        EventBus2.instance.post(
            event = StatusEvent(
                status,
                scannedCount,
                PatternStatus.threatCount,
                PatternStatus.elapsed
            )
        )
        // Listeners are called on the main thread, as in publishProgress.
        AppCoroutines.scope.launch(Dispatchers.Main.immediate) {
            Scan.listeners.forEach {
                it.onStatusChanged(
                    status, scannedCount, PatternStatus.threatCount,
                    PatternStatus.elapsed
                )
            }
        }
    }

    companion object {
        private const val LOG_TAG = "ScanAgent"
        private const val MAX_MARS_ERROR_COUNT = 7
        private const val MARS_ERROR_TIME_WINDOW_MS = 60_000L

        private lateinit var agent: ScanAgent

        var latch: CountDownLatch? = null
            private set

        private val lock = ReentrantReadWriteLock()

        /**
         * Returns a new agent when none exists or when the current one has started and is no
         * longer scanning; otherwise it returns the same one, so callers during a scan share it.
         */
        @Synchronized
        fun getOrCreateInstance(): ScanAgent {
            if (!::agent.isInitialized
                || (!Scan.scanning.get() && agent.started)
            ) {
                agent = ScanAgent()
            }
            AppLogger.debug(LOG_TAG, "get instance: $agent")
            return agent
        }

        private fun cancelScan() {
            try {
                lock.writeLock().lock()
                AppLogger.warn(
                    LOG_TAG,
                    "Scan cancellation begin..."
                )
                ScanStateGuard.pause()
                MarsEngineManager.cancelScanJobs()
                // Counts down as many times as the latch still needs, so the await in
                // startScanProcess returns however far the scan had got.
                val countDown = latch?.count?.toInt() ?: 0
                for (i in 0 until countDown) {
                    latch?.countDown()
                }
            } finally {
                lock.writeLock().unlock()
            }
            // Called outside the write lock, after the lock has been released.
            ScanStateGuard.resume()
            AppLogger.warn(LOG_TAG, "Scan cancellation complete...")
        }
    }

    init {
        // Every file is scanned only when external scanning is on and the mode is not ONLY_APKS;
        // otherwise scanAppsOnly stays true.
        if (scanExternal && ScanConfig.getScanMode() != ScanMode.ONLY_APKS) {
            // 如果开启了扫描外部存储，并且模式不为 ONLY_APKS，则扫描全部文件；
            // 否则只扫描 apk 文件
            scanAppsOnly = false
        }
    }
}
