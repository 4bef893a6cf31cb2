package com.pelsavio.tmmssuite.wtp.event;

/**
 * Asks for the "protected" toast for an app whose links are now checked.
 */
public class ShowToastEvent {
    public final String packageName;

    public ShowToastEvent(String packageName) {
        this.packageName = packageName;
    }
}
