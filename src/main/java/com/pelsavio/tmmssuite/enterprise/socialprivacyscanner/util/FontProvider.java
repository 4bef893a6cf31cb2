/*
 * Loads the regular and light Roboto typefaces from the app assets once, in a static block that
 * uses the context from AppConfig, and hands out the regular one; a blank-string check sits
 * alongside.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util;

import android.content.Context;
import android.graphics.Typeface;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class FontProvider {
    public static boolean isNotBlank(String str) {
        return ((str != null) && (str.trim().length() > 0));
    }

    private static Typeface regularTypeface = null;
    private static Typeface lightTypeface = null;

    static {
        Context context = AppConfig.getContext();
        regularTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
        lightTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
    }

    /**
     * The context argument is not used; the typeface returned is the one loaded in the static
     * block.
     */
    public static Typeface getRegularTypeface(Context context) {
        return regularTypeface;
    }

}
