package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * WAP push filter settings. The defaults are not enabled, filter type 0 and no approved list.
 */
public class PasswordPolicy {
    private boolean enabled = false;
    private int filterType = 0;
    /**
     * Null until set, so an unset approved list is not the same as an empty string.
     */
    private String approvedList = null;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getFilterType() {
        return filterType;
    }

    public void setFilterType(int filterType) {
        this.filterType = filterType;
    }

    public String getApprovedList() {
        return approvedList;
    }

    public void setApprovedList(String approvedList) {
        this.approvedList = approvedList;
    }
}
