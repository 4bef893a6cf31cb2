package com.pelsavio.android.base.util

/** The name some callers use for [AppLogger]. */
typealias Logger = AppLogger
