/*
 * IOException marking an aborted request, which InfoReporter counts as sent rather than failed.
 */
package com.pelsavio.tmmssuite.enterprise.tmmshttpclient;

import java.io.IOException;

public class RequestAbortException extends IOException {
    public RequestAbortException(String msg) {
        super(msg);
    }

    public RequestAbortException() {
    }
}
