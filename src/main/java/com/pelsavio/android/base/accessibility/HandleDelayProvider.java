package com.pelsavio.android.base.accessibility;

/** The name some handlers use for {@link DelayedHandler}. */
public interface HandleDelayProvider extends DelayedHandler {
}
