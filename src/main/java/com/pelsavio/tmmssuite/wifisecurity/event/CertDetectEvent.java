package com.pelsavio.tmmssuite.wifisecurity.event;

/**
 * Result of a detector that runs outside the service (SSL strip, ARP). It is a WifiCheckEvent, so
 * the service's WifiCheckEvent subscription receives it and moves the chain on.
 */
public class CertDetectEvent extends WifiCheckEvent {
    public CertDetectEvent(String type, String result) {
        super(type, result);
    }
}
