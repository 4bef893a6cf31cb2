/*
 * Holds the compile-time log tag constant for the antitheft package.
 */
package com.pelsavio.tmmssuite.antitheft

object LDPConstants {

    const val LOG_TAG = "TMMSLDP"

}
