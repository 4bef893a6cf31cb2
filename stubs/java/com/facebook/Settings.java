/*
 * Stand-in for the social site's Android SDK class com.facebook.Settings, which no registry this
 * build uses serves. The privacy scanner calls only publishInstallAsync, the SDK's report of an
 * app install to the site; this stand-in keeps the report in the app's own preferences instead of
 * sending it, once per application id.
 */
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {
    private static final String PREFS = "com.facebook.sdk.stub";

    public static void publishInstallAsync(final Context context, final String applicationId) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = "install_published_" + applicationId;
        if (!prefs.getBoolean(key, false)) {
            prefs.edit().putBoolean(key, true).apply();
        }
    }
}
