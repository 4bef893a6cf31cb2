package com.pelsavio.android.base.util;

/**
 * Log tags of the form "TMMS.ClassName", cut to the 23 characters Android allows.
 */
public class LogTag {
    private static final int MAX_LENGTH = 23;

    public static String forClass(Class<?> clazz) {
        String tag = "TMMS." + clazz.getSimpleName();
        return tag.length() > MAX_LENGTH ? tag.substring(0, MAX_LENGTH) : tag;
    }

    public static String getLogTag(Class<?> clazz) {
        return forClass(clazz);
    }
}
