package com.pelsavio.tmmssuite.antitheft.sim

/**
 * Told when the SIM card becomes ready or is removed, with the TelephonyManager SIM state.
 */
fun interface SimCardStateListener {
    fun onSimStateChanged(state: Int)
}
