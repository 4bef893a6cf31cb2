/*
 * Delivers posted events of type T to a callback through a coroutine channel with no buffer. The
 * init block starts a consumer in the given scope as soon as the object is built. postEvent
 * launches one sender coroutine per event, and each received event runs the callback in its own
 * child coroutine on the given dispatcher, with thrown errors routed to onException. dispose
 * clears the event callback and cancels the channel, after which postEvent only logs.
 */
package com.pelsavio.android.base.bus

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

@ExperimentalCoroutinesApi
class TmBusEventData<T : Any>(
    private val scope: CoroutineScope,
    private val dispatcher: CoroutineDispatcher,
    private var onEvent: ((T) -> Unit)?,
    private val onException: ((Throwable) -> Unit)?
) {

    companion object {
        private const val TAG = "KotlinBusEventData"
    }

    /**
     * Channel() has no buffer, so each send suspends until the consumer takes the element;
     * postEvent therefore sends from a launched coroutine, so the caller is never suspended.
     */
    private val channel: Channel<T> = Channel()

    init {
        scope.launch {
            // The loop runs until the channel is closed or cancelled, which dispose does through
            // cancel.
            channel.consumeEach { event ->
                // Each event is handled in its own child coroutine on the event dispatcher
                launch(dispatcher) {
                    try {
                        // onEvent is read when the event is handled, so events still in flight
                        // after dispose clears it are dropped without a call.
                        onEvent?.invoke(event)
                    } catch (ex: Throwable) {
                        // Errors go to onException so that they do not fail the child coroutine;
                        // if onException is null they are swallowed.
                        onException?.invoke(ex)
                    }
                }
            }
        }
    }

    fun getDispatcher(): CoroutineDispatcher {
        return dispatcher
    }

    fun getOnException(): ((Throwable) -> Unit)? {
        return onException
    }

    fun getOnEvent(): ((T) -> Unit)? {
        return onEvent
    }

    fun postEvent(event: T) {
        // After dispose the channel is closed for send, so the event is logged and dropped.
        if (!channel.isClosedForSend) {
            scope.launch { channel.send(event) }
        } else {
            Log.d(TAG, "Channel closed for send")
        }
    }

    fun dispose() {
        onEvent = null
        channel.cancel()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TmBusEventData<*>) return false

        if (scope != other.scope) return false
        if (dispatcher != other.dispatcher) return false
        if (onEvent != other.onEvent) return false
        if (onException != other.onException) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scope.hashCode()
        result = 31 * result + dispatcher.hashCode()
        result = 31 * result + (onEvent?.hashCode() ?: 0)
        result = 31 * result + (onException?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "TmBusEventData(coroutineScope=$scope, eventDispatcher=$dispatcher, onEvent=$onEvent, exception=$onException)"
    }

}
