package com.pelsavio.android.base.bus

import android.util.Log
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Synchronous event dispatcher: a posted event is handed, on the posting thread, to every handler
 * subscribed to its class (or a supertype). Handlers are kept per owner and type; subscribing the
 * same owner to the same type again replaces the earlier handler.
 */
class EventDispatcher {
    private class Subscription(val owner: Any, val type: Class<*>, val handler: (Any) -> Unit)

    private val subscriptions = CopyOnWriteArrayList<Subscription>()

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> subscribe(owner: Any, type: Class<T>, handler: (T) -> Unit) {
        synchronized(subscriptions) {
            subscriptions.removeAll { it.owner === owner && it.type == type }
            subscriptions.add(Subscription(owner, type, handler as (Any) -> Unit))
        }
    }

    fun <T : Any> register(owner: Any, type: Class<T>, handler: (T) -> Unit) = subscribe(owner, type, handler)

    fun unsubscribe(owner: Any) {
        synchronized(subscriptions) {
            subscriptions.removeAll { it.owner === owner }
        }
    }

    fun post(event: Any) {
        // The list is copied on write, so handlers may subscribe or unsubscribe while it runs.
        for (subscription in subscriptions) {
            if (subscription.type.isInstance(event)) {
                try {
                    subscription.handler(event)
                } catch (e: Exception) {
                    Log.e(TAG, "handler of ${event.javaClass.name} failed", e)
                }
            }
        }
    }

    fun dispatch(event: Any) = post(event)

    companion object {
        private const val TAG = "EventDispatcher"

        @JvmField
        val instance = EventDispatcher()

        @JvmStatic
        fun getInstance(): EventDispatcher = instance

        @JvmStatic
        fun getDefault(): EventDispatcher = instance

        @JvmStatic
        fun get(): EventDispatcher = instance
    }
}
