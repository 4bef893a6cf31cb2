package com.pelsavio.android.base.accessibility;

/** A handler that works out its own timeout. */
public interface TimeoutProvider extends AccessibilityHandler {
    @Override
    long getTimeout();
}
