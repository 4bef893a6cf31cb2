package com.pelsavio.tmmssuite.wifisecurity;

import com.pelsavio.tmmssuite.R;

/**
 * Raw keystores (PKCS12) holding the certificates that the pinned requests of the certificate
 * check trust, one per pin set.
 */
public final class PinConstants {
    public static final int pin = R.raw.wifichecker_pin;
    public static final int pin2025 = R.raw.wifichecker_pin2025;
    public static final int second = R.raw.wifichecker_second;
    public static final int root = R.raw.wifichecker_root;
    public static final int oldpin = R.raw.wifichecker_oldpin;

    private PinConstants() {
    }
}
