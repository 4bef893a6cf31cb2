package com.pelsavio.tmmssuite.wtp.event;

/**
 * Asks to show (or hide) the warning popup over an app for a URL; fraud marks a fraud warning.
 */
public class PopUpWindowEvent {
    public final String source;
    public final String url;
    public final boolean popup;
    public final boolean fraud;

    public PopUpWindowEvent(String source, String url, boolean popup, boolean fraud) {
        this.source = source;
        this.url = url;
        this.popup = popup;
        this.fraud = fraud;
    }
}
