package com.pelsavio.tmmssuite.wifisecurity.event;

/**
 * Whether one reachability probe ("ping_google" or "ping_bing") got through.
 */
public class PingResultEvent {
    private final String type;
    private final boolean result;

    public PingResultEvent(String type, boolean result) {
        this.type = type;
        this.result = result;
    }

    public String getType() {
        return type;
    }

    public boolean getResult() {
        return result;
    }
}
