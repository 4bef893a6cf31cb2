package com.pelsavio.tmmssuite.antitheft.logic.inter

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Process-wide state of the anti-theft lock, shared by the lock and unlock actions, the anti-theft
 * logic and the lock screens.
 */
object AntiTheftState {

    /** A lock has started and has not been lifted yet. */
    @JvmField
    @Volatile
    var locking: Boolean = false

    /** An unlock was requested, or the user went to the background, while a lock may be running. */
    @JvmField
    val unlockPending = AtomicBoolean(false)

    /** The running lock came from uninstall protection. */
    @JvmField
    @Volatile
    var lockFromUninstall: Boolean = false

    /** The running lock came from a SIM card change. */
    @JvmField
    @Volatile
    var lockFromSim: Boolean = false

    /** This app's user is the one in front; a user switch clears it. */
    @JvmField
    @Volatile
    var inForeground: Boolean = true

    /**
     * The uninstall-protection lock screen holds the device, so the lock screen service must not
     * add its own on top.
     */
    @JvmField
    val enabled = AtomicBoolean(false)
}
