/*
 * Declares only a log tag for its class, with no methods or state.
 */
package com.pelsavio.tmmssuite.license;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class WeeklyLicenseSync {
    private static final String LOG_TAG = LogTagUtil.getLogTag(WeeklyLicenseSync.class);
}
