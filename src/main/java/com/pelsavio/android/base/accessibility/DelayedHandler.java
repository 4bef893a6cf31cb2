package com.pelsavio.android.base.accessibility;

/**
 * A handler whose timeout is its handling delay.
 */
public interface DelayedHandler extends AccessibilityHandler {
    long getHandleDelay();

    @Override
    default long getTimeout() {
        return getHandleDelay();
    }
}
