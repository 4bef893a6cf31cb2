package com.pelsavio.tmmssuite.scanner.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Process-wide proxy settings held in static fields and shared by every caller, with no
 * synchronization.
 */
public class ProxyInformation {
    public static boolean proxyEnabled = false;
    public static String proxyHost;
    /**
     * The port is kept as text exactly as it was given, not parsed.
     */
    private static String proxyPort;
    private static String proxyUser;
    private static String proxyPassword;
    private static String proxyScheme;
    private final static String LOG_TAG = LogTagUtil.getTag(ProxyInformation.class);

    // No-op.
    public static void clearProxyState(String s) {
    }

    public static boolean getProxyEnabled() {
        return proxyEnabled;
    }

    public static String getProxyHost() {
        return proxyHost;
    }

    public static String getProxyPort() {
        return proxyPort;
    }

    public static String getProxyScheme() {
        return proxyScheme;
    }

    public static String getProxyUser() {
        return proxyUser;
    }

    public static String getProxyPassword() {
        return proxyPassword;
    }

    public static void setProxyEnabled(boolean proxyEnabled) {
        ProxyInformation.proxyEnabled = proxyEnabled;
    }

    public static void setProxyHost(String proxyHost) {
        ProxyInformation.proxyHost = proxyHost;
    }

    public static void setProxyPort(String proxyPort) {
        ProxyInformation.proxyPort = proxyPort;
    }

    public static void setProxyScheme(String proxyScheme) {
        ProxyInformation.proxyScheme = proxyScheme;
    }

    public static void setProxyUser(String proxyUser) {
        ProxyInformation.proxyUser = proxyUser;
    }

    public static void setProxyPassword(String proxyPassword) {
        ProxyInformation.proxyPassword = proxyPassword;
    }

    /**
     * Returns TYPE_MOBILE or TYPE_WIFI for a connected network, and -1 when there is none or its
     * type is anything else.
     */
    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // A network that is reported but not available or not connected counts as no network.
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            return -1;
        }

        int networkType = networkInfo.getType();
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        }

        return -1;
    }

}
