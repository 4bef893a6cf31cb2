package com.pelsavio.tmmssuite.applock.core

import android.provider.Settings
import com.pelsavio.android.base.util.AppContextHolder

/**
 * Packages whose windows never lock anything: the system's own and the ones the user cannot
 * avoid, this app and the keyboard.
 */
object PackageLists {
    private val systemPackages = setOf("android", "com.android.systemui", "com.android.packageinstaller",
            "com.google.android.packageinstaller", "com.android.permissioncontroller")

    @JvmStatic
    fun getSystemPackages(): Set<String> = systemPackages

    @JvmStatic
    fun getIgnoredPackages(): Set<String> {
        val context = AppContextHolder.getContext() ?: return emptySet()
        val ignored = HashSet<String>()
        ignored.add(context.packageName)
        // The default keyboard is stored as "package/service".
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)
                ?.substringBefore('/')?.let { ignored.add(it) }
        return ignored
    }
}
