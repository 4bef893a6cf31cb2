package com.pelsavio.tmmssuite.wtp.util;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.wtp.WtpHelper;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * URL helpers of the accessibility URL checks.
 */
public final class UrlUtils {
    private static final String[] REDIRECT_PARAMETERS = {"url", "q", "u"};
    private static final Pattern OTHER_SCHEME =
            Pattern.compile("^(about|javascript|data|mailto|tel|sms|intent|content|file|chrome|market):");

    private UrlUtils() {
    }

    /** "http", "https", or "unknown" when the text has no such scheme. */
    public static String getProtocol(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase(Locale.ENGLISH);
        if (lower.startsWith("https://")) {
            return "https";
        }
        if (lower.startsWith("http://")) {
            return "http";
        }
        return "unknown";
    }

    /** Web addresses with or without an http(s) scheme are checked; other schemes are not. */
    public static boolean isSupportedProtocol(String url) {
        if (url == null) {
            return false;
        }
        String lower = url.trim().toLowerCase(Locale.ENGLISH);
        if (lower.contains("://")) {
            return lower.startsWith("http://") || lower.startsWith("https://");
        }
        return !OTHER_SCHEME.matcher(lower).find();
    }

    public static String normalizeUrl(String url) {
        return url == null ? null : UrlExtractor.normalizeUrl(url.trim());
    }

    /** The host name, lower case, without scheme, credentials, port or path. */
    public static String extractDomain(String url) {
        if (url == null) {
            return "";
        }
        String rest = url.trim();
        int scheme = rest.indexOf("://");
        if (scheme >= 0) {
            rest = rest.substring(scheme + 3);
        }
        int end = rest.length();
        for (char c : new char[] {'/', '?', '#'}) {
            int index = rest.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        rest = rest.substring(0, end);
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            rest = rest.substring(at + 1);
        }
        int colon = rest.indexOf(':');
        if (colon >= 0) {
            rest = rest.substring(0, colon);
        }
        return rest.toLowerCase(Locale.ENGLISH);
    }

    public static String getHost(String url) {
        return extractDomain(url);
    }

    /** The URL with an http scheme when it has none. */
    public static String formatUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        return trimmed.contains("://") ? trimmed : "http://" + trimmed;
    }

    /** A link found in a message, made into an address to check. */
    public static String extractImUrl(String url) {
        return formatUrl(url);
    }

    /** What a URL that came from a message reports as its source: its protocol. */
    public static String getAppInfo(String url) {
        return getProtocol(url);
    }

    /** What a blocked URL is reported with: its domain. */
    public static String getBlockDetail(String url) {
        return extractDomain(url);
    }

    /** The URL without surrounding blanks, fragment and trailing slashes. */
    public static String strip(String url) {
        if (url == null) {
            return null;
        }
        String result = url.trim();
        int hash = result.indexOf('#');
        if (hash >= 0) {
            result = result.substring(0, hash);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The target of a redirect link (a "url", "q" or "u" parameter that holds a web address), or
     * the URL itself when it is no redirect link.
     */
    public static String convert(String url) {
        if (TextUtils.isEmpty(url)) {
            return url;
        }
        try {
            Uri uri = Uri.parse(formatUrl(url));
            if (uri.isHierarchical()) {
                for (String name : REDIRECT_PARAMETERS) {
                    String target = uri.getQueryParameter(name);
                    if (target != null) {
                        String lower = target.toLowerCase(Locale.ENGLISH);
                        if (lower.startsWith("http://") || lower.startsWith("https://")) {
                            return strip(target);
                        }
                    }
                }
            }
        } catch (UnsupportedOperationException e) {
            return url;
        }
        return url;
    }

    /** The app's own block page, whether served or written to the files folder. */
    public static boolean isBlockPage(String url) {
        if (url == null) {
            return false;
        }
        if (url.contains("/.tmms_files/")) {
            return true;
        }
        Context context = WtpHelper.getAppContext();
        if (context == null) {
            return false;
        }
        String blockPage = context.getString(R.string.wrs_block_page);
        return url.startsWith(blockPage) || url.contains(context.getPackageName());
    }

    /** Addresses that are never checked: own pages and the product's own site. */
    public static boolean isIgnoredUrl(String url) {
        if (url == null) {
            return false;
        }
        String trimmed = url.trim();
        return (trimmed.startsWith("file://") && trimmed.contains("/.tmms_files/"))
                || trimmed.contains(".pelsavio.com") || isBlockPage(trimmed);
    }

    /** History entries that are no web pages, or are the app's own pages. */
    public static boolean isIgnored(String url) {
        return TextUtils.isEmpty(url) || !isSupportedProtocol(url) || isIgnoredUrl(url);
    }

    /** Text read from an in-app browser that is no web address to check. */
    public static boolean isSkippedUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return true;
        }
        String trimmed = url.trim();
        return trimmed.contains(" ") || !extractDomain(trimmed).contains(".") || isIgnored(trimmed);
    }
}
