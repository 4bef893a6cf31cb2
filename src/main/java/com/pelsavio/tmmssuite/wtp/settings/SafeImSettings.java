package com.pelsavio.tmmssuite.wtp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;

/**
 * Switches of the accessibility URL checks, kept in the "safe_im_settings" preferences: URL checks
 * in browsers, Safe IM (links in messaging apps), per-app switches, the warning popup and the
 * domains the user chose to ignore. Every switch is on until it is turned off.
 */
public class SafeImSettings {
    private static final String PREFS_NAME = "safe_im_settings";
    private static final String KEY_URL_CHECK = "url_check_enabled";
    private static final String KEY_SAFE_IM = "safe_im_enabled";
    private static final String KEY_POPUP = "popup_enabled";
    private static final String KEY_APP_PREFIX = "app_enabled_";
    private static final String KEY_BROWSER_PREFIX = "browser_enabled_";
    private static final String KEY_IGNORED_DOMAINS = "ignored_domains";

    private static SharedPreferences prefs;

    public static synchronized void init(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static boolean get(String key) {
        SharedPreferences p = prefs;
        return p == null || p.getBoolean(key, true);
    }

    /** Safe IM runs once the settings are loaded and Safe IM is on. */
    public static boolean isActive() {
        return prefs != null && isSafeImEnabled();
    }

    public static boolean isSafeImEnabled() {
        return get(KEY_SAFE_IM);
    }

    public static boolean isUrlCheckEnabled() {
        return get(KEY_URL_CHECK);
    }

    public static boolean isPopupEnabled() {
        return get(KEY_POPUP);
    }

    /** Per-app switch of Safe IM. */
    public static boolean isAppEnabled(String pkgName) {
        return TextUtils.isEmpty(pkgName) || get(KEY_APP_PREFIX + pkgName);
    }

    /** Per-browser switch of the URL check. */
    public static boolean isCheckEnabledForPackage(String pkgName) {
        return TextUtils.isEmpty(pkgName) || get(KEY_BROWSER_PREFIX + pkgName);
    }

    /**
     * Whether the host of the given domain or URL (without scheme) is an ignored domain or one of
     * its subdomains.
     */
    public static boolean isDomainIgnored(String domain) {
        SharedPreferences p = prefs;
        if (p == null || TextUtils.isEmpty(domain)) {
            return false;
        }
        Set<String> ignored = p.getStringSet(KEY_IGNORED_DOMAINS, Collections.<String>emptySet());
        String host = domain.toLowerCase(Locale.ENGLISH);
        int end = host.length();
        for (char c : new char[] {'/', ':', '?', '#'}) {
            int index = host.indexOf(c);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        host = host.substring(0, end);
        for (String entry : ignored) {
            String e = entry.toLowerCase(Locale.ENGLISH);
            if (host.equals(e) || host.endsWith("." + e)) {
                return true;
            }
        }
        return false;
    }
}
