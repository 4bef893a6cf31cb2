package com.pelsavio.android.base.ui;

import android.os.SystemClock;
import android.view.View;

/**
 * Passes clicks on to the wrapped listener, dropping a click that comes within
 * {@link #MIN_INTERVAL_MS} of the one before, so a double tap does not act twice.
 */
public class ClickListenerWrapper implements View.OnClickListener {
    public static final long MIN_INTERVAL_MS = 500;

    private final View.OnClickListener listener;
    private long lastClickTime = -MIN_INTERVAL_MS;

    public ClickListenerWrapper(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (listener != null && now - lastClickTime >= MIN_INTERVAL_MS) {
            lastClickTime = now;
            listener.onClick(v);
        }
    }
}
