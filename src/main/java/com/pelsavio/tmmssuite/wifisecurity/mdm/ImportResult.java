package com.pelsavio.tmmssuite.wifisecurity.mdm;

/**
 * Outcome of importing a device configuration: success once every Wi-Fi entry was read and
 * stored.
 */
public class ImportResult {
    private boolean success = false;

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }
}
