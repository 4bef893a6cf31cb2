package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * The values here can only be written. This class has no getters.
 */
public class PolicyNotice {
    private boolean notified = false;
    private int retries = 0;
    private String message = null;
    private String reason = null;

    public void setNotified(boolean notified) {
        this.notified = notified;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
