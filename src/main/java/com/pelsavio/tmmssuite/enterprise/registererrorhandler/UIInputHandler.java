/*
 * Declares only a log tag; the class has no methods or other state.
 */
package com.pelsavio.tmmssuite.enterprise.registererrorhandler;

public class UIInputHandler {
    private static final String LOG_TAG = "tmmssuite.UIInputHandler";
}
