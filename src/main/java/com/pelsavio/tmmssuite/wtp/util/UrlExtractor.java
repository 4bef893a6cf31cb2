package com.pelsavio.tmmssuite.wtp.util;

import android.util.Patterns;

import com.pelsavio.android.base.util.AppLogger;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlExtractor {

    private static final String TAG = "UrlExtractor";

    private static final Pattern[] urlPatterns = { Patterns.WEB_URL, Patterns.IP_ADDRESS };
    private static final Pattern httpPrefixPattern = Pattern.compile("^(https?://)(.+)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ipAddressPattern = Pattern.compile("^" + Patterns.IP_ADDRESS.pattern());

    private static final Set<String> ignoredExtensions = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "png",
            "mp4", "m4a",
            "mp3")));

    private final static Pattern[] trailingScriptPatterns = {
            Pattern.compile("([\\u0000-\\u024F]+)([^\\u0000-\\u024F]+)$"),
            Pattern.compile("([^\\u0000-\\u024F]+)([\\u0000-\\u024F]+)$"),
    };

    private final static Pattern[] leadingScriptPatterns = {
            Pattern.compile("^([\\u0000-\\u024F]+)([^\\u0000-\\u024F]+)"),
            Pattern.compile("^([^\\u0000-\\u024F]+)([\\u0000-\\u024F]+)"),
    };

    private final static Pattern portPattern = Pattern.compile(":\\d{1,5}");

    private UrlExtractor() {
    }

    /**
     * Finds the urls in the text and maps each formatted url to its domain.
     */
    public static LinkedHashMap<String, String> extractUrls(String text) {
        LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (Pattern pattern : urlPatterns) {
            Matcher matcher = pattern.matcher(text);
            while (matcher.find()) {
                String url = normalizeUrl(matcher.group());
                if (url.isEmpty()) {
                    continue;
                }
                String domain = UrlUtils.extractDomain(url);
                result.put(UrlUtils.formatUrl(url), domain);
            }    		
        }
        return result;
    }

    private static String leadingPart(String clause) {
        for (Pattern pattern : leadingScriptPatterns) {
            Matcher match = pattern.matcher(clause);
            if (match.find()) {
                if (!portPattern.matcher(match.group(2)).matches()) {
                    return match.group(1);
                }
            }
        }
        return "";
    }

    private static String trailingPart(String clause) {
        for (Pattern pattern : trailingScriptPatterns) {
            Matcher match = pattern.matcher(clause);
            if (match.find()) {
                return match.group(2);
            }
        }
        return "";
    }

    /**
     * Splits the host into labels and trims mixed-script text from the first and last label.
     */
    private static String[] splitAndNormalizeLabels(String domain) {
        String[] parts = domain.split("\\.");
        String ending = trailingPart(parts[0]);
        if (!ending.isEmpty()) {
            parts[0] = ending;
        }
        String beginning = leadingPart(parts[parts.length - 1]);
        if (!beginning.isEmpty()) {
            parts[parts.length - 1] = beginning;
        }
        return parts;
    }

    public static String normalizeUrl(String url) {
        String header = "";
        Matcher headerMatcher = httpPrefixPattern.matcher(url);
        if (headerMatcher.find()) {
            header = headerMatcher.group(1);
            url = headerMatcher.group(2);
        }

        String[] parts = url.split("/");
        String host = parts[0];

        String[] labels = splitAndNormalizeLabels(host);

        String domain = labels[labels.length - 1];
        if (ignoredExtensions.contains(domain.toLowerCase(Locale.ENGLISH))) {
            AppLogger.log(TAG, "Not a TLD: " + domain);
            return "";
        }

        if (domain.length() < 2) { // don't ignore ip address
            if (!ipAddressPattern.matcher(host).find()) {
                AppLogger.log(TAG, "Invalid top level domain: " + domain);
                return "";
            }
        }

        String domainNamePlusTld = join(labels, '.');

        int lastDotIndex = host.lastIndexOf('.') + 1;
        String lastPart = host.substring(lastDotIndex);
        String remainingPart;
        if (!lastPart.equals(domain)) {
            if (header.isEmpty()) {
                // use the trimmed labels joined back together
                remainingPart = domainNamePlusTld;
            } else {
                remainingPart = host.substring(0, lastDotIndex) + domain;
            }
        } else {
            if (header.isEmpty()) {
                parts[0] = domainNamePlusTld;
            }
            remainingPart = join(parts, '/');
        }

        if (!header.isEmpty()) {
            return header + remainingPart;
        } else {
            return remainingPart;
        }
    }

    private static String join(String[] parts, char separator) {
        StringBuilder result = new StringBuilder();
        for (String part : parts) {
            result.append(part);
            result.append(separator);
        }
        result.deleteCharAt(result.length() - 1);
        return result.toString();
    }

}
