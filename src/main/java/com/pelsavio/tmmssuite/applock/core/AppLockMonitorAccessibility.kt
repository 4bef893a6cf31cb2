/*
 * Turns window-content-changed accessibility events into AccessibilityChange reports for an app
 * lock. The constructor extends the service config and publishes itself through the weak instance,
 * so startMonitoring can later set the callback and host and switch monitoring on.
 * needToHandleEvent lets events through only while enabled and while the host reports itself
 * inactive. onAccessibilityEvent then filters the package, checks it against ForegroundDetector
 * and passes the result through onA11yChanges to changesCallback.
 */
package com.pelsavio.tmmssuite.applock.core

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.AccessibilityServiceInfo
import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.accessibility.AccessibilityEvent
import com.pelsavio.android.base.accessibility.ChildAccessibility
import com.pelsavio.android.base.accessibility.PauseTimestampProvider
import com.pelsavio.android.base.accessibility.TmA11yService
import com.pelsavio.android.base.util.Logger
import com.pelsavio.android.base.util.PkgUtil
import com.pelsavio.tmmssuite.applock.AppLockInfo
import com.pelsavio.tmmssuite.common.AccessibilityChange
import java.lang.ref.WeakReference

class AppLockMonitorAccessibility(
    service: AccessibilityService,
    config: AccessibilityServiceInfo
) : ChildAccessibility(service, WORK_ON_SDK), PauseTimestampProvider {
    companion object {
        private const val DEFAULT_EVENTS = AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
        /**
         * Passed to the ChildAccessibility constructor.
         */
        const val WORK_ON_SDK = Build.VERSION_CODES.JELLY_BEAN

        @JvmStatic
        var instance: WeakReference<AppLockMonitorAccessibility>? = null

        fun startMonitoring(callback: ChangesCallback, info: AppLockInfo?) {
            instance?.get()?.apply {
                changesCallback = callback
                hostCallback = info // No null assignment
                // switchMonitor assigns info to hostCallback again, so a null info still keeps the
                // earlier host.
                switchMonitor(true, info)
            }
        }
    }
    /**
     * Context of service
     */
    private val context: Context = m_Service.applicationContext

    /**
     * launcher packages
     */
    private val launchers = PkgUtil.getHomePackageNames(service.packageManager)

    /**
     * accessibility activity callback
     */
    private var changesCallback: ChangesCallback? = null
    var hostCallback: AppLockInfo? = null
        /**
         * Null is dropped, so once a host is set it is never cleared; before the first non-null
         * value it stays null.
         */
        internal set(value) {
            if (value != null) {
                field = value
            }
        }


    init {
        // Runs before instance is published, so startMonitoring never sees a monitor whose service
        // info has not been set.
        setServiceConfig(config)
        instance = WeakReference(this)
        (service as? TmA11yService)?.let { ForegroundDetector.attach(it) }
    }
    private var pauseTimestamp = 0L
    /**
     * False until switchMonitor(true, ...) is called; needToHandleEvent rejects every event while
     * it is false.
     */
    private var enabled = false

    private fun onA11yChanges(change: AccessibilityChange) {
        // Changes with a null or empty package are dropped without logging or a callback, so every
        // AccessibilityChange(null, null) below has no effect.
        if (!change.packageName.isNullOrEmpty()) {
            Logger.info("AppLock-ACC-${change.packageName}")
            changesCallback?.onChanged(change)
        }
    }

    override fun needToHandleEvent(event: AccessibilityEvent?): Boolean {
        if (!super.needToHandleEvent(event)) return false
        if (!enabled) return false
        // A null host gives am == null, so events are handled only when a host exists and
        // isHostActive() returns false.
        val am = hostCallback?.isHostActive()
        return am == false
    }

    @SuppressLint("CheckResult")
    override fun onAccessibilityEvent(event: AccessibilityEvent?, currentTimeStamp: Long) {
        Logger.info("AppLock-ACC----------" + event?.packageName)
        val packageName = event?.packageName
        // From Android Q on, the two settings packages are skipped; only content-changed events
        // pass, and system, ignored and launcher packages are excluded.
        if (packageName != null
            && !((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packageName == "com.android.settings")
                    ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && packageName == "com.google.android.settings.intelligence"))
            && event?.eventType == ChildAccessibility.TYPE_WINDOW_CONTENT_CHANGED
            && packageName !in PackageLists.getSystemPackages()
            && packageName !in PackageLists.getIgnoredPackages()
            && packageName !in launchers
        ) {
            if (this.hostCallback != null) {
                // Events from the host's own package produce no change.
                if (packageName != hostCallback!!.getPackageName()) {
                    // A package that ForegroundDetector does not list clears the flag and is
                    // reported; a listed one sets the flag unless split screen is active.
                    if (packageName.toString() !in ForegroundDetector.getPackages()) {
                        ForegroundDetector.setFlag(false)
                        onA11yChanges(AccessibilityChange(event?.packageName.toString(), "none-acc"))
                    } else {
                        if (ForegroundDetector.isSplitScreenActive(
                                event?.packageName.toString(),
                                event
                            )
                        ) {
                            onA11yChanges(AccessibilityChange(null, null))
                        } else {
                            ForegroundDetector.setFlag(true)
                            onA11yChanges(AccessibilityChange(event?.packageName.toString(), "none-acc"))
                        }
                    }
                } else {
                    onA11yChanges(AccessibilityChange(null, null))
                }
            } else {
                onA11yChanges(AccessibilityChange(null, null))
            }
        } else {
            onA11yChanges(AccessibilityChange(null, null))
        }
    }

    override fun setServiceConfig(config: AccessibilityServiceInfo?) {
        config?.apply {
            // Bits are ORed in, so the event types, feedback and flags already in the config are
            // kept.
            eventTypes = eventTypes or DEFAULT_EVENTS
            feedbackType = feedbackType or AccessibilityServiceInfo.FEEDBACK_GENERIC
            flags = flags or AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS
        }
        m_Service.setServiceInfo(config)
    }

    /**
     * Switch this monitor on/off
     */
    fun switchMonitor(on: Boolean, info: AppLockInfo?) {
        (m_Service as TmA11yService).setAppLockEnabled(on)
        // Read by needToHandleEvent; switching off stops all event handling even though
        // hostCallback stays set.
        enabled = on
        // Goes through the setter, so a null info leaves the previous host in place.
        this.hostCallback = info
        (m_Service as TmA11yService).setClearPackageNames(on)
    }
}
