/*
 * Runs one pattern update of the Mars scan engine on a background coroutine and reports the
 * outcome to the scan callbacks, the event buses and the reporter. A process-wide guard (the
 * UpdateRunGuard flag plus a token in the companion, both changed under guardLock) lets only one
 * task update at a time. startUpdate takes the guard, waits for any running pattern update and for
 * an idle scanner, then runs updateOnce against the configured servers, and finally maps the
 * result code to status, cache and scan actions. cancel() and the exception handler are the other
 * exits, and each clears the guard and posts a status too.
 */
package com.pelsavio.tmmssuite.scan.update

import android.content.Context
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.bus.subscribe
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.android.base.util.DeviceUtil
import com.pelsavio.mars.marssdk.scan.ScanEngine
import com.pelsavio.mars.marssdk.update.UpdateResult
import com.pelsavio.tmmssuite.common.PatternServerConfig
import com.pelsavio.tmmssuite.common.utils.Foreground
import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories
import com.pelsavio.tmmssuite.scan.UpdateResult2
import com.pelsavio.tmmssuite.scan.cache.ScanCacheDB
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager
import com.pelsavio.tmmssuite.scan.marssdk.events.UpdateFailureEvent
import feature.common.app.events.UpdateRequestedEvent
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus

class UpdatePatternTask {
    private val autoTriggered: Boolean
    val context: Context
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. After cancel() the scope
     * stays cancelled, so a later launch from this instance completes without running its body,
     * and invokeOnCompletion still releases the guard.
     */
    private val scope = CoroutineScope(
        Dispatchers.IO + SupervisorJob() + CoroutineErrorHandler(CoroutineExceptionHandler.Key, this)
    )
    /**
     * Written by executeUpdate and polled by runEngineUpdate between sleeps. Long.MAX_VALUE means
     * no deadline has been set yet.
     */
    @Volatile
    private var updateDeadlineMs = Long.MAX_VALUE

    /**
     * Clears the guard only while this token still owns it. That makes the repeated calls from the
     * normal path, finally and invokeOnCompletion harmless, and a finished task cannot free a
     * guard that a newer task has taken.
     */
    private fun releaseGuard(token: Any) {
        synchronized(guardLock) {
            if (guardOwner === token) {
                guardOwner = null
                UpdateRunGuard.running.set(false)
            }
        }
    }

    /**
     * Registers a new PatternUpdateSubscriber with Scan.bus on every call. Every path that ends an
     * update attempt calls it.
     */
    private fun postScanStatus() {
        Scan.bus.subscribe(subscriber = PatternUpdateSubscriber())
    }

    /**
     * A task built with only a context counts as auto-triggered. The status callbacks then get
     * false for their last argument, and the reporter gets 2.
     */
    constructor(context: Context) : this(context, true) {
    }

    constructor(context: Context, autoTriggered: Boolean) {
        this.context = context
        this.autoTriggered = autoTriggered
    }

