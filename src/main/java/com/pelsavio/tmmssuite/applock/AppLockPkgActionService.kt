/*
 * Replaces AppLockMonitor.foregroundPackages with the current package names each time the service
 * is started.
 */
package com.pelsavio.tmmssuite.applock

import android.app.IntentService
import android.content.Intent
import com.pelsavio.android.base.util.PackageHelper
import com.pelsavio.coroutines.AppCoroutines
import com.pelsavio.tmmssuite.applock.core.AppLockMonitor
import kotlinx.coroutines.launch

class AppLockPkgActionService : IntentService("AppLockPkgActionService") {

    override fun onHandleIntent(intent: Intent?) {
        // Refresh the package list kept by the app lock monitor
        AppCoroutines.scope().launch {
            val packages = PackageHelper.getPackageNames(false)
            // Clearing and then adding replaces the whole list rather than merging in new names.
            AppLockMonitor.foregroundPackages.clear()
            AppLockMonitor.foregroundPackages.addAll(packages)
        }
    }

}
