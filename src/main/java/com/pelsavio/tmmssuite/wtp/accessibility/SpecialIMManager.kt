package com.pelsavio.tmmssuite.wtp.accessibility

import android.view.accessibility.AccessibilityEvent
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.PkgUtil

object SpecialIMManager {
    const val MAX_DELAY_AFTER_BROWSER_EVENTS = 5000L
    const val MAX_DELAY_AFTER_IM_EVENTS = 2000L
    const val PKG_NAME_HANGOUTS = "com.google.android.talk"
    const val PKG_NAME_SIGNAL = "org.thoughtcrime.securesms"
    const val PKG_NAME_SYSTEMUI = "com.android.systemui"
    const val PKG_NAME_TELEGRAM = "org.telegram.messenger"
    const val PKG_NAME_VIBER = "com.viber.voip"

    private var lastEvent: AccessibilityEvent? = null
    @JvmField
    val DEFAULT_LAUNCHER: String = PkgUtil.getDefaultLauncherPackage(AppContextHolder.getContext()) ?: ""
    @JvmField
    val SPECIAL_IM_SET = setOf(
            PKG_NAME_SIGNAL, PKG_NAME_VIBER
    )
    @JvmField
    val CONFIG_FOR_IM_BLOCK = arrayOf(
            PKG_NAME_SIGNAL, PKG_NAME_VIBER,
            PKG_NAME_SYSTEMUI
    )

    @JvmField
    val BROWSER_APP_SET: HashSet<String> = HashSet()
    private val curModel = SpecialIMModel()

    @JvmStatic
    fun clearCache() {
        curModel.forceReset()
    }

    @JvmStatic
    fun getCurBrowserPkgName(): String {
        return curModel.browserName
    }

    @JvmStatic
    fun getCurSpecialIMName(): String {
        return curModel.imPkgName
    }

    @JvmStatic
    fun isSpecialIMWaitingForDetection(): Boolean {
        return curModel.isWaitingForBrowserDetection()
    }

    @JvmStatic
    fun newEvent(event: AccessibilityEvent?) {
        // Duplicate deliveries of the same event object are ignored, so one event cannot both
        // start and advance the IM/browser sequence.
        if (event == null || event == lastEvent) {
            return
        }
        val pkgName: CharSequence? = event.packageName
        if (pkgName.isNullOrEmpty()) {
            return
        }
        // A copy is kept because the platform may recycle the event after dispatch; comparisons
        // then happen against this copy.
        lastEvent = AccessibilityEvent.obtain(event)
        val curPkgName = pkgName.toString()
        // Any app outside both sets ends the sequence unless a browser lock is still active, in
        // which case the lock survives.
        if (curPkgName !in SPECIAL_IM_SET && curPkgName !in BROWSER_APP_SET) {
            curModel.tryReset()
            return
        }
        if (curPkgName in SPECIAL_IM_SET) {
            processSpecialIMPkg(curPkgName)
        } else if (curPkgName in BROWSER_APP_SET) {
            processBrowserPkg(curPkgName)
        }
    }

    private fun processBrowserPkg(curPkgName: String) {
        // The browser is started only when the IM software application starts, and the browser is started twice in between, reset lock
        if (curModel.imPkgName.isEmpty()) {
            return
        }
        if (curModel.isWaitingForBrowserDetection()) {
            return
        }
        // Only the first browser event within the IM window is recorded; a browser event after
        // that window clears all state.
        if (curModel.isWaitingForBrowserEvents()) {
            curModel.insertBrowserInfo(curPkgName)
        } else {
            curModel.forceReset()
        }
    }

    private fun processSpecialIMPkg(curPkgName: String) {
        if (curModel.imPkgName.isEmpty()) {
            curModel.initIMInfo(curPkgName)
        } else if (curModel.imPkgName != curPkgName) {
            curModel.initIMInfo(curPkgName)
        } else {
            // While the lock is active, repeated events from the same IM keep the existing state
            // instead of restarting the timer.
            if (curModel.isWaitingForBrowserDetection()) {
            } else {
                curModel.initIMInfo(curPkgName)
            }
        }
    }

    @JvmStatic
    fun syncBrowserApps(browserSet: Set<String>) {
        // Entries are only added, never removed, so browsers from earlier syncs stay in the set.
        BROWSER_APP_SET.addAll(browserSet)
    }
}
