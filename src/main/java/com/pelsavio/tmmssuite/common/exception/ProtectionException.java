package com.pelsavio.tmmssuite.common.exception;

/**
 * Thrown when a protection setting cannot be applied.
 */
public class ProtectionException extends RuntimeException {
    public ProtectionException(String message) {
        super(message);
    }
}