    /**
     * The instance lock keeps startUpdate and cancel from interleaving on one task. It covers only
     * the setup, because the work runs in the launched coroutine after this returns.
     */
    @Synchronized
    @JvmOverloads
    fun startUpdate(scanAfterUpdate: Boolean = false) {
        EventDispatcher.get().post(UpdateRequestedEvent())
        // This fires when another update already holds the guard. The caller still
        // gets an ANOTHER_UPDATE_RUNNING status and a report.
        val guardToken = Any()
        // The check and the set happen under one lock, so of two tasks racing here only one gets
        // true and stores its token.
        val acquired = synchronized(guardLock) {
            if (UpdateRunGuard.running.get()) {
                false
            } else {
                UpdateRunGuard.running.set(true)
                guardOwner = guardToken
                true
            }
        }
        if (!acquired) {
            reportStatus(autoTriggered, UpdateResult2.ANOTHER_UPDATE_RUNNING)
            Scan.callback.updateStatus(
                false,
                false,
                UpdateResult2.ANOTHER_UPDATE_RUNNING,
                !autoTriggered
            )
            AppLogger.i(TAG, "Update pattern task exit, another update is running")
            postScanStatus()
            return
        }
        scope.launch {
            try {
                PatternStatus.setUpdating(false)
                Scan.callback.notifyUpdateStart(!autoTriggered, scanAfterUpdate)
                // Set only when the wait loop below sees the updating flag clear. A flag that is
                // still set after 25 s leaves it false.
                var patternWasUpdating = false
                // Wait up to 50 x 500 ms for a running pattern update to finish
                if (ScanConfig.patternUpdateState.isUpdating) {
                    run {
                        var i = 0
                        while (i < 50) {
                            delay(500)
                            if (!ScanConfig.patternUpdateState.isUpdating) {
                                patternWasUpdating = true
                                return@run
                            }
                            i++
                        }
                    }
                }
                val engine = MarsEngineManager.startEngine()

                var patternVer = engine?.getPatternVersion()
                // No pattern version or version 1.100.00: flag the pattern state as updating
                if (patternVer.isNullOrEmpty() || patternVer == "1.100.00") {
                    ScanConfig.patternUpdateState.setUpdating(true)
                }

                AppLogger.i(TAG, "Update pattern task try to execute");
                val updateResult = executeUpdate()
                delay(500)
                ScanConfig.patternUpdateState.setUpdating(false);

                // If cancel() ran during the update, this throws and skips all reporting below.
                // The guard is then already released by cancel().
                ensureActive()
                // The guard is freed before the reporting below, so a new update may start while
                // this one is still posting its results.
                releaseGuard(guardToken)
                if (updateResult != null) {
                    // Another update finished meanwhile: report "already latest" as success
                    if (patternWasUpdating && updateResult.getResultCode() == 4) {
                        updateResult.setResultCode(1)
                    }

                    // Code 100 counts as success for setSuccess below, but it does not record a
                    // version here.
                    if (updateResult.getResultCode() == 1 || updateResult.getResultCode() == 4) {
                        PatternStatus.recordVersion(AutoUpdateChecker.currentVersion())
                    }
                    AppLogger.d("Update Result: " + resultCodeName(updateResult))
                    AppLogger.d("Update PatternVersion: " + PatternStatus.currentVersion())

                    reportStatus(autoTriggered, AutoUpdateChecker.statusOf(updateResult.getResultCode()))

                    if (updateResult.getResultCode() in listOf(1, 4, 100)) {
                        PatternStatus.setSuccess(true)
                    } else {
                        PatternStatus.setSuccess(false)
                    }

                    // Only a real new pattern (code 1) clears the scan cache. "Already latest"
                    // keeps the cached verdicts.
                    if (updateResult.getResultCode() == 1) {
                        ScanCacheDB.instance.clearCache()
                    }

                    Scan.callback.updateStatus(
                        AutoUpdateChecker.isFinished(updateResult.getResultCode()),
                        AutoUpdateChecker.isVisible(updateResult.getResultCode()),
                        AutoUpdateChecker.statusOf(updateResult.getResultCode()),
                        !autoTriggered
                    )

                    // Codes 1, 3, 4, 5, 6 and 100 are only logged. For example, 2 (wrong MD5) or
                    // 10 (engine stopped) posts an UpdateFailureEvent with that code.
                    when(updateResult.getResultCode()) {
                        1, 100, 3, 4, 5, 6 -> {
                            AppLogger.i(TAG, "do not feedback result, code: " + updateResult.getResultCode())
                        }
                        else-> {
                            AppLogger.i(TAG, "feedback result failure, code: " + updateResult.getResultCode())
                            EventBus.getDefault().post(
                                UpdateFailureEvent(
                                    updateResult.getResultCode()
                                )
                            )
                        }
                    }


                    postScanStatus()
                    // An explicit scanAfterUpdate request scans whatever the result code is. The
                    // config-driven scan needs code 1, and it runs now only with the screen on and
                    // the app in the foreground. Otherwise it is kept as a pending scan.
                    if (scanAfterUpdate) {
                        Scan.callback.scanAfterUpdate()
                    } else if (ScanConfig.isScanAfterUpdate() && updateResult.getResultCode() == 1) {
                        if (DeviceUtil.isScreenInteractive(context) && Foreground.getInstance()?.isForeground() == true) {
                            Scan.callback.startScan()
                        } else {
                            ScanConfig.setPendingScan(true)
                        }
                    }
                } else {
                    // A null result comes from the five-minute deadline, from a cancelled scope,
                    // or from a null engine, because the engine calls are null-safe. All three are
                    // reported as NO_UPDATE_NEEDED.
                    Scan.callback.updateStatus(false, false, UpdateResult2.NO_UPDATE_NEEDED, !autoTriggered)
                    postScanStatus()
                }
            } finally {
                // Release the guard on every exit path
                releaseGuard(guardToken)
            }
        }.invokeOnCompletion { releaseGuard(guardToken) }
    }

