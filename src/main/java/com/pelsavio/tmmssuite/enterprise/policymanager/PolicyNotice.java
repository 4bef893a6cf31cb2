/*
 * Stores an enabled flag, an int protect level and blocked and approved list strings, each written
 * through its own setter. The defaults are disabled, level 0 and null for both lists.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PolicyNotice {
    private boolean enabled = false;
    private int protectLevel = 0;
    private String blockedList = null;
    private String approvedList = null;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setProtectLevel(int protectLevel) {
        this.protectLevel = protectLevel;
    }

    public void setBlockedList(String blockedList) {
        this.blockedList = blockedList;
    }

    public void setApprovedList(String approvedList) {
        this.approvedList = approvedList;
    }
}
