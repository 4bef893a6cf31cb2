package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 *A simple class to save the policy config
 */
public class PolicyConfig {
    /** The Bluetooth lock */
    private boolean bluetoothLock = false;
    /** The camera lock */
    private boolean cameraLock = false;
    /** Whether the server asks the device to unregister */
    private boolean unregisterRequested = false;
    /** The Wi-Fi feature lock switch */
    private boolean wifiFeatureLock = false;
    /** Whether the Wi-Fi feature lock's access point changed */
    private boolean wifiApChanged = false;
    /** The SD card lock */
    private boolean sdcardLock = true;
    /** The mobile data lock */
    private boolean mobileDataLock = false;
    /** The Wi-Fi lock */
    private boolean wifiLock = false;
    /** The debug mode (USB debugging) lock */
    private boolean debugModeLock = false;
    /** The tethering lock */
    private boolean tetheringLock = false;
    /** The synchronize flag saving the last sync sequence number */
    private String syncFlag = "0";
    
    /**
     * Get the Bluetooth lock
     * @return true Bluetooth is locked, or false
     */
    public boolean getBluetoothLock() {
        return bluetoothLock;
    }
    /**
     * Set the Bluetooth lock
     * @param bluetoothLock true lock Bluetooth, 
     * or false leave it
     */
    public void setBluetoothLock(boolean bluetoothLock) {
        this.bluetoothLock = bluetoothLock;
    }
    /**
     * Get the lock status: the camera lock
     * @return true the camera is locked, or false
     */
    public boolean isLockEnabled() {
        return cameraLock;
    }
    /**
     * Set the camera lock
     * @param cameraLock true lock the camera, 
     * or false leave it
     */
    public void setCameraLock(boolean cameraLock) {
        this.cameraLock = cameraLock;
    }
    /**
     * Set the synchronize flag to flag
     * @param flag the last synchronize sequence number
     */
    public void setSyncFlag(String flag){
        this.syncFlag = flag;
    }
    /**
     * Get whether the server asks the device to unregister
     * @return true unregister is requested, or false
     */
    public boolean getUnregisterRequested() {
        return unregisterRequested;
    }
    /**
     * Set whether the server asks the device to unregister
     * @param unregisterRequested true unregister, 
     * or false stay registered
     */
    public void setUnregisterRequested(boolean unregisterRequested) {
        this.unregisterRequested = unregisterRequested;
    }
    /**
     * Get the Wi-Fi feature lock switch
     * @return true the switch is on, or false
     */
    public boolean getWifiFeatureLock() {
        return wifiFeatureLock;
    }
    /**
     * Get the power-saving status: the Wi-Fi feature lock switch, whose access point the
     * power-saving checker looks for
     * @return true power saving is enabled, or false
     */
    public boolean isPowerSavingEnabled() {
        return wifiFeatureLock;
    }
    /** 
     * Set the Wi-Fi feature lock switch
     * @param wifiFeatureLock true switch it on, 
     * or false switch it off
     */
    public void setWifiFeatureLock(boolean wifiFeatureLock) {
        this.wifiFeatureLock = wifiFeatureLock;
    }
    /** 
     * Set whether the Wi-Fi feature lock's access point changed
     * @param wifiApChanged true it changed, 
     * or false it did not
     */
    public void setWifiApChanged(boolean wifiApChanged) {
        this.wifiApChanged = wifiApChanged;
    }
    /**
     * Get the Wi-Fi enforce status, set when the zone's access point changes, so that the
     * enforce checker checks at once
     * @return true Wi-Fi enforce is enabled, or false
     */
    public boolean isWifiEnforceEnabled() {
        return wifiApChanged;
    }
    /**
     * Get the SD card lock
     * @return true the SD card is locked, or false
     */
    public boolean getSdcardLock() {
        return sdcardLock;
    }
    /** 
     * Set the SD card lock
     * @param sdcardLock true lock the SD card, 
     * or false unlock it
     */
    public void setSdcardLock(boolean sdcardLock) {
        this.sdcardLock = sdcardLock;
    }
    /** 
     * Set the mobile data lock
     * @param mobileDataLock true lock mobile data, 
     * or false unlock it
     */
    public void setMobileDataLock(boolean mobileDataLock) {
        this.mobileDataLock = mobileDataLock;
    }
    /**
     * Set the Wi-Fi lock
     * @param wifiLock true lock Wi-Fi, 
     * or false unlock it
     */
    public void setWifiLock(boolean wifiLock) {
        this.wifiLock = wifiLock;
    }
    /**
     * Set the debug mode lock
     * @param debugModeLock  true lock debug mode, 
     * or false unlock it
     */
    public void setDebugModeLock(boolean debugModeLock) {
        this.debugModeLock = debugModeLock;
    }
    /**
     * Get the notify-on-connect status: the debug mode (USB debugging) lock
     * @return true notify-on-connect is enabled, or false
     */
    public boolean isNotifyOnConnEnabled() {
        return debugModeLock;
    }
    /**
     * Set the tethering lock
     * @param tetheringLock  true lock tethering, 
     * or false unlock it
     */
    public void setTetheringLock(boolean tetheringLock) {
        this.tetheringLock = tetheringLock;
    }
}
