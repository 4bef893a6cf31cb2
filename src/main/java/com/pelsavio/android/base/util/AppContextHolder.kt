package com.pelsavio.android.base.util

import android.app.ActivityThread
import android.content.Context
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds the application context and the few process-wide values that code without a context
 * reads. Until [init] runs, the context is the application of the current process.
 */
object AppContextHolder {
    @Volatile
    private var appContext: Context? = null

    /** Installed packages kept by [PackageHelper]; null until it has loaded them. */
    @Volatile
    private var cachedPackageList: MutableList<String>? = null

    private val versionMap: MutableMap<String, String> = ConcurrentHashMap()

    @Volatile
    private var email: String? = null
    @Volatile
    private var cid: String? = null
    @Volatile
    private var hostName: String? = null

    @JvmStatic
    fun init(context: Context) {
        appContext = context.applicationContext ?: context
    }

    @JvmStatic
    fun getContext(): Context? = appContext ?: ActivityThread.currentApplication()

    @JvmStatic
    fun get(): Context? = getContext()

    @JvmStatic
    fun getAppContext(): Context? = getContext()

    val context: Context?
        @JvmName("context") get() = getContext()

    @JvmStatic
    fun getCachedPackageList(): MutableList<String>? = cachedPackageList

    @JvmStatic
    fun setCachedPackageList(list: MutableList<String>?) {
        cachedPackageList = list
    }

    /** Versions of the loaded components (patterns, engines), by component name. */
    @JvmStatic
    fun getVersionMap(): MutableMap<String, String> = versionMap

    @JvmStatic
    fun getEmail(): String? = email

    @JvmStatic
    fun getCid(): String? = cid

    @JvmStatic
    fun getHostName(): String? = hostName
}
