package com.pelsavio.coroutines

import androidx.multidex.MultiDexApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

abstract class MultiDexCoroutinesScopeSupportApplication : MultiDexApplication() {
    /**
     * The scope has a SupervisorJob, so one child's failure does not cancel its siblings.
     */
    val coroutineScope = CoroutineScope(SupervisorJob())
}
