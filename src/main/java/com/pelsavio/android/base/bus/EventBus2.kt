package com.pelsavio.android.base.bus

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch

/**
 * Coroutine event bus: posted events go into a shared flow that collectors read in the bus scope.
 * A subscription runs under the job it is given (see [createJob]), so cancelling that job ends it.
 * Events posted while nobody collects are dropped.
 */
class EventBus2 {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val flow = MutableSharedFlow<Any>(extraBufferCapacity = 256)

    fun scope(): CoroutineScope = scope

    fun busScope(): CoroutineScope = scope

    fun events(): Flow<Any> = flow.asSharedFlow()

    fun post(event: Any) {
        // A full buffer suspends the emit in the bus scope instead of blocking the poster.
        if (!flow.tryEmit(event)) {
            scope.launch { flow.emit(event) }
        }
    }

    fun <T : Any> subscribe(job: Job, type: Class<T>, action: (T) -> Unit): Job =
        scope.launch(job) {
            flow.filter { type.isInstance(it) }.collect { action(type.cast(it)!!) }
        }

    fun <T : Any> subscribe(type: Class<T>, action: (T) -> Unit): Job = subscribe(SupervisorJob(), type, action)

    inline fun <reified T : Any> subscribe(noinline action: (T) -> Unit): Job = subscribe(T::class.java, action)

    companion object {
        @JvmField
        val instance = EventBus2()

        @JvmStatic
        fun getInstance(): EventBus2 = instance

        @JvmStatic
        fun getDefault(): EventBus2 = instance

        @JvmStatic
        fun post(bus: EventBus2, event: Any) = bus.post(event)

        /** A job for subscriptions; cancelling it ends every subscription started under it. */
        @JvmStatic
        fun createJob(): CompletableJob = SupervisorJob()

        @JvmStatic
        fun newJob(): CompletableJob = createJob()

        @JvmStatic
        fun cancel(job: Job) = job.cancel()

        @JvmStatic
        fun cancelJob(job: Job) = cancel(job)

        @JvmStatic
        fun releaseJob(job: Job) = cancel(job)
    }
}

/** Subscribes [subscriber] to the events of the type it takes. */
inline fun <reified T : Any> EventBus2.subscribe(noinline subscriber: (T) -> Unit): Job = subscribe(T::class.java, subscriber)
