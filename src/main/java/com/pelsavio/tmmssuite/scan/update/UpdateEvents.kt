package com.pelsavio.tmmssuite.scan.update

import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.scan.Scan
import java.util.concurrent.atomic.AtomicBoolean

/** Whether a pattern update runs, and whether a retry of a failed one is waiting. */
object UpdateRunGuard {
    @JvmField
    val running = AtomicBoolean(false)

    private val retryPending = AtomicBoolean(false)

    @JvmStatic
    fun runningFlag(): AtomicBoolean = running

    @JvmStatic
    fun setRunning(value: Boolean) = running.set(value)

    @JvmStatic
    fun isRetryPending(): Boolean = retryPending.get()

    @JvmStatic
    fun setRetryPending(value: Boolean) = retryPending.set(value)
}

/** Asks for a pattern update now. */
class PatternUpdateEvent

/** Stops the update service. */
class StopServiceEvent

/** Cancels the running update task and stops the update service. */
class CancelTaskEvent

/**
 * Runs an update for each [PatternUpdateEvent]. An event is handled once, however many
 * subscribers the finished updates left on the bus.
 */
class PatternUpdateSubscriber : (PatternUpdateEvent) -> Unit {
    override fun invoke(event: PatternUpdateEvent) {
        synchronized(PatternUpdateSubscriber::class.java) {
            if (lastHandled === event) return
            lastHandled = event
        }
        if (AppContextHolder.getContext() != null) {
            Scan.runPatternUpdate(1, false)
        }
    }

    companion object {
        private var lastHandled: PatternUpdateEvent? = null
    }
}
