/*
 * Gives Application subclasses one app-wide coroutine scope on a SupervisorJob, so a failed child
 * leaves its siblings running.
 */
package com.pelsavio.coroutines

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class CoroutinesScopeSupportApplication : Application() {
    val coroutineScope = CoroutineScope(SupervisorJob())
}
