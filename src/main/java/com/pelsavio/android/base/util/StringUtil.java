package com.pelsavio.android.base.util;

import android.text.TextUtils;

public class StringUtil {
    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /** A URL as read from a browser, trimmed and normalized for the URL check. */
    public static String normalize(String url) {
        return UrlNormalizer.normalize(url);
    }
}
