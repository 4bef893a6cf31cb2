package com.pelsavio.tmmssuite.enterprise.policymanager;

public class PolicySettings {
    
    private boolean enabled = false;
    private boolean locked  = false;
    private int count       = 0;
    /** Controls the visibility status */
    private boolean visible = false;
    /** The timeout of triggering action */
    private int timeout     = 30;
    /** Whether the specific operation mode is enabled */
    private boolean active  = false;
    /** Whether the status is ready */
    private boolean ready   = true;
    
    public boolean getActive() {
        return active;
    }
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean getReady() {
        return ready;
    }
    public void setReady(boolean ready) {
        this.ready = ready;
    }
    public boolean getVisible() {
        return visible;
    }
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
    public int getTimeout() {
        return timeout;
    }
    /**
     * Set the timeout value
     * @param timeout : The timeout of triggering action
     */
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public boolean getLocked() {
        return locked;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public int getCount() {
        return count;
    }
    public void setCount(int count) {
        this.count = count;
    }
    
}
