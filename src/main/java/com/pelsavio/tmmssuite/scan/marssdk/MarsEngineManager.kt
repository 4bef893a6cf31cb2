/*
 * Keeps one process-wide scan engine and its configuration, and starts, restarts, stops and
 * cancels it. startEngine builds an engine from the stored config only when none exists. If the
 * first start fails, recoverEngine wipes the pattern folder, redeploys the bundled initial pattern
 * through MarsPatternManager, tries once more and posts a recovered or failed event on the
 * EventBus. The engine, config and started flag are shared fields; most methods that change them
 * are @Synchronized on the object, and the Async variants move the work to a new thread so the
 * caller does not wait.
 */
package com.pelsavio.tmmssuite.scan.marssdk

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.mars.marssdk.scan.OnScanEventsListener
import com.pelsavio.mars.marssdk.scan.ScanCtx
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.scan.ScanResult
import com.pelsavio.tmmssuite.scan.marssdk.event.EngineRecoveredEvent
import com.pelsavio.tmmssuite.scan.marssdk.event.EngineStartFailedEvent
import org.greenrobot.eventbus.EventBus
import java.io.File

object MarsEngineManager {

    private const val LOG_TAG = "MarsEngineManager"
    /**
     * Result of the latest start attempt; restartEngine passes it to its callback.
     */
    private var started = false
    private var engine: ScanEngine? = null
    private var config: ScanConfig? = null

    fun setEngine(e: ScanEngine?) {
        this.engine = e
    }

    @Synchronized
    fun cancelScanJobs() {
        try {
            engine?.cancelScanJobs()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getConfig(): ScanConfig? {
        return config
    }

    /**
     * Returns an existing engine unchanged, and returns null without creating anything when no
     * config is set. Otherwise the result is the new engine, or null if both start attempts failed
     * or an exception was caught.
     */
    @Synchronized
    fun startEngine(): ScanEngine? {
        val mars = this.engine
        val cfg = this.config

        if (mars != null || cfg == null) {
            return mars
        }

        try {
            val costStart = System.currentTimeMillis()

            // Initialize Mars Engine
            val context = AppContextHolder.getContext()
            this.engine = ScanEngine(context!!)
            // Start Mars Engine
            val ctx = ScanConfig.toScanCtx(cfg)
            // A false return, not an exception, is what leads to the recovery path below.
            started = engine!!.start(ctx, eventListener)
            AppLogger.info(LOG_TAG, "engine start: $started, cost ${System.currentTimeMillis() - costStart}ms")

            if (!started) {
                recoverEngine(ctx)
            }
        } catch (ex: UnsatisfiedLinkError) {
            AppLogger.error(LOG_TAG, "Failed to start MarsSdk engine")
            ex.printStackTrace()
            engine = null
            // A missing native library is rethrown as InstantiationError so callers can tell it
            // apart; any other exception is printed and the engine is dropped.
            throw InstantiationError(ex.message)
        } catch (ex: Exception) {
            ex.printStackTrace()
            started = false
            engine = null
        }

        return engine
    }

    fun getEngine(): ScanEngine? {
        return engine
    }

    @Synchronized
    private fun stopEngine() {
        try {
            engine?.stop()
            started = false
            engine = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun stopEngineAsync() {
        // stopEngine runs on its own thread and takes the lock, so it waits for a start or
        // restart to finish.
        Thread { stopEngine() }.start()
    }

    fun setConfig(c: ScanConfig?) {
        config = c
    }

    @Synchronized
    fun startEngineAsync(config: ScanConfig, callback: ((isStart: Boolean) -> Unit)?) {
        Thread { configStartEngine(config, callback) }.start()
    }

    private fun configStartEngine(config: ScanConfig, callback: ((isStart: Boolean) -> Unit)?) {
        restartEngine(config, callback)
    }

    /**
     * Runs on the caller's thread and holds the lock through the whole stop, wait and start. A
     * running engine is stopped and given 500 ms before engine is cleared, since startEngine only
     * builds a new engine when engine is null. The nested startEngine call takes the same lock
     * again, which this thread already holds. The callback gets the started flag, so false means
     * the start and its recovery both failed.
     */
    @Synchronized
    fun restartEngine(config: ScanConfig, callback: ((isStart: Boolean) -> Unit)?) {
        if (engine?.isStarted() == true) {
            engine?.stop()
            Thread.sleep(500)
        }
        this.config = config
        engine = null
        started = false
        startEngine()
        callback?.invoke(started)
    }

    @Synchronized
    fun cancelEngineUpdateAsync() {
        Thread { cancelEngineUpdate() }.start()
    }

    private fun cancelEngineUpdate() {
        try {
            engine?.cancelUpdate()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Delete all the pattern files.
     */
    @Synchronized
    private fun deletePatterns() {
        // Clear pattern files
        AppLogger.error(LOG_TAG, "deletePattern, get patternFolder:" + PatternFolderHolder.folder.getPatternFolder())
        // Only the entries inside the folder are removed and the folder itself stays; a null or
        // missing folder does nothing, and a failed delete of one entry does not stop the others.
        val patternFolder = PatternFolderHolder.folder.getPatternFolder() ?: return
        val patternFile: File = File(patternFolder)
        if (!patternFile.exists()) {
            return
        }
        val patternFiles = patternFile.listFiles()
        if (patternFiles != null) {
            for (file in patternFiles) {
                try {
                    file.deleteRecursively()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Called only after a failed start, with engine set. Patterns must be cleared before the
     * initial pattern is deployed, because deployInitialPattern skips deploying when a pattern
     * file is already present. A second failure drops the engine, so startEngine then returns
     * null.
     */
    @Synchronized
    private fun recoverEngine(ctx: ScanCtx) {
        AppLogger.error(LOG_TAG, "engine.start failed ${engine?.getErrorMsg()}, try to recover")
        // Roll back patterns by deploying the initial pattern.
        prepareRecovery()
        deletePatterns()
        MarsPatternManager.deployInitialPattern()

        engine!!.start(ctx, eventListener).also { started = it }
        if (!started) {
            AppLogger.error(LOG_TAG, "engine.start failed again, ${engine?.getErrorMsg()}")
            prepareRecovery()
            val msg = engine?.getErrorMsg()
            EventBus.getDefault().post(EngineStartFailedEvent(msg ?: "null engine"))
            engine = null
        } else {
            AppLogger.error(LOG_TAG, "engine.start recovered")
            EventBus.getDefault().post(EngineRecoveredEvent())
        }
    }

    private fun prepareRecovery() {
    }

    private const val LISTENER_LOG_TAG = "OnScanEventsListener"
    /**
     * Passed to every start call; it only logs reported results and ignores pattern updates.
     */
    private val eventListener = object: OnScanEventsListener {
        override fun onReportResult(result: ScanResult?) {
            if (result != null) {
                AppLogger.debug(LISTENER_LOG_TAG, result.toJson())
            } else {
                AppLogger.debug(LISTENER_LOG_TAG, "get report, but result is null.")
            }
        }

        override fun onPatternUpdated(finalVersion: String?) {
        }

    }

}