    /**
     * A null result and any unlisted code both give "No Result". The names are only for logs.
     */
    private fun resultCodeName(result: UpdateResult?): String {
        return when (result?.getResultCode()) {
            1 -> "UPDATE_SUCCESS"
            2 -> "UPDATE_WRONG_MD5"
            3 -> "UPDATE_UPDATING"
            4 -> "UPDATE_ALREADY_LATEST"
            0 -> "UPDATE_FATALERROR"
            5 -> "UPDATE_NETWORK_ERROR"
            6 -> "UPDATE_NOMORE_SPACE"
            7 -> "UPDATE_LOAD_PATTERN_ERROR"
            8 -> "UPDATE_CONVERT_PATTERN_ERROR"
            9 -> "UPDATE_NOPATTERNFOUND"
            10 -> "UPDATE_ENGINESTOPPED"
            20 -> "UPDATE_SIGNALSTOPPED"
            100 -> "UPDATE_CANCELLED"
            else -> "No Result"
        }
    }

    /**
     * Codes 1, 4 and 100 count as success, and null counts as failure. The fallback servers in
     * updateOnce depend on this.
     */
    private fun isNotSuccess(result: UpdateResult?): Boolean {
        return result == null || (result.getResultCode() != 4
                && result.getResultCode() != 1
                && result.getResultCode() != 100)
    }

    /**
     * The mode picks the server order. 1 uses AU only, 2 uses mars and falls back to AU, 3 uses AU
     * and falls back to mars, and any other value uses mars only. For example, in mode 2 a mars
     * result of 5 triggers AU, and the AU result is returned even if it is worse.
     */
    private fun updateOnce(engine: ScanEngine?): UpdateResult? {
        when (PatternServerConfig.getUpdateMode()) {
            1 -> {
                AppLogger.e("Update pattern from AU server: " + MarsEngineManager.getConfig()?.getAuServer())
                AppLogger.i(TAG, "Update pattern from mars (AU) - START, mode:" + PatternServerConfig.getUpdateMode())
                val result = engine?.updatePatternFromAU()
                return result
            }
            2 -> {
                AppLogger.e("Update pattern from mars server: " + MarsEngineManager.getConfig()?.getMarsServer())
                AppLogger.i(TAG, "Update pattern from mars - START, mode:" + PatternServerConfig.getUpdateMode())
                var result = engine?.updatePattern()
                AppLogger.e("Update pattern from mars server, result: " + resultCodeName(result))
                if (isNotSuccess(result)) {
                    AppLogger.e("Update pattern from AU server: " + MarsEngineManager.getConfig()?.getAuServer())
                    AppLogger.i(TAG, "Update pattern from mars (AU) - START, mode:" + PatternServerConfig.getUpdateMode())
                    result = engine?.updatePatternFromAU()
                    AppLogger.e("Update pattern from AU server, result: " + resultCodeName(result))
                }
                return result
            }
            3 -> {
                AppLogger.e("Update pattern from AU server: " + MarsEngineManager.getConfig()?.getAuServer())
                var result = engine?.updatePatternFromAU()
                AppLogger.e("Update pattern from AU server, result: " + resultCodeName(result))
                if (isNotSuccess(result)) {
                    AppLogger.e("Update pattern from mars server: " + MarsEngineManager.getConfig()?.getMarsServer())
                    AppLogger.i(TAG, "Update pattern from mars - START, mode:" + PatternServerConfig.getUpdateMode())
                    result = engine?.updatePattern()
                    AppLogger.e("Update pattern from mars server, result: " + resultCodeName(result))
                }
                return result
            }
            else -> {
                AppLogger.e("Update pattern from mars server: " + MarsEngineManager.getConfig()?.getMarsServer())
                AppLogger.i(TAG, "Update pattern from mars - START, mode:" + PatternServerConfig.getUpdateMode())
                val result = engine?.updatePattern()
                AppLogger.i(
                    TAG, "[Update Pattern] " +
                            "resultCode:" + result?.getResultCode() +
                            ", networkErrorMsg:" + result?.getNetworkErrorMsg() +
                            ", patternInfo:" + result?.getPatternInfo())
                return result
            }
        }
    }

    /**
     * Up to 3601 blocking 500 ms sleeps, about 30 minutes, but the deadline from executeUpdate
     * normally ends it first. Thread.sleep is not interrupted by coroutine cancellation, so a
     * cancel is noticed through scope.isActive within one step.
     */
    private fun runEngineUpdate(engine: ScanEngine?): UpdateResult? {
        // Wait in 500 ms steps for the scanner to become idle before updating
        for (t in 0..3600) {
            if (!scope.isActive || System.currentTimeMillis() >= updateDeadlineMs) {
                return null
            }
            // Scan.isBusy is checked again here because the scanner can become busy after
            // executeUpdate's check.
            if (!Scan.isBusy()) {
                return updateOnce(engine)
            }
            Thread.sleep(500)
        }
        return null
    }

