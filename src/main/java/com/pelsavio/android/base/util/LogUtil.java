package com.pelsavio.android.base.util;

/**
 * The name some callers use for {@link AppLogger}.
 */
public class LogUtil extends AppLogger {
}
