package com.pelsavio.android.base.util;

public class LocaleUtil {
    /** A locale string such as "zh_TW_#Hant" as a language-country code ("zh-TW"); "en" stays "en". */
    public static String getLocaleCode(String locale) {
        if (locale == null) {
            return "";
        }
        String[] parts = locale.split("_");
        return parts.length > 1 && !parts[1].isEmpty() ? parts[0] + "-" + parts[1] : parts[0];
    }
}
