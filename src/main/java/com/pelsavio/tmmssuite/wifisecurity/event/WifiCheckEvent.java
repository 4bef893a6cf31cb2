package com.pelsavio.tmmssuite.wifisecurity.event;

/**
 * One step of the Wi-Fi check chain: the check that finished (or the one to start) and its
 * result, "wifi_safe", "wifi_unsafe" or a certificate chain description.
 */
public class WifiCheckEvent {
    private final String type;
    private final String result;

    public WifiCheckEvent(String type, String result) {
        this.type = type;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public String getResult() {
        return result;
    }
}
