/*
 * Holds one compile-time log tag string for this package.
 */
package com.pelsavio.android.base.util.mdm

object EnterpriseUtils {
    const val LOG_TAG = "com.pelsavio.tmmssuite.util"
}
