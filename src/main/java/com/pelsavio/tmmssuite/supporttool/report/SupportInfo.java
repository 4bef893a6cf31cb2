package com.pelsavio.tmmssuite.supporttool.report;

/**
 * Mutable bean of device and app facts for a support report; every field starts at 0, false or
 * null until set.
 */
public class SupportInfo {

    private int versionCode;
    private int sdkVersion;
    private int batteryLevel;
    private int screenState;
    private int retryCount;
    private int errorCode;
    private String model;
    private String brand;
    private String locale;
    private String timeZone;
    private String carrier;
    private String region;
    private String imei;
    private String serialNumber;
    /**
     * locale, timeZone, carrier, region, errorCode, resultCode and encrypted have setters but no
     * getters here.
     */
    private String osName;
    private boolean rooted;
    private boolean selected;
    private boolean debuggable;
    private boolean encrypted;
    private int resultCode;
    private TextItem detail;

    public TextItem getDetail() {
        return detail;
    }

    public void setDetail(TextItem detail) {
        this.detail = detail;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getSdkVersion() {
        return sdkVersion;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdkVersion = sdkVersion;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public int getScreenState() {
        return screenState;
    }

    public void setScreenState(int screenState) {
        this.screenState = screenState;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    /**
     * Returns a boxed Boolean autoboxed from the primitive field, so it is never null.
     */
    public Boolean isRooted() {
        return rooted;
    }

    public void setRooted(boolean rooted) {
        this.rooted = rooted;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
