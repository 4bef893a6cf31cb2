package com.pelsavio.android.base.accessibility

import android.content.Context
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.android.base.util.PackageHelper
import com.pelsavio.coroutines.AppCoroutines
import kotlinx.coroutines.launch

/**
 * Loads the launchable package names off the calling thread and hands them to a callback, which
 * runs on a background thread.
 */
object PackageNameLoader {
    @JvmStatic
    fun loadPackageNames(context: Context, callback: (Array<String>) -> Unit) {
        if (AppContextHolder.getContext() == null) {
            AppContextHolder.init(context)
        }
        AppCoroutines.scope.launch {
            callback(PackageHelper.getPackageNames(false).toTypedArray())
        }
    }
}
