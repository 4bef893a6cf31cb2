package com.pelsavio.tmmssuite.common.utils;

import java.util.Locale;

public class StringUtils {
    public enum Style {
        /** First part lower case, second part upper case, as in a locale tag "zh_TW". */
        LOWER_UPPER
    }

    /**
     * Rewrites a two-part string such as a locale ("ZH_tw_#Hant") in the given style ("zh_TW");
     * parts after the second are dropped.
     */
    public static String convert(String src, String separator, Style style) {
        if (src == null) {
            return null;
        }
        String[] parts = src.split(java.util.regex.Pattern.quote(separator));
        String result = parts[0].toLowerCase(Locale.ROOT);
        if (parts.length > 1 && !parts[1].isEmpty()) {
            result += separator + parts[1].toUpperCase(Locale.ROOT);
        }
        return result;
    }
}
