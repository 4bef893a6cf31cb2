package com.pelsavio.tmmssuite.common

/**
 * A change of the app in front, as an accessibility handler saw it: the package now shown and
 * where the change came from. A null package means the event must not lock anything.
 */
data class AccessibilityChange(val packageName: String?, val source: String?)
