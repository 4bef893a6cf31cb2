package com.pelsavio.tmmssuite.applock

/**
 * The app that hosts the lock screens: events from it never lock anything, and none are handled
 * while its lock screen is up.
 */
interface AppLockInfo {
    fun isHostActive(): Boolean

    fun getPackageName(): String
}
