package com.pelsavio.tmmssuite.applock.core

import android.view.accessibility.AccessibilityEvent
import com.pelsavio.android.base.accessibility.TmA11yService
import java.lang.ref.WeakReference

/**
 * Tells which package is in front: the launchable packages, whether the last event came from one
 * of them, and whether the screen is split.
 */
object ForegroundDetector {
    private var service: WeakReference<TmA11yService>? = null

    /** The last window event came from a launchable package. */
    @Volatile
    private var fromLaunchable: Boolean = false

    @JvmStatic
    fun attach(service: TmA11yService) {
        this.service = WeakReference(service)
        // The monitor is built when the service connects, which may come after app lock started.
        com.pelsavio.tmmssuite.applock.AppLockManager.onMonitorCreated()
    }

    @JvmStatic
    fun getPackages(): Set<String> = AppLockMonitor.foregroundPackages

    @JvmStatic
    fun setFlag(value: Boolean) {
        fromLaunchable = value
    }

    @JvmStatic
    fun isFromLaunchable(): Boolean = fromLaunchable

    /** True when [pkgName] shares the screen with another app. */
    @JvmStatic
    fun isSplitScreenActive(pkgName: String, event: AccessibilityEvent?): Boolean {
        return pkgName in AppLockMonitor.foregroundPackages && service?.get()?.isSplitScreenActive(event) == true
    }
}
