/*
 * A lifecycle-aware Android service that decides whether a pattern update may run and, if so,
 * hands the work to an UpdatePatternTask. The companion's startUpdate packs a reason and a
 * first-trigger flag into the Intent, and onStartCommand reads them back under the same keys.
 * onStartCommand runs four gates in order: the running flag, auto-update availability, the retry
 * condition and the network. A failed gate reports an error code through Scan.callback, stops the
 * service and returns START_NOT_STICKY. Two event-bus collectors share one job that onDestroy
 * releases.
 */
package com.pelsavio.tmmssuite.scan.update

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.common.PatternServerConfig
import com.pelsavio.tmmssuite.scan.PatternStatus
import com.pelsavio.tmmssuite.scan.Scan
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.UpdateResult2
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Background service that runs the pattern update task.
 */
class UpdatePatternService :
    LifecycleService() {

    companion object {
        const val TAG = "UpdatePattern"

        /** Updates are possible at all (licence and end of support). */
        fun isEnabled(): Boolean = AutoUpdateChecker.isAutoUpdateAvailable()

        /**
         * Returns silently while the running flag is set. The extra keys written here must match
         * the keys onStartCommand reads.
         */
        fun startUpdate(
            context: Context, reason: Int,
            firstTrigger: Boolean
        ) {
            // don't start service when update running
            if (UpdateRunGuard.runningFlag().get()) {
                return
            }
            val intent = Intent(context, UpdatePatternService::class.java)
            intent.putExtra("update_reason", reason)
            intent.putExtra("first_trigger", firstTrigger)
            try {
                AppLogger.log(
                    TAG,
                    "startUpdatePatternService, reason:$reason, first:$firstTrigger"
                )
                // On newer Android versions, startService throws IllegalStateException when the
                // app may not start a background service. The exception is only logged, so the
                // caller gets no signal that nothing started.
                context.startService(intent)
            } catch (e: IllegalStateException) {
                AppLogger.log(
                    TAG, "startUpdatePatternService error, " +
                            "${e.message}"
                )
            }
        }

        /**
         * Check if need schedule pattern update
         */
        @SuppressLint("SimpleDateFormat")
        fun shouldScheduleUpdate(): Boolean {
            // Starts true. Only the policy result, or an interval shorter than the configured one,
            // makes it false.
            var shouldUpdate = true
            // The checks run in order and the first match wins: never updated, last schedule
            // failed, start time empty or "0", and then the elapsed-interval test.
            return when {
                // 1、if pattern never updated, do schedule update
                PatternStatus.isNeverUpdated() -> {
                    AppLogger.log(
                        TAG,
                        "Do Schedule update, because pattern never update."
                    )
                    true
                }
                else -> {
                    val scheduleUpdateStartTime =
                        PatternStatus.getScheduleUpdateStartTime()
                    when {
                        // check if last update failed
                        !PatternStatus.isLastScheduleSucceeded() -> {
                            AppLogger.log(
                                TAG,
                                "Do Schedule update, because last schedule is failed."
                            )
                            true
                        }
                        // 2、if Schedule-Start-Time is not set, do schedule update
                        scheduleUpdateStartTime.isEmpty() ||
                                scheduleUpdateStartTime == "0" -> {
                            AppLogger.log(
                                TAG,
                                "Do Schedule update, " +
                                        "because schedule Update start time is not set."
                            )
                            true
                        }
                        else -> {
                            // convert lastUpdateDate string to Long type
                            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                            try {
                                val nowDate = Date()
                                val nowTime = nowDate.time
                                val lastTime = simpleDateFormat.parse(
                                    scheduleUpdateStartTime
                                ).time
                                // 3、the interval between now and Schedule-Start-Time
                                val interval = nowTime - lastTime
                                // Under policy control, the result comes only from
                                // isScheduleDue(lastTime). The configured interval and the
                                // computed interval are not consulted.
                                if (Scan.policy.isPolicyControlled()) {
                                    // policy controlled protection decides by the policy's schedule
                                    shouldUpdate = Scan.policy
                                        .isScheduleDue(lastTime)
                                } else {
                                    // scheduled update interval in milliseconds
                                    val scheduledInterval = ScanConfig
                                        .getScheduledInterval()
                                    // The division is integer division. For example, a
                                    // scheduledInterval of 86,400,000 ms logs as 1440 minutes, and
                                    // an interval of 3,600,000 ms is smaller, so shouldUpdate
                                    // becomes false.
                                    AppLogger.log(
                                        TAG,
                                        "Scheduled Update: " +
                                                "interval:$interval, scheduledInterval :" +
                                                "${scheduledInterval / 1000 / 60} minutes"
                                    )
                                    // if interval < scheduledInterval, do not schedule start
                                    if (interval < scheduledInterval) {
                                        shouldUpdate = false
                                    }
                                }
                                AppLogger.log(
                                    TAG, "Scheduled Update should " +
                                            "start? : " +
                                            "$shouldUpdate"
                                )
                                shouldUpdate
                            } catch (e: ParseException) {
                                // An unparseable start time returns false and blocks the scheduled
                                // update. An empty or "0" start time, by contrast, returns true.
                                e.printStackTrace()
                                false
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One job is shared by both bus collectors below. Releasing it in onDestroy ends both
     * collectors together.
     */
    private val job = EventBus2.newJob()

    /**
     * The collectors run in the bus scope, not in lifecycleScope, so they keep running until the
     * job is released. The filters compare exact classes, so a subclass of either event does not
     * match.
     */
    init {
        Scan.bus.scope().launch(job + Dispatchers.Main) {
            Scan.bus.events()
                .filter {
                    it.javaClass == StopServiceEvent::class.java
                }
                .cancellable()
                .collectLatest {
                    stopSelf()
                }
        }

        Scan.bus.scope().launch(job + Dispatchers.Main) {
            Scan.bus.events()
                .filter {
                    it.javaClass == CancelTaskEvent::class.java
                }
                .cancellable()
                .collectLatest {
                    // task is null when no start command has created one yet; in that case only
                    // stopSelf runs.
                    task?.reportStatus()
                    stopSelf()
                }
        }
    }

    /**
     * Holds the most recently started task. Each accepted start command replaces it.
     */
    private var task: UpdatePatternTask? = null

    override fun onDestroy() {
        super.onDestroy()
        // Releases the job, which stops both event collectors; it runs after super.onDestroy.
        EventBus2.releaseJob(job)
    }

    /**
     * Every return path calls stopSelf or starts a task, and every path returns START_NOT_STICKY,
     * so the system will not recreate the service after it is killed.
     */
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int
    ): Int {
        // exit if another update is running
        if (UpdateRunGuard.runningFlag().get()) {
            AppLogger.log(
                TAG,
                "Update pattern service exit, another update is running"
            )
            // onStartCommand runs on the main thread, so Main.immediate runs this callback inline,
            // before the stopSelf call below.
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdateResult(
                    reportOta = false,
                    isSucceed = false,
                    errCode = UpdateResult2.ANOTHER_UPDATE_RUNNING,
                    withUI = true
                )
            }
            stopSelf()
            // super is still called so LifecycleService dispatches its start event. Its return
            // value is discarded.
            super.onStartCommand(intent, flags, startId)
            return Service.START_NOT_STICKY
        }

        // exit if auto update not available
        if (!AutoUpdateChecker.isAutoUpdateAvailable()) {
            AppLogger.log(
                TAG,
                "Update pattern service exit, " +
                        "auto update not available"
            )
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdateResult(
                    reportOta = false,
                    isSucceed = false,
                    errCode = UpdateResult2.AUTO_UPDATE_DISABLED,
                    withUI = true
                )
            }
            stopSelf()
            super.onStartCommand(intent, flags, startId)
            return Service.START_NOT_STICKY
        }

        // The reason defaults to 1 when the intent or the extra is missing. Only reason 2,
        // combined with a pending retry and retry disabled in PatternServerConfig, exits at the
        // next gate.
        val updateReason = intent?.getIntExtra(
            "update_reason",
            1
        ) ?: 1

        // exit if retry update not fit condition
        if (updateReason == 2 &&
            UpdateRunGuard.isRetryPending() && !PatternServerConfig
                .isRetryEnabled()) {
            AppLogger.log(
                TAG,
                "Update pattern service exit, retry update condition not fit"
            )
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdateResult(
                    reportOta = false,
                    isSucceed = false,
                    errCode = UpdateResult2.NON_FATAL_RESULT,
                    withUI = true
                )
            }
            stopSelf()
            super.onStartCommand(intent, flags, startId)
            return Service.START_NOT_STICKY
        }
        val activeNetworkInfo = AutoUpdateChecker
            .isNetworkSuitable(
                this
            )
        // Update pattern service exit, network not suitable
        if (!activeNetworkInfo) {
            AppLogger.log(
                TAG,
                "Update pattern service exit, " +
                        "network not suitable"
            )
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                Scan.callback.onUpdateResult(
                    reportOta = false,
                    isSucceed = false,
                    errCode =
                    UpdateResult2.NETWORK_NOT_SUITABLE,
                    withUI = true
                )
                // The retry-pending flag is cleared inside the coroutine, after the result
                // callback has been delivered.
                UpdateRunGuard.setRetryPending(false)
            }
            stopSelf()
            // Recording a failed schedule here makes the last-failed check in shouldScheduleUpdate
            // return true on its next call.
            PatternStatus.setScheduleUpdateResult(
                false
            )
            super.onStartCommand(intent, flags, startId)
            return Service.START_NOT_STICKY
        }
        // Any previous task reports its status before it is replaced. The new task is created with
        // false as its second argument.
        task?.reportStatus()
        task = UpdatePatternTask(this, false)
        AppLogger.log(
            TAG,
            "Update pattern service trigger task start!"
        )
        // The task starts with first_trigger, which defaults to false when the intent or the extra
        // is missing.
        task!!.startUpdate(
            intent?.getBooleanExtra(
                "first_trigger",
                false
            ) ?: false
        )
        super.onStartCommand(intent, flags, startId)
        return Service.START_NOT_STICKY
    }

}
