package com.pelsavio.android.base.accessibility;

/** A handler whose timeout is given by its service type. */
public interface ServiceTypeProvider extends AccessibilityHandler {
    long getServiceType();

    @Override
    default long getTimeout() {
        return getServiceType();
    }
}
