/*
 * Runs on the IntentService worker thread and, for one action only, posts a MonitorCheckTask to
 * two event buses.
 */
package com.pelsavio.tmmssuite.common

import android.app.IntentService
import android.content.Intent
import com.pelsavio.android.base.bus.EventBus2
import com.pelsavio.android.base.bus.EventDispatcher
import kotlinx.coroutines.ExperimentalCoroutinesApi

@ExperimentalCoroutinesApi
class MonitorEnsureRunningService : IntentService("ensure_monitor") {

    companion object {
    }

    override fun onHandleIntent(intent: Intent?) {
        // Other actions and null intents are ignored; each match posts two separate
        // MonitorCheckTask instances.
        if (intent?.action == "com.pelsavio.tmms.monitor_ensure") {
            EventDispatcher.getInstance().post(MonitorCheckTask())
            EventBus2.getInstance().post(event = MonitorCheckTask())

        }
    }
}
