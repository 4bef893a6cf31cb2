/*
 * Holds proxy and update-server settings in static fields shared by every caller in the process,
 * plus a helper that reports the connected network type. One group covers the general proxy:
 * enabled flag, host, port, scheme and credentials. A second group covers the update proxy and the
 * server's active and backup update URLs. Its resolve methods return the in-memory value when one
 * is set and otherwise read the saved setting from ProxySettings. Nothing here is persisted:
 * values last only while the process lives and are filled through the setters.
 */
package com.pelsavio.tmmssuite.scanner.info;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pelsavio.tmmssuite.enterprise.util.ProxySettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ProxyInformation {
    /**
     * proxyEnabled and proxyHost are public, so code can also write them directly without the
     * setters.
     */
    public static boolean proxyEnabled = false;
    public static String proxyHost;
    private static String proxyPort;
    private static String proxyUser;
    private static String proxyPassword;
    private static String proxyScheme;
    private final static String LOG_TAG = LogTagUtil.getTag(ProxyInformation.class);

    // No-op.
    public static void clearProxyState(String s) {
    }

    /**
     * Returns the same flag as isProxyEnabled.
     */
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

    private static String auProxyHost;
    private static String auProxyPort;
    private static String auProxyUsername;
    private static String auProxyPassword;
    /** The active update URL of the managing server, tried first. */
    private static String activeUpdateUrl;
    /** The backup active update URL of the managing server, tried second. */
    private static String backupActiveUpdateUrl;
    /** The pattern version the last update started from. */
    private static String lastPatternVersion;

    public static boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * Reads the same field as getProxyUser, so the two names always agree.
     */
    public static String getProxyUsername() {
        return proxyUser;
    }

    /** The proxy of the Wi-Fi network, which pattern and product updates go through. */
    public static String getAuProxyHost() {
        return auProxyHost;
    }

    public static String getAuProxyPort() {
        return auProxyPort;
    }

    public static String getAuProxyUsername() {
        return auProxyUsername;
    }

    public static String getAuProxyPassword() {
        return auProxyPassword;
    }

    public static void setAuProxyHost(String host) {
        auProxyHost = host;
    }

    public static void setAuProxyPort(String port) {
        auProxyPort = port;
    }

    public static void setAuProxyUsername(String username) {
        auProxyUsername = username;
    }

    public static void setAuProxyPassword(String password) {
        auProxyPassword = password;
    }

    /** The update proxy host: the one in memory, else the saved Wi-Fi proxy setting. */
    public static String resolveAuProxyHost(Context context) {
        // Only null falls back to the saved setting; an empty string set in memory is returned as
        // is.
        return auProxyHost != null ? auProxyHost : ProxySettings.getProxyHost(context);
    }

    /** The update proxy port, -1 when none is set or it is not a number. */
    public static int resolveAuProxyPort(Context context) {
        // For example, " 8080 " is trimmed and gives 8080, "80a" gives -1 through the caught
        // NumberFormatException, and no port in memory or in settings gives -1. Any in-memory
        // value, even one that is not a number, hides the saved port.
        String port = auProxyPort != null ? auProxyPort : ProxySettings.getProxyPort(context);
        try {
            return port == null ? -1 : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String resolveAuProxyUsername(Context context) {
        // Like the host, the username and password prefer the in-memory value and read
        // ProxySettings only when that value is null.
        return auProxyUsername != null ? auProxyUsername : ProxySettings.getProxyUsername(context);
    }

    public static String resolveAuProxyPassword(Context context) {
        return auProxyPassword != null ? auProxyPassword : ProxySettings.getProxyPassword(context);
    }

    public static String getActiveUpdateUrl() {
        return activeUpdateUrl;
    }

    public static void setActiveUpdateUrl(String url) {
        activeUpdateUrl = url;
    }

    public static String getBackupActiveUpdateUrl() {
        return backupActiveUpdateUrl;
    }

    public static void setBackupActiveUpdateUrl(String url) {
        backupActiveUpdateUrl = url;
    }

    public static void setLastPatternVersion(String version) {
        lastPatternVersion = version;
    }

    /** The update server of the managing server (its active update URL). */
    public static String getMainServer() {
        // Returns the same field as getActiveUpdateUrl; the backup URL is never returned here.
        return activeUpdateUrl;
    }

    public static boolean isMainServerValid() {
        // A null, empty or whitespace-only URL counts as no server, and so does one equal to
        // exactly "N/A".
        return activeUpdateUrl != null && !activeUpdateUrl.trim().isEmpty() && !"N/A".equals(activeUpdateUrl);
    }

    public static int getActiveNetworkType(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
        // No active network, or one that is unavailable or not connected, gives -1.
        if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
            return -1;
        }

        int networkType = networkInfo.getType();
        // Only mobile and Wi-Fi are reported. Any other connected type also gives -1, the same
        // value as being offline.
        if (networkType == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if (networkType == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        }

        return -1;
    }

}
