package com.pelsavio.tmmssuite.scan

import android.content.Context
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager
import com.pelsavio.tmmssuite.setting.ScanSettings
import java.util.concurrent.atomic.AtomicBoolean

/** Which files a manual scan takes when external storage is scanned. */
enum class ScanMode { ONLY_APKS, ALL_FILES }

/**
 * The scan settings the pipeline reads: the user's antimalware settings (ScanSettings), the
 * engine configuration and a few run-time flags.
 */
object ScanConfig {
    private const val PREFS = "scan_config"

    /** Raised while the engine is replacing its pattern files. */
    @JvmField
    val patternUpdateState = PatternUpdateState()

    class PatternUpdateState {
        private val updating = AtomicBoolean(false)

        val isUpdating: Boolean
            get() = updating.get()

        fun setUpdating(value: Boolean) = updating.set(value)
    }

    @Volatile
    private var path: String? = null

    private fun context(): Context = AppContextHolder.getContext()!!

    private fun settings() = ScanSettings(context())

    private fun prefs() = context().getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The engine configuration given to [Scan.initialize]. */
    @JvmStatic
    fun getConfig(): com.pelsavio.tmmssuite.scan.marssdk.ScanConfig? = MarsEngineManager.getConfig()

    /** True when the user lets the manual scan take the external storage too. */
    @JvmStatic
    fun getScanExternal(): Boolean = settings().isSdcardSwitch

    /** The sd-card option 1 scans every file, any other value only apk files. */
    @JvmStatic
    fun getScanMode(): ScanMode = if (settings().sdcardApkOption == 1) ScanMode.ALL_FILES else ScanMode.ONLY_APKS

    /** A folder the next manual scan is limited to; null scans the whole storage. */
    @JvmStatic
    fun setPath(folder: String?) {
        path = folder
    }

    @JvmStatic
    fun getPath(): String? = path

    /** Scan history older than 30 days is not listed. */
    @JvmStatic
    fun getHistoryCutoff(): Long = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000

    /** The scheduled update interval in milliseconds; the setting is in hours. */
    @JvmStatic
    fun getScheduledInterval(): Long = settings().updateInterval.toLong() * 60 * 60 * 1000

    /** Real-time scanning of new and updated packages (the real-time scan setting). */
    @JvmStatic
    fun isScanEnabled(): Boolean = settings().isPrivacyRtScan

    /** Apk files are checked for threats only when the storage scan is switched on. */
    @JvmStatic
    fun isApkScanEnabled(): Boolean = settings().isSdcardSwitch

    /** Privacy findings of real-time scans are queued under the same real-time setting. */
    @JvmStatic
    fun isAutoScanEnabled(): Boolean = settings().isPrivacyRtScan

    @JvmStatic
    fun isCloudEnabled(): Boolean = settings().isCloudScan

    /** The local pattern is always in use; only the cloud query can be switched off. */
    @JvmStatic
    fun isLocalEnabled(): Boolean = true

    @JvmStatic
    fun isRtUpdate(): Boolean = settings().isRtUpdate

    /** The "auto scan" setting: scan the device after a new pattern arrived. */
    @JvmStatic
    fun isScanAfterUpdate(): Boolean = settings().isAutoScan

    @JvmStatic
    fun isScanAfterUpdateEnabled(): Boolean = isScanAfterUpdate()

    /** A scan that an update asked for while the app was not in front; it runs at the next start. */
    @JvmStatic
    fun setPendingScan(pending: Boolean) {
        prefs().edit().putBoolean("pending_scan", pending).apply()
    }

    @JvmStatic
    fun isPendingScan(): Boolean = prefs().getBoolean("pending_scan", false)
}
