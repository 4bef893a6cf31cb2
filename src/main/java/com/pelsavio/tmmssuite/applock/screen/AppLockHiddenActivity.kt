/*
 * Keeps an app-lock screen that stays open until a lock event or its own destruction. onCreate
 * registers a close-dialogs receiver and lock callbacks. Any lock event closes it with
 * finishSilently, which skips the onDestroy report to AppLockManager. Any other way of finishing
 * reports the package from the "_pkg_name" extra.
 */
package com.pelsavio.tmmssuite.applock.screen

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.pelsavio.android.base.util.Logger
import com.pelsavio.tmmssuite.applock.AppLockCallbacks
import com.pelsavio.tmmssuite.applock.AppLockEventListener
import com.pelsavio.tmmssuite.applock.AppLockListener
import com.pelsavio.tmmssuite.applock.AppLockManager

class AppLockHiddenActivity : FragmentActivity() {
    /**
     * Registered for ACTION_CLOSE_SYSTEM_DIALOGS in onCreate and unregistered in onDestroy, so the
     * two calls must stay paired.
     */
    private val closeReceiver = CloseReceiver(this)
    private var clearOnDestroy = true

    fun finishSilently() {
        // Must be set before finish() so that onDestroy skips the AppLockManager call.
        clearOnDestroy = false
        finish()
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registerReceiver(closeReceiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
        AppLockCallbacks.registerLockEventCallback(object : AppLockEventListener {
            override fun onLockEvent(
                pkgName: String,
                className: String,
                unloak: Boolean,
                istrueprivate: Boolean,
                fakepackage: String?
            ) {
                // Every lock event finishes the activity, whatever its arguments.
                finishSilently()
            }
        }, this)
        // A listener that overrides nothing, registered with this activity.
        AppLockCallbacks.registerLockCallback(object : AppLockListener {}, this)
    }

    override fun onDestroy() {
        Logger.verbose("AppLockHiddenActivity-onDestroy")
        unregisterReceiver(closeReceiver)
        if (clearOnDestroy) {
            // A missing extra turns into an empty string through orEmpty.
            AppLockManager.onHiddenActivityDestroyed(intent.getStringExtra("_pkg_name").orEmpty())
        }
        super.onDestroy()
    }

    companion object {
    }
}
