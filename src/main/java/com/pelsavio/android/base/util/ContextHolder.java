package com.pelsavio.android.base.util;

import android.content.Context;

/** The name some callers use for {@link AppContextHolder}. */
public class ContextHolder {
    public static Context getContext() {
        return AppContextHolder.getContext();
    }
}
