/*
 * Holds the device and product attributes that constructRegisterUri sends as query parameters.
 * Each field starts as an empty string. The Context constructor fills them through
 * RegisterParamCollecter, which reads shared preferences, DeviceInfoCollecter, the telephony
 * service and build properties, and some of those reads also write preferences. Apart from
 * construction, only the setters change the fields.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoCollecter;

import java.lang.reflect.Method;

public class RegisterParam {

    private String accessToken;
    private String productName;
    private String osType;
    private String osVersion;
    private String softwareVersion;
    private String firmwareVersion;
    private String engineVersion;
    private String patternVersion;
    private String marsPatternVersion;
    private String environment;
    private String sim;
    private String phoneNumber;
    private String protocolVersion;
    private String guid;
    private String macAddress;
    private String serialNumber;

    /**
     * Every field starts empty, not null, so constructRegisterUri's null checks pass unless a
     * setter stores null. environment and firmwareVersion have no setter, so they stay empty for
     * the object's whole life.
     */
    public RegisterParam() {
        accessToken = "";
        productName = "";
        osType = "";
        osVersion = "";
        softwareVersion = "";
        firmwareVersion = "";
        engineVersion = "";
        patternVersion = "";
        marsPatternVersion = "";
        environment = "";
        sim = "";
        phoneNumber = "";
        protocolVersion = "";
        guid = "";
        macAddress = "";
        serialNumber = "";
    }

    /**
     * collect fills every field except the access token and product name, which stay empty unless
     * their setters are called, and environment and firmware version, which always stay empty.
     */
    public RegisterParam(Context context) {
        this();
        RegisterParamCollecter.collect(context, this);
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public String getProductName() {
        return this.productName;
    }

    public String getOsType() {
        return this.osType;
    }

    public String getOsVersion() {
        return this.osVersion;
    }

    public String getSoftwareVersion() {
        return this.softwareVersion;
    }

    public String getFirmwareVersion() {
        return this.firmwareVersion;
    }

    public String getEngineVersion() {
        return this.engineVersion;
    }

    public String getPatternVersion() {
        return this.patternVersion;
    }

    public String getMarsPatternVersion() {
        return this.marsPatternVersion;
    }

    public String getEnvironment() {
        return this.environment;
    }

    public String getSim() {
        return this.sim;
    }

    public String getPhoneNumber() {
        return this.phoneNumber;
    }

    public String getProtocolVersion() {
        return this.protocolVersion;
    }

    public String getGuid() {
        return this.guid;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public void setOsType(String osType) {
        this.osType = osType;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public void setEngineVersion(String engineVersion) {
        this.engineVersion = engineVersion;
    }

    public void setPatternVersion(String patternVersion) {
        this.patternVersion = patternVersion;
    }

    public void setMarsPatternVersion(String marsPatternVersion) {
        this.marsPatternVersion = marsPatternVersion;
    }

    public void setSim(String sim) {
        this.sim = sim;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setProtocolVersion(String protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String srn) {
        serialNumber = srn;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Gets each value from its own source and logs it. The OS type, SIM and protocol version
     * helpers first write their value into preferences and then read it back, so those entries are
     * refreshed on every collect.
     */
    static class RegisterParamCollecter {

        private static final String LOG_TAG = "tmmssuite.RegisterParamCollecter";

        private static String queryGuid(Context context) {
            String guid = RegisterSharedPreferencesHandler.getDeviceGuid(context);
            Log.d(LOG_TAG, "GUID : " + guid);
            return guid;
        }

        /**
         * Besides returning the version name, this stores it as the current product version in
         * preferences.
         */
        private static String querySoftwareVersion(Context context) {
            String softwareVersion = DeviceInfoCollecter.getVersionName(context);
            RegisterSharedPreferencesHandler.setCurrentProductVersion(context, softwareVersion);
            Log.d(LOG_TAG, "softwareVersion : " + softwareVersion);
            return softwareVersion;
        }

        private static String queryEngineVersion(Context context) {
            String engineVersion = DeviceInfoCollecter.getEngineVersion(context);
            Log.d(LOG_TAG, "engineVersion : " + engineVersion);
            return engineVersion;
        }

        private static String queryPatternVersion(Context context) {
            String patternVersion = DeviceInfoCollecter.getNativePatternVersion(context);
            Log.d(LOG_TAG, "patternVersion : " + patternVersion);
            return patternVersion;
        }

        private static String queryMarsPatternVersion() {
            String marspatternVersion = DeviceInfoCollecter.getMarsPatternVersion();
            Log.d(LOG_TAG, "marspatternVersion : " + marspatternVersion);
            return marspatternVersion;
        }

        private static String queryOsVersion(Context context) {
            String osVersion = DeviceInfoCollecter.getOsVersion(context);
            Log.d(LOG_TAG, "OSVersion : " + osVersion);
            return osVersion;
        }

        private static String queryOsType(Context context) {
            RegisterSharedPreferencesHandler.setOsType(context);
            String osType = RegisterSharedPreferencesHandler.getOsType(context);
            Log.d(LOG_TAG, "OSType : " + osType);
            return osType;
        }

        private static String querySim(Context context) {
            RegisterSharedPreferencesHandler.setSim(context);
            String sim = RegisterSharedPreferencesHandler.getSim(context);
            Log.d(LOG_TAG, "SIM : " + sim);
            return sim;
        }

        private static String queryProtocolVersion(Context context) {
            RegisterSharedPreferencesHandler.setProtocolVersion(context);
            String protocolVersion = RegisterSharedPreferencesHandler.getProtocolVersion(context);
            Log.d(LOG_TAG, "protocolVersion : " + protocolVersion);
            return protocolVersion;
        }

        /**
         * A null line number from the telephony service becomes an empty string.
         */
        private static String queryPhoneNumber(Context context) {
            String pn = ((TelephonyManager) context.
                    getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
            if (pn == null)
                pn = "";
            Log.d(LOG_TAG, "PhoneNumber : " + pn);
            return pn;
        }

        private static String queryMacAddress(Context context) {
            // Read the MAC address stored in the license preferences.
            SharedPreferences licenseShared = context.getSharedPreferences("LICENSE_SHARED",
                    Context.MODE_PRIVATE);
            // Falls back to an empty string when the license preferences hold no MAC address.
            String mac = licenseShared.getString("KEY_MAC_ADDRESS", "");
            Log.d(LOG_TAG, "MacAddress : " + mac);
            return mac;
        }

        @SuppressWarnings("rawtypes")
        public static void collect(Context context, RegisterParam param) {

            // A null param is ignored and nothing is queried.
            if (param == null)
                return;

            param.setGuid(queryGuid(context));
            param.setPatternVersion(queryPatternVersion(context));
            param.setMarsPatternVersion(queryMarsPatternVersion());
            param.setOsVersion(queryOsVersion(context));
            param.setSoftwareVersion(querySoftwareVersion(context));
            param.setEngineVersion(queryEngineVersion(context));
            param.setOsType(queryOsType(context));
            param.setSim(querySim(context));
            param.setProtocolVersion(queryProtocolVersion(context));
            param.setPhoneNumber(queryPhoneNumber(context));

            // SRN for samsung device
            String srn = null;
            // The manufacturer check ignores case because the name is lower-cased first.
            String Manufacturer = Build.MANUFACTURER.toLowerCase();
            if (Manufacturer.contains("samsung")) {
                try {
                    // SystemProperties is reached through reflection. Because get is static, the
                    // receiver passed to invoke is ignored, and the second argument is the default
                    // returned for an unset property.
                    Class c = Class.forName("android.os.SystemProperties");
                    Method get = c.getMethod("get", String.class, String.class);
                    srn = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
                    // Lookup order: ril.serialnumber first, then ro.serialno when that value is
                    // unknown or all zeros (0000 is empty after removing zeros), then
                    // sys.serialnumber only when the value so far is unknown.
                    if (srn.equals("unknown") || srn.replace("0", "").length() == 0) {
                        srn = (String) (get.invoke(c, "ro.serialno", "unknown"));
                    }
                    if (srn.equals("unknown")) {
                        srn = (String) (get.invoke(c, "sys.serialnumber", "unknown"));
                    }
                } catch (Exception ex) {
                    // If reflection fails, srn keeps whatever the last successful lookup returned,
                    // or null if none succeeded.
                    ex.printStackTrace();
                }
            } else {
                // Other manufacturers use the platform build serial.
                srn = Build.SERIAL;
            }
            // The serial can be null here, and constructRegisterUri does not check it.
            param.setSerialNumber(srn);
            param.setMacAddress(queryMacAddress(context));
        }
    }
}
