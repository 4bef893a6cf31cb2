package com.pelsavio.tmmssuite.applock.screen

import android.view.View

/**
 * A screen that asks for the credentials of a locked app.
 */
interface LockScreen {
    fun getView(): View

    fun getFingerprintView(): FingerprintView?

    fun onShown()

    fun onDismissed()

    fun onLockVisibilityChanged(setLock: Boolean)
}

/** The part of a lock screen that reads a fingerprint. */
interface FingerprintView
