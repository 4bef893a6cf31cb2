package com.pelsavio.tmmssuite.wifisecurity;

import com.pelsavio.tmmssuite.R;

/**
 * Addresses of the test pages that the Wi-Fi checks fetch.
 */
public final class WifiCheckerStrings {
    public static final int wifichecker_mars_ssl_strip_url = R.string.wifichecker_mars_ssl_strip_url;
    public static final int wifichecker_mars_pin_cert_url = R.string.wifichecker_mars_pin_cert_url;
    public static final int wifichecker_mars_pin_cert_url2 = R.string.wifichecker_mars_pin_cert_url2;

    private WifiCheckerStrings() {
    }
}
