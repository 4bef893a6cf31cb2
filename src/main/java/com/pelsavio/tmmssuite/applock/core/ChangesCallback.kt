package com.pelsavio.tmmssuite.applock.core

import com.pelsavio.tmmssuite.common.AccessibilityChange

/** Told of each app change that the accessibility monitor sees. */
fun interface ChangesCallback {
    fun onChanged(change: AccessibilityChange)
}
