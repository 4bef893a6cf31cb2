package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * Per-device settings. A fresh instance is inactive, with a count of zero and no owner details.
 */
public class IndividualSettings {
    private boolean active = false;
    private int count = 0;
    /**
     * Owner fields stay null until set. Callers must handle null.
     */
    private String ownerName = null;
    private String ownerEmail = null;
    public boolean getActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public String getOwnerEmail() {
        return ownerEmail;
    }

    public void setOwnerEmail(String ownerEmail) {
        this.ownerEmail = ownerEmail;
    }
}
