package com.pelsavio.tmmssuite.enterprise.util;

public final class StringUtil {
    /**
     * Returns true if the string is null or has no characters.
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