    private suspend fun executeUpdate(): UpdateResult? {
        var updateResult: UpdateResult? = null
        val updateStartMs = System.currentTimeMillis()
        // Both loops share this deadline. If the scanner stays busy for 4 minutes in the loop
        // below, runEngineUpdate has only about 1 minute left before it returns null.
        updateDeadlineMs = updateStartMs + 300000L
        while (true) {
            val elapsedMs = System.currentTimeMillis() - updateStartMs
            // Give up after 5 minutes of waiting for an idle scanner
            if (elapsedMs >= 300000L) {
                return updateResult
            }
            if (!Scan.isBusy() && !Scan.isScanning()) {
                AppLogger.e("Update pattern, AU mode: " + PatternServerConfig.getUpdateMode())
                // The engine is started only once the scanner is idle, not when the task begins.
                val engine = MarsEngineManager.startEngine()
                updateResult = runEngineUpdate(engine)

                // Retry once with a fresh engine when the engine stopped (10)
                if (updateResult != null
                    && updateResult.getResultCode() == 10) {
                    // Clearing the stored engine makes startEngine build a new one rather than
                    // return the stopped one. Only one retry is made, and a second code 10 is
                    // returned as is.
                    MarsEngineManager.setEngine(null)
                    val retryEngine = MarsEngineManager.startEngine()
                    delay(1000);
                    updateResult = runEngineUpdate(retryEngine)
                }
                break
            }
            // Polls every 200 ms. delay throws on cancellation, which ends the wait at once.
            delay(200)
        }
        return updateResult
    }

    @Synchronized
    fun cancel(reportCancel: Boolean = false) {
        MarsEngineManager.cancelEngineUpdateAsync()
        synchronized(guardLock) {
            guardOwner = null
            UpdateRunGuard.running.set(false)
        }
        if (reportCancel) reportStatus(autoTriggered, UpdateResult2.CANCELED)
        Scan.callback.updateStatus(false, false, UpdateResult2.CANCELED, !autoTriggered)
        postScanStatus()
        scope.cancel()
    }

    /** A task that still runs is cancelled, which reports its status as CANCELED. */
    fun reportStatus() {
        // UpdateRunGuard.running is shared by every task, so this checks for any running update
        // together with this task's own scope.
        if (UpdateRunGuard.running.get() && scope.isActive) {
            cancel(true)
        }
    }

    /**
     * Reports the update status; a network error of a task that is not
     * auto-triggered is skipped when [PatternServerConfig.isRetryOnNetworkError] is set.
     */
    private fun reportStatus(auto: Boolean, status: UpdateResult2) {
        // For example, with the setting on, a manual task's NETWORK_ERROR is not reported, while
        // an auto-triggered one is still reported with trigger 2.
        if (PatternServerConfig.isRetryOnNetworkError()) {
            val isNetworkSoft = (status == UpdateResult2.NETWORK_ERROR)
            if (isNetworkSoft && !auto) return
        }
        TrustRepositories.getReporter().report(
            if (auto) 2 else 1,
            Scan.callback.describe(status)
        )
    }

    /**
     * guardLock and guardOwner live here so that all instances share one guard.
     */
    companion object {
        const val TAG = "UpdatePattern"

        private val guardLock = Any()
        private var guardOwner: Any? = null

        /**
         * Starts [UpdatePatternService] and returns true, or returns false
         * when [UpdateRunGuard] already reports a running update.
         */
        fun requestUpdate(context: Context, trigger: Int = 1, forceUpdate: Boolean = false): Boolean {
            // A plain read without guardLock, so it only filters requests early. The claim that
            // counts is made in startUpdate.
            if (UpdateRunGuard.running.get()) return false
            UpdatePatternService.startUpdate(context, trigger, forceUpdate)
            return true
        }
    }

    /**
     * Being keyed with CoroutineExceptionHandler.Key makes it the scope's handler for exceptions a
     * launched task does not catch. Cancellation does not reach it, and the task's finally has
     * already released the guard by the time it runs.
     */
    class CoroutineErrorHandler(key: CoroutineExceptionHandler.Key, private val task: UpdatePatternTask) :
        AbstractCoroutineContextElement(key), CoroutineExceptionHandler {

        override fun handleException(context: CoroutineContext, exception: Throwable) {
            exception.printStackTrace()

            // Unlike cancel(), the status is sent with the visible flag set. The -1 failure code
            // is outside the engine's result codes listed in resultCodeName.
            Scan.callback.updateStatus(false, true, UpdateResult2.INTERNAL_ERROR,
                !task.autoTriggered
            )
            EventBus.getDefault().post(UpdateFailureEvent(-1))
            task.postScanStatus()
            task.reportStatus(task.autoTriggered, UpdateResult2.INTERNAL_ERROR)
        }
    }
}
