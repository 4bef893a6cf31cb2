package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.pelsavio.tmmssuite.enterprise.R;

/**
 * Holds the lock screen that LockScreenUIService lays over other apps: one container added to the
 * window manager, with the lock view (password field, unlock button, emergency call) inside it.
 */
public class LockScreenViewProvider {
    private static LockScreenViewProvider instance;

    private final LinearLayout lockLayout;
    private final View lockView;

    private LockScreenViewProvider(Context context) {
        lockLayout = new LinearLayout(context);
        lockView = LayoutInflater.from(context).inflate(R.layout.lockscreen, lockLayout, false);
        lockLayout.addView(lockView);
    }

    public static synchronized LockScreenViewProvider getInstance(Context context) {
        if (instance == null) {
            instance = new LockScreenViewProvider(context.getApplicationContext());
        }
        return instance;
    }

    public LinearLayout getLockLayout() {
        return lockLayout;
    }

    public View getLockView() {
        return lockView;
    }
}
