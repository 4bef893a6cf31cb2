package com.pelsavio.tmmssuite.applock.core

import java.util.Collections

/**
 * The launchable packages, whose screens the app lock follows; AppLockPkgActionService refreshes
 * them when apps are installed.
 */
object AppLockMonitor {
    @JvmField
    val foregroundPackages: MutableSet<String> = Collections.synchronizedSet(HashSet<String>())
}
