package com.pelsavio.tmmssuite.scan.gpblocker;

import android.accessibilityservice.AccessibilityService;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Hands the root node of the active window to {@link #process}; the node is refreshed, read and
 * recycled there.
 */
public abstract class EventProcessor {
    /** Returns true when the window still shows the page processed last time. */
    public abstract boolean process(AccessibilityNodeInfo root);

    public boolean processService(AccessibilityService service) {
        // A null root (no active window) is passed on, so the processor can hide what it shows.
        AccessibilityNodeInfo root = service == null ? null : service.getRootInActiveWindow();
        return process(root);
    }
}
