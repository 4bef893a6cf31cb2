package com.pelsavio.tmmssuite.scan.update

import android.content.Context
import android.net.ConnectivityManager
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.mars.marssdk.update.UpdateResult
import com.pelsavio.tmmssuite.license.LicenseStatus
import com.pelsavio.tmmssuite.scan.ScanConfig
import com.pelsavio.tmmssuite.scan.UpdateResult2
import com.pelsavio.tmmssuite.scan.marssdk.MarsEngineManager
import com.pelsavio.tmmssuite.scanner.utils.UpdateUtils
import com.pelsavio.tmmssuite.service.EosChecker

/** When pattern updates may run, and how the engine's update result codes read. */
object AutoUpdateChecker {
    /** Automatic updates are switched on in the settings. */
    @JvmStatic
    fun enabled(): Boolean = ScanConfig.isRtUpdate()

    /** A scheduled update is allowed (settings, licence, end of support) and due. */
    @JvmStatic
    fun check(context: Context): Boolean =
        UpdateUtils.canStartScheduledUpdate(context) && UpdatePatternService.shouldScheduleUpdate()

    /** Updates need a licence that has not expired and a product still supported. */
    @JvmStatic
    fun isAutoUpdateAvailable(): Boolean {
        val context = AppContextHolder.getContext() ?: return false
        return !LicenseStatus.isLicenseExpired(context) && !EosChecker.getInstance(context).isEos()
    }

    @JvmStatic
    fun isNetworkSuitable(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        @Suppress("DEPRECATION")
        val info = cm?.activeNetworkInfo
        return info != null && info.isConnected
    }

    /** The pattern version the engine has loaded. */
    @JvmStatic
    fun currentVersion(): String? = MarsEngineManager.getEngine()?.getPatternVersion()

    @JvmStatic
    fun statusOf(code: Int): UpdateResult2 = when (code) {
        UpdateResult.UPDATE_SUCCESS -> UpdateResult2.SUCCESS
        UpdateResult.UPDATE_ALREADY_LATEST -> UpdateResult2.NO_UPDATE_NEEDED
        UpdateResult.UPDATE_CANCELLED -> UpdateResult2.CANCELED
        UpdateResult.UPDATE_NETWORK_ERROR -> UpdateResult2.NETWORK_ERROR
        UpdateResult.UPDATE_NOMORE_SPACE -> UpdateResult2.INSUFFICIENT_MEMORY
        UpdateResult.UPDATE_UPDATING -> UpdateResult2.ANOTHER_UPDATE_RUNNING
        else -> UpdateResult2.INTERNAL_ERROR
    }

    /** Every code but "updating" ends the update. */
    @JvmStatic
    fun isFinished(code: Int): Boolean = code != UpdateResult.UPDATE_UPDATING

    /** "Already latest" and "cancelled" need not be shown to the user. */
    @JvmStatic
    fun isVisible(code: Int): Boolean = code != UpdateResult.UPDATE_ALREADY_LATEST && code != UpdateResult.UPDATE_CANCELLED
}
