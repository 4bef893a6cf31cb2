package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * Holds the Knox policy values read from a policy package. The class only stores values and checks
 * none of them.
 */
public class KnoxPolicy {
    private boolean enabled;
    /**
     * Starts as the string "0" rather than null, so a policy whose version was never set still
     * reads as "0".
     */
    private String policyVersion = "0";
    private String serverUrl;
    private String licenseKey;
    private boolean locked;
    private boolean adminRemoved;
    private String deviceOwner;

    /**
     * Boolean getters use the get prefix, not is, throughout these policy classes.
     */
    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    public String getPolicyVersion() {
        return policyVersion;
    }
    public void setPolicyVersion(String policyVersion) {
        this.policyVersion = policyVersion;
    }

    /**
     * The remaining fields default to false, 0 or null until a setter runs.
     */
    private boolean wifiAllowed;
    private boolean cameraDisabled;
    private boolean bluetoothDisabled;
    private boolean usbDisabled;
    private boolean gpsEnabled;
    private boolean screenLockRequired;
    private boolean encryptionRequired;
    private String passwordPattern;
    private String ssid;
    private boolean vpnAllowed;
    private int minPasswordLength;
    private int maxFailedAttempts;
    private int lockTimeout;
    private int idleTimeout;
    private int maxPasswordAge;
    private int historyCount;
    private int complexityLevel;
    private int retryInterval;
    private String proxyHost;
    private String proxyUser;
    private String certificatePath;
    public String getServerUrl() {
        return serverUrl;
    }
    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }
    public String getLicenseKey() {
        return licenseKey;
    }
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
    /**
     * Reports the stored flag only. Nothing here locks or unlocks anything.
     */
    public boolean getLocked() {
        return locked;
    }
    public void setLocked(boolean locked) {
        this.locked = locked;
    }
    public boolean getWifiAllowed() {
        return wifiAllowed;
    }
    public void setWifiAllowed(boolean wifiAllowed) {
        this.wifiAllowed = wifiAllowed;
    }
    public boolean getCameraDisabled() {
        return cameraDisabled;
    }
    public void setCameraDisabled(boolean cameraDisabled) {
        this.cameraDisabled = cameraDisabled;
    }
    public boolean getBluetoothDisabled() {
        return bluetoothDisabled;
    }
    public void setBluetoothDisabled(boolean bluetoothDisabled) {
        this.bluetoothDisabled = bluetoothDisabled;
    }
    public boolean getUsbDisabled() {
        return usbDisabled;
    }
    public void setUsbDisabled(boolean usbDisabled) {
        this.usbDisabled = usbDisabled;
    }
    public boolean getGpsEnabled() {
        return gpsEnabled;
    }
    public void setGpsEnabled(boolean gpsEnabled) {
        this.gpsEnabled = gpsEnabled;
    }
    public boolean getScreenLockRequired() {
        return screenLockRequired;
    }
    public void setScreenLockRequired(boolean screenLockRequired) {
        this.screenLockRequired = screenLockRequired;
    }
    public boolean getEncryptionRequired() {
        return encryptionRequired;
    }
    public void setEncryptionRequired(boolean encryptionRequired) {
        this.encryptionRequired = encryptionRequired;
    }
    public String getPasswordPattern() {
        return passwordPattern;
    }
    public void setPasswordPattern(String passwordPattern) {
        this.passwordPattern = passwordPattern;
    }
    public String getSsid() {
        return ssid;
    }
    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
    public boolean getVpnAllowed() {
        return vpnAllowed;
    }
    public void setVpnAllowed(boolean vpnAllowed) {
        this.vpnAllowed = vpnAllowed;
    }
    public int getMinPasswordLength() {
        return minPasswordLength;
    }
    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }
    public int getMaxFailedAttempts() {
        return maxFailedAttempts;
    }
    public void setMaxFailedAttempts(int maxFailedAttempts) {
        this.maxFailedAttempts = maxFailedAttempts;
    }
    public int getLockTimeout() {
        return lockTimeout;
    }
    public void setLockTimeout(int lockTimeout) {
        this.lockTimeout = lockTimeout;
    }
    public int getIdleTimeout() {
        return idleTimeout;
    }
    public void setIdleTimeout(int idleTimeout) {
        this.idleTimeout = idleTimeout;
    }
    public int getMaxPasswordAge() {
        return maxPasswordAge;
    }
    public void setMaxPasswordAge(int maxPasswordAge) {
        this.maxPasswordAge = maxPasswordAge;
    }
    public int getHistoryCount() {
        return historyCount;
    }
    public void setHistoryCount(int historyCount) {
        this.historyCount = historyCount;
    }
    public int getComplexityLevel() {
        return complexityLevel;
    }
    public void setComplexityLevel(int complexityLevel) {
        this.complexityLevel = complexityLevel;
    }
    public int getRetryInterval() {
        return retryInterval;
    }
    public void setRetryInterval(int retryInterval) {
        this.retryInterval = retryInterval;
    }
    public String getProxyHost() {
        return proxyHost;
    }
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }
    public String getProxyUser() {
        return proxyUser;
    }
    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }
    public String getCertificatePath() {
        return certificatePath;
    }
    public void setCertificatePath(String certificatePath) {
        this.certificatePath = certificatePath;
    }
    public boolean getAdminRemoved() {
        return adminRemoved;
    }
    public void setAdminRemoved(boolean adminRemoved) {
        this.adminRemoved = adminRemoved;
    }
    /**
     * May be null if no owner was ever set.
     */
    public String getDeviceOwner() {
    	return deviceOwner;
    }
   	public void setDeviceOwner(String deviceOwner) {
        this.deviceOwner = deviceOwner;
    }

}
