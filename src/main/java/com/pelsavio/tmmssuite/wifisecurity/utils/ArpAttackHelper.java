package com.pelsavio.tmmssuite.wifisecurity.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Process-wide state of the Wi-Fi check: which checks run, whether the run is a full scan, and
 * what the current run found. The service resets the result flags at the start of each run.
 */
public class ArpAttackHelper {

    private static volatile boolean fullScan = false;
    private static volatile boolean mitmCheckEnabled = true;
    private static volatile boolean certificateCheckEnabled = true;
    private static volatile boolean rogueAccessCheckEnabled = true;

    private static volatile boolean attacked = false;
    private static volatile boolean encrypted = true;
    private static volatile boolean weakPassword = false;
    private static volatile boolean sslStripFound = false;
    private static volatile String wifiName = null;
    private static volatile int status = 0;
    private static volatile int hostCount = 0;

    /** MAC addresses of gateways that answered the diamond probe; they are not checked again. */
    private static final Set<String> trustedHosts = new CopyOnWriteArraySet<String>();

    public static boolean isFullScan() {
        return fullScan;
    }

    public static void setFullScan(boolean full) {
        fullScan = full;
    }

    /** The SSL strip check is the man-in-the-middle check. */
    public static boolean isSslStripCheckEnabled() {
        return mitmCheckEnabled;
    }

    public static void setMitmCheckEnabled(boolean enabled) {
        mitmCheckEnabled = enabled;
    }

    public static boolean isCertCheckEnabled() {
        return certificateCheckEnabled;
    }

    public static void setCertificateCheckEnabled(boolean enabled) {
        certificateCheckEnabled = enabled;
    }

    /** The karma check is the rogue access point check. */
    public static boolean isKarmaCheckEnabled() {
        return rogueAccessCheckEnabled;
    }

    public static void setRogueAccessCheckEnabled(boolean enabled) {
        rogueAccessCheckEnabled = enabled;
    }

    public static boolean isAttacked() {
        return attacked;
    }

    public static void setAttacked(boolean value) {
        attacked = value;
    }

    public static void setEncrypted(boolean value) {
        encrypted = value;
    }

    public static void setWeakPassword(boolean value) {
        weakPassword = value;
    }

    public static void setWifiName(String name) {
        wifiName = name;
    }

    public static void setStatus(int value) {
        status = value;
    }

    /** A stripped page is an attack on the network: the check reads it through isAttacked. */
    public static void setSslStripFound(boolean found) {
        sslStripFound = found;
        if (found) {
            attacked = true;
        }
    }

    /** Number of other hosts that answered on the local network in the last ARP probe. */
    public static void updateHostCount(int count) {
        hostCount = count;
    }

    public static boolean isTrustedHost(String mac) {
        return !TextUtils.isEmpty(mac) && trustedHosts.contains(mac);
    }

    public static void addTrustedHost(String mac) {
        if (!TextUtils.isEmpty(mac)) {
            trustedHosts.add(mac);
        }
    }

    /**
     * The public RSA key that the server handed out at registration, "N/A" when the device has
     * none (not registered, or no context yet).
     */
    public static String getPublicRsaKey() {
        Context context = AppContextHolder.getContext();
        String key = context == null ? null : RegisterSharedPreferencesHandler.getPublicRsaKey(context);
        return TextUtils.isEmpty(key) ? "N/A" : key;
    }
}
