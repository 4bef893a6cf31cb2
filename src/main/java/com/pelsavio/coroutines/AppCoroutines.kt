package com.pelsavio.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * The application-wide coroutine scope; it lives as long as the process. SupervisorJob keeps one
 * failed child from cancelling the others.
 */
object AppCoroutines {
    @JvmField
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @JvmStatic
    fun scope(): CoroutineScope = scope

    @JvmStatic
    fun getScope(): CoroutineScope = scope

    @JvmStatic
    fun getAppScope(): CoroutineScope = scope
}

fun appScope(): CoroutineScope = AppCoroutines.scope
