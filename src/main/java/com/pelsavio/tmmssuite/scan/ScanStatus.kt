package com.pelsavio.tmmssuite.scan

import java.util.concurrent.atomic.AtomicInteger

/** State of a manual scan as the screens see it, and the scan counters shared by the pipeline. */
enum class ScanStatus {
    INIT, FINISHED, ERROR_STOPPED;

    /** Counters of scanned targets and findings, for manual and real-time scans. */
    class Counters {
        @Volatile var lastScanTime = 0L
        @Volatile var scanCount = 0
        @Volatile var manualScanCount = 0
        @Volatile var lastManualScanTime = 0L
        @Volatile var currentScanTime = 0L
        val counter = AtomicInteger(0)
        @Volatile var lowCount = 0
        @Volatile var mediumCount = 0
        @Volatile var highCount = 0
        @Volatile var scannedCount = 0
        @Volatile var storageCount = 0
    }

    companion object {
        @JvmField
        val shared = Counters()
    }
}

/** Progress of the running manual scan, posted on both buses. */
data class ProgressEvent(
    val progress: Int,
    val path: String?,
    val detail: String?,
    val scannedCount: Int,
    val totalCount: Int,
    val threatCount: Int,
    val elapsed: Long
)

/** A state change of the manual scan, posted on both buses. */
data class StatusEvent(val status: ScanStatus, val scannedCount: Int, val threatCount: Int, val elapsed: Long)

/** A package was added or replaced: it is scanned in real time. */
class ScanListener(val packageName: String)

/** A package was removed: its stored results are dropped. */
class ScanSession(val packageName: String)

/** Told when one step of a chain of scan processes has completed. */
interface ScanStepCallback {
    fun onComplete()
}
