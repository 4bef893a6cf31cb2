/*
 * Checked exception that carries one int error code, read back through package-private
 * getErrorCode.
 */
package com.pelsavio.tmmssuite.service;

public class ErrorCodeException extends Exception {
    private int errorCode = 0;
    public ErrorCodeException(int code) {
        errorCode = code;
    }
    int getErrorCode() {
        return errorCode;
    }
}
