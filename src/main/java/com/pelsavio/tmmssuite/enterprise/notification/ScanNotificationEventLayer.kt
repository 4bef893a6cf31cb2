/*
 * Turns four kinds of hub events into showing or cancelling system notifications.
 * initScanNotificationListeners subscribes this object to each event type on the shared
 * EventDispatcher. Each handler copies the event's fields and hands them to a matching perform
 * method. That method fetches the application context and picks its notifier's show or cancel by
 * the event's isSet flag. The object keeps no state of its own between events.
 */
package com.pelsavio.tmmssuite.enterprise.notification

import android.util.Log
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppContextHolder
import com.pelsavio.tmmssuite.enterprise.notification.product.ProductUpdateNotifier
import com.pelsavio.tmmssuite.enterprise.notification.scan.ManualScanNotifier
import com.pelsavio.tmmssuite.enterprise.notification.scan.RtScanNotifier
import com.pelsavio.tmmssuite.enterprise.notification.update.UpdateNotifier
import com.pelsavio.tmmssuite.scanner.info.ScanInfo
import framework.common.app.hub.events.ManualScanNotificationEvent
import framework.common.app.hub.events.ProductUpdateNotificationEvent
import framework.common.app.hub.events.RtScanNotificationEvent
import framework.common.app.hub.events.UpdateNotificationEvent

object ScanNotificationEventLayer {

    private const val TAG = "ScanNotificationEventLayer"

    /**
     * Each call subscribes to one event type, and the handlers share nothing, so the order of the
     * four calls does not change what any handler does.
     */
    fun initScanNotificationListeners() {
        Log.d(TAG, "initScanNotificationListeners.")
        registerProductUpdateListener()
        registerManualScanListener()
        registerUpdateListener()
        registerRtScanListener()
    }

    private fun registerManualScanListener() {
        // Only the isSet branch uses the progress counts; a cancel event's scanned, total and
        // threatCount are read but then ignored.
        EventDispatcher.getInstance().register(this, ManualScanNotificationEvent::class.java) { event ->
            val isSet: Boolean = event.isSet
            val scanned: Int = event.scanned
            val total: Int = event.total
            val threatCount: Int = event.threatCount
            performManualScanNotificationAction(isSet, scanned, total, threatCount)
        }
    }

    private fun registerRtScanListener() {
        // The ScanInfo and result code reach RtScanNotifier.show unchanged; when isSet is false
        // only cancel runs.
        EventDispatcher.getInstance().register(this, RtScanNotificationEvent::class.java) { event ->
            val isSet: Boolean = event.isSet
            val scanInfo: ScanInfo = event.scanInfo
            val resultCode: Int = event.resultCode
            performRtScanNotificationAction(isSet, scanInfo, resultCode)
        }
    }

    private fun registerProductUpdateListener() {
        // Version and source strings are forwarded as-is, with no checking for empty values here.
        EventDispatcher.getInstance().register(this, ProductUpdateNotificationEvent::class.java) { event ->
            val isSet: Boolean = event.isSet
            val updateVersion: String = event.updateVersion
            val updateSource: String = event.updateSource
            performProductUpdateNotificationAction(isSet, updateVersion, updateSource)
        }
    }

    private fun registerUpdateListener() {
        // The pattern version is an Int passed straight to UpdateNotifier.show, or dropped when
        // the notification is cancelled.
        EventDispatcher.getInstance().register(this, UpdateNotificationEvent::class.java) { event ->
            val isSet: Boolean = event.isSet
            val patternVersion: Int = event.patternVersion
            performUpdateNotificationAction(isSet, patternVersion)
        }
    }

    /**
     * Shows the real-time scan notification for [result] when [isSet], otherwise cancels it.
     */
    private fun performRtScanNotificationAction(isSet: Boolean, result: ScanInfo, resultCode: Int) {
        // The context is fetched on every call rather than cached, so each event uses whatever
        // AppContextHolder holds at that moment.
        val context = AppContextHolder.getContext()
        Log.d(TAG, "performRtScanNtoficationAction, isSet: $isSet")
        if (isSet) RtScanNotifier.show(context, result, resultCode)
        else RtScanNotifier.cancel(context)
    }

    private fun performManualScanNotificationAction(
        isSet: Boolean,
        scanned: Int,
        total: Int,
        threatCount: Int
    ) {
        // Example: isSet=true, scanned=40, total=100, threatCount=2 calls
        // ManualScanNotifier.show(context, 40, 100, 2); isSet=false calls only cancel(context).
        val context = AppContextHolder.getContext()
        Log.d(TAG, "performManualScanNtoficationAction, isSet: $isSet")
        if (isSet) ManualScanNotifier.show(context, scanned, total, threatCount)
        else ManualScanNotifier.cancel(context)
    }

    private fun performUpdateNotificationAction(isSet: Boolean, patternVersion: Int) {
        val context = AppContextHolder.getContext()
        Log.d(TAG, "performUpdateNtoficationAction, isSet: $isSet")
        if (isSet) UpdateNotifier.show(context, patternVersion)
        else UpdateNotifier.cancel(context)
    }

    private fun performProductUpdateNotificationAction(
        isSet: Boolean,
        updateVersion: String,
        updateSource: String
    ) {
        // Same show-or-cancel choice as the other perform methods, applied to the product update
        // notifier.
        val context = AppContextHolder.getContext()
        Log.d(TAG, "performProductUpdateNtoficationAction, isSet: $isSet")
        if (isSet) ProductUpdateNotifier.show(context, updateVersion, updateSource)
        else ProductUpdateNotifier.cancel(context)
    }
}
