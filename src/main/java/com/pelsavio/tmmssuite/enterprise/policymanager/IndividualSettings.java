package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * SMS filter settings. A fresh instance is disabled, with a filter type of zero and no lists.
 */
public class IndividualSettings {
    private boolean enabled = false;
    private int filterType = 0;
    /**
     * The list fields stay null until set. Callers must handle null.
     */
    private String blockList = null;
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

    public String getBlockList() {
        return blockList;
    }

    public void setBlockList(String blockList) {
        this.blockList = blockList;
    }

    public String getApprovedList() {
        return approvedList;
    }

    public void setApprovedList(String approvedList) {
        this.approvedList = approvedList;
    }
}
