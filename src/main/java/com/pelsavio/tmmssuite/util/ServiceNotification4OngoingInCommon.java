/*
 * Declares only a private log tag constant and no behavior.
 */
package com.pelsavio.tmmssuite.util;

public class ServiceNotification4OngoingInCommon {
    private static final String TAG = "ServiceNotification4OngoingInCommon";
}
