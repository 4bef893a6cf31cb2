/*
 * Holds process-wide registries of app lock listeners, each wrapped by Collections.synchronized*,
 * so a single add, remove or contains call is thread-safe. Lock and lock-event listeners are
 * registered through methods that skip duplicates. When a lifecycle owner is given, those methods
 * also remove the listener on ON_DESTROY. The getters hand out the live collections, so callers
 * add, remove and iterate them directly. Iterating one must be done while synchronized on it, per
 * the synchronized-wrapper contract.
 */
package com.pelsavio.tmmssuite.applock

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import java.util.Collections

object AppLockCallbacks {

    private val controlCallbacks = Collections.synchronizedList(mutableListOf<ControlCallback>())

    private val dataCallbacks = Collections.synchronizedCollection(mutableListOf<DataCallback>())

    private val lockEventCallbacks = Collections.synchronizedList(mutableListOf<AppLockEventListener>())

    private val lockCallbacks = Collections.synchronizedList(mutableListOf<AppLockListener>())

    private val statusCallbacks = Collections.synchronizedCollection(mutableListOf<AppLockResetListener>())

    @JvmStatic
    fun registerLockCallback(callback: AppLockListener, owner: LifecycleOwner?) {
        // The duplicate check uses equals, so registering the same callback again adds neither a
        // second entry nor a second lifecycle observer.
        if (!lockCallbacks.contains(callback)) {
            lockCallbacks.add(callback)

            (owner as? LifecycleOwner)?.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                    getLockCallbacks().remove(callback)
                }
            })
        }
    }

    @JvmStatic
    fun registerLockEventCallback(callback: AppLockEventListener, owner: LifecycleOwner?) {
        if (!lockEventCallbacks.contains(callback)) {
            lockEventCallbacks.add(callback)

            (owner as? LifecycleOwner)?.lifecycle?.addObserver(object : LifecycleObserver {
                @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
                fun destroy() {
                    getLockEventCallbacks().remove(callback)
                }
            })
        }
    }

    /**
     * Returns the shared list itself, not a copy, so removals here affect every later lookup.
     */
    fun getLockCallbacks(): MutableList<AppLockListener> = lockCallbacks

    fun getLockEventCallbacks(): MutableList<AppLockEventListener> = lockEventCallbacks

    /**
     * Exposed only as a collection, since the status listeners are kept without positional access.
     */
    fun getStatusCallbacks(): MutableCollection<AppLockResetListener> = statusCallbacks

    fun getControlCallbacks(): MutableList<ControlCallback> = controlCallbacks

    fun getDataCallbacks(): MutableCollection<DataCallback> = dataCallbacks
}
