package com.pelsavio.android.base.accessibility;

/** The name the app-lock handler uses for {@link AccessibilityHandler}. */
public interface PauseTimestampProvider extends AccessibilityHandler {
}
