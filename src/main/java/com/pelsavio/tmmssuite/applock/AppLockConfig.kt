package com.pelsavio.tmmssuite.applock

import java.util.concurrent.ConcurrentHashMap

/**
 * Which apps are locked and how: mode [LOCK_ALWAYS] asks on every launch, [LOCK_UNTIL_SCREEN_OFF]
 * once until the screen turns off, [LOCK_NEVER] lets the app through.
 */
class AppLockConfig private constructor() {

    private val lockModes = ConcurrentHashMap<String, Int>()

    fun setLockMode(pkgName: String, mode: Int) {
        lockModes[pkgName] = mode
    }

    /** The lock mode of an app, or null when the app is not locked. */
    fun getLockMode(pkgName: String): Int? = lockModes[pkgName]

    fun remove(pkgName: String) {
        lockModes.remove(pkgName)
    }

    fun getLockedPackages(): Set<String> = HashSet(lockModes.keys)

    companion object {
        const val LOCK_ALWAYS = 0
        const val LOCK_UNTIL_SCREEN_OFF = 1
        const val LOCK_NEVER = 2

        private val instance = AppLockConfig()

        @Volatile
        private var enabled = false

        @JvmStatic
        fun getInstance(): AppLockConfig = instance

        @JvmStatic
        fun isEnabled(): Boolean = enabled

        @JvmStatic
        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }
    }
}
