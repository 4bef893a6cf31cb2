/*
 * Listens for SIM state broadcasts, reads the current state from TelephonyManager, logs it, and
 * forwards only the READY and ABSENT states to a SIM change listener. The listener is built from
 * the application context on the first broadcast that has a non-null context. It is then kept for
 * the life of this receiver instance.
 */
package com.pelsavio.tmmssuite.antitheft.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.telephony.TelephonyManager
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.antitheft.ui.SIMCardLockChecker

class SimCardStateReceiver : BroadcastReceiver() {
    /**
     * Runs the SIM change check; set on the first broadcast, when a context is at hand.
     */
    private var listener: SimCardStateListener? = null

    override fun onReceive(context: Context?, intent: Intent?) {
        if (listener == null && context != null) {
            // Uses the application context so the listener does not keep the broadcast's
            // short-lived context.
            listener = SIMCardLockChecker(context.applicationContext)
        }
        if (intent != null && "android.intent.action.SIM_STATE_CHANGED" == intent.action) {
            val telephonyManager = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            // If the context is null or the service lookup fails, the state becomes
            // SIM_STATE_UNKNOWN, which falls into the empty else branch, so nothing is forwarded.
            val state = telephonyManager?.simState ?: TelephonyManager.SIM_STATE_UNKNOWN
            AppLogger.log(LOG_TAG, "sim state = $state")
            when (state) {
                TelephonyManager.SIM_STATE_READY -> {
                    listener?.onSimStateChanged(state)
                    AppLogger.log(LOG_TAG, "sim state ready")
                }
                TelephonyManager.SIM_STATE_ABSENT -> {
                    listener?.onSimStateChanged(state)
                    AppLogger.log(LOG_TAG, "sim state absent")
                }
                else -> {
                }
            }
        }
    }

    companion object {
        const val LOG_TAG = "SimCardStateReceiver"
    }
}
