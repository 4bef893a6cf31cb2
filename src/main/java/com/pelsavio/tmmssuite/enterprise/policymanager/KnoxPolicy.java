/*
 * Carries one set of device settings as a mutable bean: booleans for enable state and several
 * allow and enable options, ints for password limits, and strings for account, app and proxy
 * values. Each field is read and replaced only through its own getter and setter, with no
 * validation. Apart from syncFlag, every field keeps the Java default until it is set: false, 0 or
 * null.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class KnoxPolicy {
    /**
     * Has no initializer, so a new policy reads as disabled until setEnabled(true) is called.
     */
    private boolean enabled;
    /**
     * Starts as the string "0" rather than null, so a policy whose sync flag was never set still
     * reads as "0".
     */
    private String syncFlag = "0";
    /**
     * The account, app and proxy string fields start null, and their getters return null until a
     * setter runs, so callers must handle null.
     */
    private String accountApproved;
    private String accountBlocked;
    /**
     * allowCamera and the other boolean options also default to false, so a fresh policy reports
     * each of them as false.
     */
    private boolean allowCamera;
    private boolean appUseBlockedList;
    /**
     * appRequired, like appDisabled and the installation lists, is a single string. Any list
     * format inside it is up to the code that sets and reads it.
     */
    private String appRequired;

    public boolean getEnabled() {
        return enabled;
    }
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    /**
     * Returns "0" for a new policy, but null if setSyncFlag(null) was called, because the setter
     * accepts null.
     */
    public String getSyncFlag() {
        return syncFlag;
    }
    public void setSyncFlag(String syncFlag) {
        this.syncFlag = syncFlag;
    }

    /**
     * These are declared after the first accessors but are still ordinary instance fields. Java
     * initializes them together with the others before the object is used, so their position has
     * no effect.
     */
    private boolean allowDisplayShare;
    private boolean enableAutoFill;
    private boolean enableCookies;
    private boolean enableForceFraudWarning;
    private boolean enableJavascript;
    private boolean enablePopups;
    private boolean enableProxy;
    private String proxyServer;
    /**
     * The port is kept as text, so it is neither parsed nor range-checked here. An unset port is
     * null, not 0.
     */
    private String proxyPort;
    private boolean pwdVisible;
    /**
     * The pwd int fields start at 0 and accept any int, including negatives, through their
     * setters.
     */
    private int pwdMaxFailedAttempts;
    private int pwdMinMutationOnChange;
    private int pwdMinLength;
    private int pwdMaxTimeToLock;
    private int pwdHistory;
    private int pwdQualityConfig;
    private int pwdMinComplexChars;
    private int pwdMaxPasswordAge;
    private String appDisabled;
    private String appInstallationApproved;
    private String appInstallationBlocked;
    public String getAccountApproved() {
        return accountApproved;
    }
    public void setAccountApproved(String accountApproved) {
        this.accountApproved = accountApproved;
    }
    public String getAccountBlocked() {
        return accountBlocked;
    }
    public void setAccountBlocked(String accountBlocked) {
        this.accountBlocked = accountBlocked;
    }
    public boolean getAllowCamera() {
        return allowCamera;
    }
    public void setAllowCamera(boolean allowCamera) {
        this.allowCamera = allowCamera;
    }
    public boolean getAllowDisplayShare() {
        return allowDisplayShare;
    }
    public void setAllowDisplayShare(boolean allowDisplayShare) {
        this.allowDisplayShare = allowDisplayShare;
    }
    public boolean getEnableAutoFill() {
        return enableAutoFill;
    }
    public void setEnableAutoFill(boolean enableAutoFill) {
        this.enableAutoFill = enableAutoFill;
    }
    public boolean getEnableCookies() {
        return enableCookies;
    }
    public void setEnableCookies(boolean enableCookies) {
        this.enableCookies = enableCookies;
    }
    public boolean getEnableForceFraudWarning() {
        return enableForceFraudWarning;
    }
    public void setEnableForceFraudWarning(boolean enableForceFraudWarning) {
        this.enableForceFraudWarning = enableForceFraudWarning;
    }
    public boolean getEnableJavascript() {
        return enableJavascript;
    }
    public void setEnableJavascript(boolean enableJavascript) {
        this.enableJavascript = enableJavascript;
    }
    public boolean getEnablePopups() {
        return enablePopups;
    }
    public void setEnablePopups(boolean enablePopups) {
        this.enablePopups = enablePopups;
    }
    public boolean getEnableProxy() {
        return enableProxy;
    }
    public void setEnableProxy(boolean enableProxy) {
        this.enableProxy = enableProxy;
    }
    /**
     * The proxy server and port have independent setters, so enableProxy can be true while either
     * of them is still null.
     */
    public String getProxyServer() {
        return proxyServer;
    }
    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }
    public String getProxyPort() {
        return proxyPort;
    }
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }
    public boolean getPwdVisible() {
        return pwdVisible;
    }
    public void setPwdVisible(boolean pwdVisible) {
        this.pwdVisible = pwdVisible;
    }
    public int getPwdMaxFailedAttempts() {
        return pwdMaxFailedAttempts;
    }
    public void setPwdMaxFailedAttempts(int pwdMaxFailedAttempts) {
        this.pwdMaxFailedAttempts = pwdMaxFailedAttempts;
    }
    public int getPwdMinMutationOnChange() {
        return pwdMinMutationOnChange;
    }
    public void setPwdMinMutationOnChange(int pwdMinMutationOnChange) {
        this.pwdMinMutationOnChange = pwdMinMutationOnChange;
    }
    public int getPwdMinLength() {
        return pwdMinLength;
    }
    public void setPwdMinLength(int pwdMinLength) {
        this.pwdMinLength = pwdMinLength;
    }
    public int getPwdMaxTimeToLock() {
        return pwdMaxTimeToLock;
    }
    public void setPwdMaxTimeToLock(int pwdMaxTimeToLock) {
        this.pwdMaxTimeToLock = pwdMaxTimeToLock;
    }
    public int getPwdHistory() {
        return pwdHistory;
    }
    public void setPwdHistory(int pwdHistory) {
        this.pwdHistory = pwdHistory;
    }
    public int getPwdQualityConfig() {
        return pwdQualityConfig;
    }
    public void setPwdQualityConfig(int pwdQualityConfig) {
        this.pwdQualityConfig = pwdQualityConfig;
    }
    public int getPwdMinComplexChars() {
        return pwdMinComplexChars;
    }
    public void setPwdMinComplexChars(int pwdMinComplexChars) {
        this.pwdMinComplexChars = pwdMinComplexChars;
    }
    public int getPwdMaxPasswordAge() {
        return pwdMaxPasswordAge;
    }
    public void setPwdMaxPasswordAge(int pwdMaxPasswordAge) {
        this.pwdMaxPasswordAge = pwdMaxPasswordAge;
    }
    public String getAppDisabled() {
        return appDisabled;
    }
    public void setAppDisabled(String appDisabled) {
        this.appDisabled = appDisabled;
    }
    public String getAppInstallationApproved() {
        return appInstallationApproved;
    }
    public void setAppInstallationApproved(String appInstallationApproved) {
        this.appInstallationApproved = appInstallationApproved;
    }
    public String getAppInstallationBlocked() {
        return appInstallationBlocked;
    }
    public void setAppInstallationBlocked(String appInstallationBlocked) {
        this.appInstallationBlocked = appInstallationBlocked;
    }
    public boolean getAppUseBlockedList() {
        return appUseBlockedList;
    }
    public void setAppUseBlockedList(boolean appUseBlockedList) {
        this.appUseBlockedList = appUseBlockedList;
    }
    public String getAppRequired() {
    	return appRequired;
    }
   	public void setAppRequired(String appRequired) {
        this.appRequired = appRequired;
    }

}
