/*
 * Serializable holder for enrolment settings that is passed between screens as an Intent extra.
 * The constructor saves serverUrl twice: once as the current URL and once as a default.
 * setUrlPrefix rebuilds the current URL from that default, so calling it again replaces the old
 * prefix instead of stacking a new one.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import java.io.Serializable;

public class RegisterForm implements Serializable {

    private String deviceName;
    private String serverHost;
    private String serverPort;
    private String serverUrl;
    private String userName;
    private String password;
    private String licenseKey;
    private String enrollKey;
    private String region;

    public String getServerUrl() {
        return serverUrl;
    }
	/**
	 * Set only in the constructor; no shown setter changes it.
	 */
	private String serverUrlDefault;
    
    public void setUrlPrefix(String urlPrefix) {
    	serverUrl = urlPrefix + serverUrlDefault;
    }

	public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getRegion() {
        return region;
    }

    /**
     * The server token that an enrolment SMS carries; RegisterReceiver passes it as the last
     * constructor argument, and RegisteringActivity sends it as the register request's AT.
     */
    public String getAccessToken() {
        return region;
    }
    
    public String getEnrollKey() {
        return enrollKey;
    }

    public void setEnrollKey(String enrollKey) {
        this.enrollKey = enrollKey;
    }

    /**
     * licenseKey is stored but has no getter here. enrollKey is not a constructor argument and
     * stays null until setEnrollKey is called.
     */
    public RegisterForm(String deviceName, String serverHost, String serverPort, String serverUrl,
                        String userName, String password, String licenseKey, String region) {
        this.deviceName = deviceName;
        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.userName = userName;
        this.password = password;
        this.serverUrl = serverUrl;
        this.serverUrlDefault = serverUrl;
        this.licenseKey = licenseKey;
        this.region = region;
    }
}
