package com.pelsavio.android.base.accessibility;

/** The name some handlers use for {@link DelayedHandlerDefaults}. */
public class HandleDelayProviders extends DelayedHandlerDefaults {
}
