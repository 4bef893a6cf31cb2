package com.pelsavio.android.base.accessibility;

/** The default timeout of a {@link TimeoutProvider}. */
public class TimeoutCalculator {
    public static long calculate(TimeoutProvider provider) {
        return AccessibilityHandler.DEFAULT_TIMEOUT;
    }
}
