package com.pelsavio.tmmssuite.applock

import android.content.Intent
import com.pelsavio.android.base.accessibility.TmA11yService
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.Logger
import com.pelsavio.tmmssuite.applock.core.AppLockMonitorAccessibility
import com.pelsavio.tmmssuite.applock.core.ChangesCallback
import com.pelsavio.tmmssuite.applock.screen.AppLockHiddenActivity
import com.pelsavio.tmmssuite.common.AccessibilityChange
import java.util.Collections

/**
 * Locks the apps that AppLockConfig lists: when the accessibility monitor sees a locked app come
 * to the front, the app is covered by AppLockHiddenActivity until a lock screen unlocks it.
 */
object AppLockManager {

    @Volatile
    private var running = false

    @Volatile
    private var screenOff = false

    /** The locked app whose lock screen is up, or null. */
    @Volatile
    private var lockedNow: String? = null

    /** The app last seen in front. */
    @Volatile
    private var lastPackage: String? = null

    /** Apps unlocked on a lock screen, let through until they are locked again. */
    private val unlocked: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())

    private val hostInfo = object : AppLockInfo {
        override fun isHostActive(): Boolean = lockedNow != null

        override fun getPackageName(): String = AppContextHolder.getContext()?.packageName.orEmpty()
    }

    private val changesCallback = ChangesCallback { change -> onForegroundChanged(change) }

    @JvmStatic
    fun start() {
        running = true
        TmA11yService.registerService(AppLockMonitorAccessibility::class.java)
        AppLockMonitorAccessibility.startMonitoring(changesCallback, hostInfo)
        AppLockCallbacks.getControlCallbacks().toList().forEach { it.onControlChanged(true) }
    }

    /** A monitor built after [start] starts monitoring too. */
    @JvmStatic
    fun onMonitorCreated() {
        if (running) {
            AppLockMonitorAccessibility.startMonitoring(changesCallback, hostInfo)
        }
    }

    @JvmStatic
    fun stop() {
        running = false
        lockedNow = null
        unlocked.clear()
        AppLockMonitorAccessibility.instance?.get()?.switchMonitor(false, null)
        AppLockCallbacks.getControlCallbacks().toList().forEach { it.onControlChanged(false) }
    }

    /** Locks the app named by the "package_name" entry, asking on every launch unless set otherwise. */
    @JvmStatic
    fun addLockedApp(app: Map<String, String>) {
        val pkgName = app["package_name"] ?: return
        val config = AppLockConfig.getInstance()
        if (config.getLockMode(pkgName) == null) {
            config.setLockMode(pkgName, AppLockConfig.LOCK_ALWAYS)
        }
        notifyDataChanged()
    }

    @JvmStatic
    fun removeLockedApp(pkgName: String) {
        AppLockConfig.getInstance().remove(pkgName)
        unlocked.remove(pkgName)
        notifyDataChanged()
    }

    @JvmStatic
    fun setLockMode(pkgName: String, mode: Int) {
        AppLockConfig.getInstance().setLockMode(pkgName, mode)
    }

    /** A screen-off locks every unlocked app again. */
    @JvmStatic
    fun setScreenOff(off: Boolean) {
        screenOff = off
        if (off) {
            unlocked.clear()
            lastPackage = null
            AppLockCallbacks.getStatusCallbacks().toList().forEach { it.onReset() }
        }
    }

    /** A lock screen let the app through ([unlock]) or kept it locked. */
    @JvmStatic
    fun unlockApp(pkgName: String, className: String, unlock: Boolean, isTruePrivate: Boolean,
                  fakePackage: String?) {
        Logger.info("AppLock unlock $pkgName: $unlock")
        if (unlock) {
            unlocked.add(pkgName)
            lockedNow = null
            AppLockCallbacks.getLockCallbacks().toList().forEach { it.onAppUnlocked(pkgName) }
        }
        AppLockCallbacks.getLockEventCallbacks().toList()
                .forEach { it.onLockEvent(pkgName, className, unlock, isTruePrivate, fakePackage) }
    }

    /** The cover of a locked app closed without an unlock: the user goes back home. */
    @JvmStatic
    fun onHiddenActivityDestroyed(pkgName: String) {
        if (pkgName.isNotEmpty() && pkgName !in unlocked) {
            lockedNow = null
            val context = AppContextHolder.getContext() ?: return
            context.startActivity(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** The lock screen went away without being dismissed. */
    @JvmStatic
    fun onLockScreenDetached() {
        lockedNow = null
    }

    private fun onForegroundChanged(change: AccessibilityChange) {
        val pkgName = change.packageName ?: return
        if (!running || !AppLockConfig.isEnabled() || screenOff) {
            return
        }
        val previous = lastPackage
        lastPackage = pkgName
        val config = AppLockConfig.getInstance()
        // An app unlocked in mode "always" is locked again once the user leaves it.
        if (previous != null && previous != pkgName && config.getLockMode(previous) == AppLockConfig.LOCK_ALWAYS) {
            unlocked.remove(previous)
        }
        val mode = config.getLockMode(pkgName) ?: return
        if (mode == AppLockConfig.LOCK_NEVER || pkgName in unlocked || pkgName == lockedNow) {
            return
        }
        lock(pkgName)
    }

    private fun lock(pkgName: String) {
        val context = AppContextHolder.getContext() ?: return
        Logger.info("AppLock lock $pkgName")
        lockedNow = pkgName
        context.startActivity(Intent(context, AppLockHiddenActivity::class.java)
                .putExtra("_pkg_name", pkgName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION))
        AppLockCallbacks.getLockCallbacks().toList().forEach { it.onAppLocked(pkgName) }
    }

    private fun notifyDataChanged() {
        val packages = AppLockConfig.getInstance().getLockedPackages()
        AppLockCallbacks.getDataCallbacks().toList().forEach { it.onLockedAppsChanged(packages) }
    }
}
