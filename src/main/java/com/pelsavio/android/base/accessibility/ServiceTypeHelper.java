package com.pelsavio.android.base.accessibility;

/** The default service type of a {@link ServiceTypeProvider}. */
public class ServiceTypeHelper {
    public static long getType(ServiceTypeProvider provider) {
        return AccessibilityHandler.DEFAULT_TIMEOUT;
    }
}
