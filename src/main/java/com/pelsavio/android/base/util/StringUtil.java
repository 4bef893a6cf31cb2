package com.pelsavio.android.base.util;

public class StringUtil {
    /** A URL as read from a browser, trimmed and normalized for the URL check. */
    public static String normalize(String url) {
        return UrlNormalizer.normalize(url);
    }
}
