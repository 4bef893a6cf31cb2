package com.pelsavio.tmmssuite.wifisecurity;

/**
 * End of a quick Wi-Fi check: whether a threat was found, which check found it, the certificate
 * result and the connection state that the alert shows.
 */
public class WifiAlertEvent {
    public final boolean threatFound;
    public final String threatCheck;
    public final String certResult;
    public final boolean noInternetAccess;
    public final boolean wifiSafe;
    public final boolean encrypted;

    public WifiAlertEvent(boolean threatFound, String threatCheck, String certResult,
            boolean noInternetAccess, boolean wifiSafe, boolean encrypted) {
        this.threatFound = threatFound;
        this.threatCheck = threatCheck;
        this.certResult = certResult;
        this.noInternetAccess = noInternetAccess;
        this.wifiSafe = wifiSafe;
        this.encrypted = encrypted;
    }
}
