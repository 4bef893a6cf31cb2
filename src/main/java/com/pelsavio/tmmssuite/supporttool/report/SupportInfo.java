/*
 * Plain holder of support-tool settings, including size limits, timeouts, a temp file amount,
 * startup and data-source choices, logging options, flags and one TextItem detail. No method
 * validates or derives anything: every setter stores its argument as given, so zero or negative
 * limits and timeouts and null strings are kept unchanged. Paired values are independent; for
 * example, setting logFilter does not change logFilterEnabled, and the collect limits are never
 * compared with the dump limits.
 */
package com.pelsavio.tmmssuite.supporttool.report;

/**
 * Mutable bean of the support tool's collect and dump settings; every field starts at 0, false
 * or null until set.
 */
public class SupportInfo {

    private int collectSizeLimit;
    private int dumpSizeLimit;
    private int collectTimeout;
    private int dumpTimeout;
    private int tempFileAmount;
    private int errorCode;
    private String defaultStartup;
    private String dumpDataSource;
    private String collectPath;
    private String dumpPath;
    private String logFileName;
    private String identityAccount;
    private String logLevel;
    private String logFilter;
    /**
     * collectPath, dumpPath, logFileName, identityAccount, errorCode, uploadRetryTime and
     * debugEnabled have setters but no getters here.
     */
    private String osName;
    private boolean automation;
    private boolean selected;
    private boolean logFilterEnabled;
    private boolean debugEnabled;
    private int uploadRetryTime;
    /**
     * getDetail returns the same TextItem object passed to setDetail, so a change made through
     * either reference shows up through the other.
     */
    private TextItem detail;

    public TextItem getDetail() {
        return detail;
    }

    public void setDetail(TextItem detail) {
        this.detail = detail;
    }

    public int getCollectSizeLimit() {
        return collectSizeLimit;
    }

    public void setCollectSizeLimit(int collectSizeLimit) {
        this.collectSizeLimit = collectSizeLimit;
    }

    public int getDumpSizeLimit() {
        return dumpSizeLimit;
    }

    public void setDumpSizeLimit(int dumpSizeLimit) {
        this.dumpSizeLimit = dumpSizeLimit;
    }

    public int getCollectTimeout() {
        return collectTimeout;
    }

    public void setCollectTimeout(int collectTimeout) {
        this.collectTimeout = collectTimeout;
    }

    public int getDumpTimeout() {
        return dumpTimeout;
    }

    public void setDumpTimeout(int dumpTimeout) {
        this.dumpTimeout = dumpTimeout;
    }

    public int getTempFileAmount() {
        return tempFileAmount;
    }

    public void setTempFileAmount(int tempFileAmount) {
        this.tempFileAmount = tempFileAmount;
    }

    public String getDefaultStartup() {
        return defaultStartup;
    }

    public void setDefaultStartup(String defaultStartup) {
        this.defaultStartup = defaultStartup;
    }

    public String getDumpDataSource() {
        return dumpDataSource;
    }

    public void setDumpDataSource(String dumpDataSource) {
        this.dumpDataSource = dumpDataSource;
    }

    public String getLogFilter() {
        return logFilter;
    }

    public void setLogFilter(String logFilter) {
        this.logFilter = logFilter;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Returns a boxed Boolean built from a primitive field, so the result is never null.
     */
    public Boolean isAutomation() {
        return automation;
    }

    public void setAutomation(boolean automation) {
        this.automation = automation;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public void setCollectPath(String collectPath) {
        this.collectPath = collectPath;
    }

    public void setDumpPath(String dumpPath) {
        this.dumpPath = dumpPath;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setLogFileName(String logFileName) {
        this.logFileName = logFileName;
    }

    public void setIdentityAccount(String identityAccount) {
        this.identityAccount = identityAccount;
    }

    public void setUploadRetryTime(int uploadRetryTime) {
        this.uploadRetryTime = uploadRetryTime;
    }

    public boolean isLogFilterEnabled() {
        return logFilterEnabled;
    }

    public void setLogFilterEnabled(boolean logFilterEnabled) {
        this.logFilterEnabled = logFilterEnabled;
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
