/*
 * Runs a started service, promoted to foreground with the manual-scan notification when possible,
 * until a scan event arrives on the bus. startGuardService chooses the start method and sets a
 * "foreground" extra, which onStartCommand reads to decide whether to call startForeground.
 * onCreate subscribes to EventBus2, and each ScanEvent from postScanEvent schedules a delayed stop
 * on the main thread.
 */
package com.pelsavio.tmmssuite.scan.core

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification
import com.pelsavio.tmmssuite.scanner.info.ManualScanNotificationInfo
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

class ScanGuardService : Service() {
    /**
     * Included in the collector's launch context and handed to EventBus2.releaseJob in onDestroy,
     * tying the subscription to this service's lifetime.
     */
    private val job: CompletableJob = EventBus2.createJob()

    companion object {
        // stopForeground(false) leaves the notification showing, and any Throwable it raises is
        // printed and swallowed.
        private fun stopServiceSafely(service: ScanGuardService) {
            service.stopSelf()
            try {
                service.stopForeground(false)
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        private fun scheduleStopSelf(service: ScanGuardService) = with(service) {
            // The collector returns right after posting, so each ScanEvent queues its own stop 500
            // ms later.
            Handler(Looper.getMainLooper()).postDelayed({ stopServiceSafely(this@with) }, 500)
        }

        fun startGuardService(context: Context) {
            val intent = Intent(context, ScanGuardService::class.java)
            val notifyId = ManualScanNotification.NOTIFICATION_ID
            try {
                // For example, a notification id of 0 on API 30 takes the plain startService
                // branch, so the service never goes foreground.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notifyId > 0) {
                    intent.putExtra("foreground", true)
                    context.startForegroundService(intent)
                } else {
                    intent.putExtra("foreground", false)
                    context.startService(intent)
                }
            } catch (e: java.lang.IllegalStateException) {
                e.printStackTrace()
            }
        }

        fun postScanEvent() {
            // Only the EventBus2 post reaches this service's collector.
            EventDispatcher.getInstance().post(ScanEvent())
            EventBus2.getInstance().post(ScanEvent())
        }
    }

    override fun onCreate() {
        with(EventBus2.getInstance()) {
            // Stop the service shortly after each scan event arrives on the bus.
            scope().launch(job + Dispatchers.Main) {
                // The exact-class comparison means subclasses of ScanEvent do not trigger a stop.
                events()
                    .filter { it.javaClass == ScanEvent::class.java }
                    .cancellable()
                    .collectLatest { scheduleStopSelf(this@ScanGuardService) }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus2.releaseJob(job)
        try {
            // Passing true also removes the notification.
            stopForeground(true)
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getBooleanExtra("foreground", false) == true) {
            startForegroundNotification()
        }
        // On a sticky restart the intent is null, so the check above yields false and the service
        // stays in the background.
        return Service.START_STICKY
    }

    private fun startForegroundNotification() {
        val notifyId = ManualScanNotification.NOTIFICATION_ID
        val notify = ManualScanNotificationInfo.getNotification(this)
        try {
            // If the id is not positive or no notification is built, the service is only logged
            // and stays in the background.
            if (notifyId > 0 && notify != null) {
                this@ScanGuardService.startForeground(notifyId, notify)
            } else {
                AppLogger.d("ScanGuardService, $notifyId, ${notify == null}")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
