/*
 * Carries the four query values of an unregister request. The Context constructors read the token
 * and device GUID through RegisterSharedPreferencesHandler and turn the int mode into text.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;

/**
 * UnRegisterRequest to store parms
 * 
 */
public class UnRegisterRequest {
    /**
     * Has no setter, so every request sends VR=1.
     */
    private String vendorVersion = "1"; // VR

    /**
     * With the empty-string defaults, even the no-argument constructor passes buildUnRegisterUri's
     * null checks.
     */
    private String accountToken = ""; // AT
    private String deviceId = ""; //ID
    private String registrationMode = ""; // TYPE
    
    public UnRegisterRequest() {
    }
    public UnRegisterRequest(Context context) {
        loadFromPreferences(context, 0);
    }
    public UnRegisterRequest(Context context, int registrationMode) {
        loadFromPreferences(context, registrationMode);
    }
    
    public String getAccountToken() {
        return accountToken;
    }

    public String getVendorVersion() {
        return vendorVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }
    
    public String getRegistrationMode() {
        return registrationMode;
    }

    public void setAccountToken(String accountToken) {
        this.accountToken = accountToken;
    }

    public void setDeviceId(String did) {
        this.deviceId = did;
    }
    
    public void setRegistrationMode(String register_mode) {
        this.registrationMode = register_mode;
    }
    
    private void loadFromPreferences(Context context, int registerMode) {
        setAccountToken(RegisterSharedPreferencesHandler.getTokenString(context));
        setDeviceId(RegisterSharedPreferencesHandler.getDeviceGuid(context));
        // Written as decimal text; for example, mode 0 becomes "0". The one-argument constructor
        // always uses 0.
        setRegistrationMode(Integer.toString(registerMode, 10));
    }
}
