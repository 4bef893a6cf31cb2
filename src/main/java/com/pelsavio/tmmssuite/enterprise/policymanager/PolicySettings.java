/*
 * Mutable holder of scan and update settings, with one plain getter and setter per field and no
 * validation. A new instance has scheduled scan on, every other switch off, SD scan option 0 and
 * an update interval of 30.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PolicySettings {
    
    private boolean triggerScanEnabled = false;
    private boolean sdScanEnabled  = false;
    /**
     * Stored as given; this class gives no meaning to its values.
     */
    private int sdScanOption       = 0;
    /** Whether pattern updates are enabled */
    private boolean updateEnabled = false;
    /** The interval of scheduled updates */
    private int updateInterval     = 30;
    /** Whether the Facebook privacy scan is enabled */
    private boolean facebookScanEnabled  = false;
    /** Whether the scheduled scan is enabled */
    private boolean scheduleScanEnabled   = true;
    
    public boolean getFacebookScanEnabled() {
        return facebookScanEnabled;
    }
    public void setFacebookScanEnabled(boolean facebookScanEnabled) {
        this.facebookScanEnabled = facebookScanEnabled;
    }
    public boolean getScheduleScanEnabled() {
        return scheduleScanEnabled;
    }
    public void setScheduleScanEnabled(boolean scheduleScanEnabled) {
        this.scheduleScanEnabled = scheduleScanEnabled;
    }
    public boolean getUpdateEnabled() {
        return updateEnabled;
    }
    public void setUpdateEnabled(boolean updateEnabled) {
        this.updateEnabled = updateEnabled;
    }
    public int getUpdateInterval() {
        return updateInterval;
    }
    /**
     * Set the update interval
     * @param updateInterval : The interval of scheduled updates
     */
    public void setUpdateInterval(int updateInterval) {
        // Any int is accepted, including zero or a negative value, and this class sets no unit for
        // it.
        this.updateInterval = updateInterval;
    }
    public boolean getTriggerScanEnabled() {
        return triggerScanEnabled;
    }
    public void setTriggerScanEnabled(boolean triggerScanEnabled) {
        this.triggerScanEnabled = triggerScanEnabled;
    }
    public boolean getSdScanEnabled() {
        return sdScanEnabled;
    }
    public void setSdScanEnabled(boolean sdScanEnabled) {
        this.sdScanEnabled = sdScanEnabled;
    }
    public int getSdScanOption() {
        return sdScanOption;
    }
    public void setSdScanOption(int sdScanOption) {
        this.sdScanOption = sdScanOption;
    }
    
}
