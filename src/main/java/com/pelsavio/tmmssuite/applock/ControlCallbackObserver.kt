/*
 * Removes its control callback from the shared AppLockCallbacks list when the owning lifecycle is
 * destroyed, once a caller has attached it to that lifecycle.
 */
package com.pelsavio.tmmssuite.applock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

class ControlCallbackObserver(private val callback: ControlCallback): LifecycleObserver{

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun destroy() {
        AppLockCallbacks.getControlCallbacks().remove(callback)
    }
}
