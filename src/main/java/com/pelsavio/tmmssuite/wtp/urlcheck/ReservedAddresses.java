package com.pelsavio.tmmssuite.wtp.urlcheck;

/**
 * Address octets that mark a rating's address as loopback, multicast or broadcast; cached ratings
 * for such addresses are not reused.
 */
final class ReservedAddresses {
    static final int[] octets = {127, 224, 255};

    private ReservedAddresses() {
    }
}
