/*
 * Holds only a private log tag; it has no methods.
 */
package com.pelsavio.tmmssuite.util;

public class SystemPermissionUtils {
    private static final String LOG_TAG = LogTagUtil.getLogTag(SystemPermissionUtils.class);
}
