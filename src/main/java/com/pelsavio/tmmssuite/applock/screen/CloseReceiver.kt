package com.pelsavio.tmmssuite.applock.screen

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Closes the activity when the system dialogs close, as on the Home or Recents key.
 */
class CloseReceiver(private val activity: Activity) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent?.action && !activity.isFinishing) {
            activity.finish()
        }
    }
}
