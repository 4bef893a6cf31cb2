package com.pelsavio.tmmssuite.wtp.util;

import java.util.regex.Pattern;

/**
 * Patterns for reading URLs out of on-screen text.
 */
public final class UrlPatterns {
    /**
     * An address as Chrome's URL bar shows it: optional scheme, a dotted host name or IPv4
     * address, optional port and path.
     */
    public static final Pattern CHROME_URL_PATTERN = Pattern.compile(
            "(?:https?://)?(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9-]{2,}(?::\\d{1,5})?(?:/\\S*)?",
            Pattern.CASE_INSENSITIVE);

    private UrlPatterns() {
    }
}
