package com.pelsavio.android.base.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.view.accessibility.AccessibilityEvent;

/**
 * A handler that TmA11yService builds from a registered class and feeds with the events it asks
 * for. The service hands each event to onAccessibilityEvent on a worker thread, together with the
 * handler's timeout.
 */
public interface AccessibilityHandler {
    long DEFAULT_TIMEOUT = 0L;

    boolean needToHandleEvent(AccessibilityEvent event);

    void onAccessibilityEvent(AccessibilityEvent event, long timeout);

    /** Adds this handler's event types, flags and packages to config and applies it. */
    void setServiceConfig(AccessibilityServiceInfo config);

    void onDestroy();

    default long getTimeout() {
        return DEFAULT_TIMEOUT;
    }
}
