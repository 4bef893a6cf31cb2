/*
 * When app lock is enabled, a package-added broadcast starts AppLockPkgActionService to refresh
 * the monitored package list. Null inputs and all other actions are ignored.
 */
package com.pelsavio.tmmssuite.applock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AppLockPackageReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (context == null || intent == null) {
            return
        }

        // Checked before the action, so a disabled app lock skips every package event.
        if (!AppLockConfig.isEnabled()) {
            return
        }

        val action = intent.action
        when (action) {
            Intent.ACTION_PACKAGE_ADDED -> {
                context.startService(Intent(context, AppLockPkgActionService::class.java))
            }
        }
    }
}
