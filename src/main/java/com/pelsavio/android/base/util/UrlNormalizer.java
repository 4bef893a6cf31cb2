package com.pelsavio.android.base.util;

import com.pelsavio.tmmssuite.wtp.util.UrlUtils;

/** The name some callers use for UrlUtils.normalizeUrl. */
public class UrlNormalizer {
    public static String normalize(String url) {
        return UrlUtils.normalizeUrl(url);
    }
}
