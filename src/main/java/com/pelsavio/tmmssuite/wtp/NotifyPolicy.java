package com.pelsavio.tmmssuite.wtp;

import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.settings.SafeImSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

/**
 * Decides whether the user is told about a checked URL: only a blocked one, and only while the
 * app it came from is switched on (the Safe IM switch for messaging apps, the URL check switch for
 * browsers).
 */
public class NotifyPolicy {

    public static boolean shouldNotify(String packageName, HistoryItem item) {
        if (item == null || !item.isBlocked()) {
            return false;
        }
        return IMAccessibility.isIM(packageName) ? SafeImSettings.isAppEnabled(packageName)
                : SafeImSettings.isCheckEnabledForPackage(packageName);
    }
}
