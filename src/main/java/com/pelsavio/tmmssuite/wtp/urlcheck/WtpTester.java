/*
 * Holds only a private logging tag constant and defines no methods.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

public class WtpTester {

    private static final String LOG_TAG = "WtpTester";

}
