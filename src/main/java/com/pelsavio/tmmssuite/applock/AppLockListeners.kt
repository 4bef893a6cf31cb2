package com.pelsavio.tmmssuite.applock

/*
 * Listeners that screens and services register with AppLockCallbacks to follow the app lock.
 */

/** A locked app was unlocked (or let through) on a lock screen. */
interface AppLockEventListener {
    fun onLockEvent(pkgName: String, className: String, unloak: Boolean, istrueprivate: Boolean,
                    fakepackage: String?)
}

/** An app came to the front locked, or was unlocked. */
interface AppLockListener {
    fun onAppLocked(pkgName: String) {}

    fun onAppUnlocked(pkgName: String) {}
}

/** The unlocked apps were locked again, as when the screen turns off. */
fun interface AppLockResetListener {
    fun onReset()
}

/** The app lock was started or stopped. */
fun interface ControlCallback {
    fun onControlChanged(running: Boolean)
}

/** The set of locked apps changed. */
fun interface DataCallback {
    fun onLockedAppsChanged(packages: Set<String>)
}
