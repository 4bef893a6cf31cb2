package com.pelsavio.tmmssuite.scan

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Turns package broadcasts into scan bus events: an added or replaced package is scanned, a removed
 * one (not being replaced) has its results dropped.
 */
class ScanPackagesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val packageName = intent.data?.schemeSpecificPart ?: return
        when (intent.action) {
            Intent.ACTION_PACKAGE_ADDED -> Scan.bus.post(ScanListener(packageName))
            Intent.ACTION_PACKAGE_REMOVED -> {
                if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    Scan.bus.post(ScanSession(packageName))
                }
            }
        }
    }
}
