package com.pelsavio.android.base.accessibility;

/**
 * The default handling delay of a {@link DelayedHandler}.
 */
public class DelayedHandlerDefaults {
    public static long getHandleDelay(DelayedHandler handler) {
        return AccessibilityHandler.DEFAULT_TIMEOUT;
    }
}
