package com.pelsavio.tmmssuite.scan.core

import com.pelsavio.tmmssuite.scan.ScanStatus
import com.pelsavio.tmmssuite.scan.ScanTarget
import com.pelsavio.tmmssuite.scan.core.task.ScanTask
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

/** Runs the scan and post-scan tasks, a few at a time. */
class ScanExecutor private constructor() {
    private val executor: ExecutorService = Executors.newFixedThreadPool(3)

    fun submit(task: Runnable) {
        executor.submit {
            // A pause (while a scan is cancelled) holds new tasks back.
            ScanStateGuard.awaitRunning()
            task.run()
        }
    }

    companion object {
        private val instance = ScanExecutor()

        @JvmStatic
        fun getInstance(): ScanExecutor = instance
    }
}

/** Queues single targets of real-time and safe-install scans. */
object ScanQueue {
    @JvmStatic
    fun start(target: ScanTarget) {
        ScanExecutor.getInstance().submit(ScanTask(null, target))
    }
}

/** Holds the scan tasks back while a scan is being cancelled. */
object ScanStateGuard {
    private val lock = ReentrantLock()
    private val resumed = lock.newCondition()
    @Volatile
    private var paused = false

    @JvmStatic
    fun pause() {
        lock.lock()
        try {
            paused = true
        } finally {
            lock.unlock()
        }
    }

    @JvmStatic
    fun resume() {
        lock.lock()
        try {
            paused = false
            resumed.signalAll()
        } finally {
            lock.unlock()
        }
    }

    fun awaitRunning() {
        lock.lock()
        try {
            while (paused) {
                resumed.await()
            }
        } finally {
            lock.unlock()
        }
    }
}

/** Told, on the main thread, of the progress and state changes of a manual scan. */
interface ScanStateListener {
    fun onProgress(progress: Int, path: String?, detail: String?, scannedCount: Int, totalCount: Int, threatCount: Int, elapsed: Long)

    fun onStatusChanged(status: ScanStatus, scannedCount: Int, threatCount: Int, elapsed: Long)
}

/** Posted on the bus when a scan ends; the guard service stops on it. */
class ScanEvent
