/*
 * Declares only a private logging tag and has no behaviour.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

public class WtpFeedback {
    private static final String TAG = "WtpFeedback";
}
