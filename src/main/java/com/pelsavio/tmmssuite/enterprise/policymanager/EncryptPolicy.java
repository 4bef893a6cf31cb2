/*
 * Holds password settings as a mutable bean: an enable flag, a sync flag string and a set of int
 * limits. Each value is stored by a setter exactly as given and returned unchanged by its getter.
 * No setter checks its argument, so zero, negative or mutually inconsistent limits are kept as
 * passed in.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager;

public class EncryptPolicy {
    /**
     * Starts disabled and becomes true only through setPasswordEnabled.
     */
    private boolean passwordEnabled = false;
    /**
     * Starts as the text "0" rather than null, so it is non-null until setSyncFlag replaces it,
     * possibly with null.
     */
    private String syncFlag = "0";
    /**
     * Defaults: quality and the length, letter, numeric and symbol minimums start at 1.
     * Lower-case, upper-case, non-letter, expiry, history and inactivity start at 0, and
     * failedForWipe starts at 10.
     */
    private int passwordQuality = 1;
    private int minLength = 1;
    private int minLetters = 1;
    private int minLowerCase = 0;
    private int minNonLetter = 0;
    private int minNumeric = 1;
    private int minSymbols = 1;
    private int minUpperCase = 0;
    private int expirationDays = 0;
    private int historyLength = 0;
    private int inactivityMinutes = 0;
    private int failedForWipe = 10;

    public boolean getPasswordEnabled() {
        return passwordEnabled;
    }

    public void setPasswordEnabled(boolean passwordEnabled) {
        this.passwordEnabled = passwordEnabled;
    }

    public int getPasswordQuality() {
        return passwordQuality;
    }

    public void setPasswordQuality(int passwordQuality) {
        this.passwordQuality = passwordQuality;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMinLetters() {
        return minLetters;
    }

    public void setMinLetters(int minLetters) {
        this.minLetters = minLetters;
    }

    public int getMinLowerCase() {
        return minLowerCase;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public int getMinNonLetter() {
        return minNonLetter;
    }

    public void setMinNonLetter(int minNonLetter) {
        this.minNonLetter = minNonLetter;
    }

    public int getMinNumeric() {
        return minNumeric;
    }

    public void setMinNumeric(int minNumeric) {
        this.minNumeric = minNumeric;
    }

    public int getMinSymbols() {
        return minSymbols;
    }

    public void setMinSymbols(int minSymbols) {
        this.minSymbols = minSymbols;
    }

    public int getMinUpperCase() {
        return minUpperCase;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }

    public int getExpirationDays() {
        return expirationDays;
    }

    public void setExpirationDays(int expirationDays) {
        this.expirationDays = expirationDays;
    }

    public int getHistoryLength() {
        return historyLength;
    }

    public void setHistoryLength(int historyLength) {
        this.historyLength = historyLength;
    }

    public int getInactivityMinutes() {
        return inactivityMinutes;
    }

    public void setInactivityMinutes(int inactivityMinutes) {
        this.inactivityMinutes = inactivityMinutes;
    }

    public int getFailedForWipe() {
        return failedForWipe;
    }

    /**
     * Accepts any int, so zero or a negative count is stored without complaint.
     */
    public void setFailedForWipe(int failedForWipe) {
        this.failedForWipe = failedForWipe;
    }

    public void setSyncFlag(String syncFlag) {
        this.syncFlag = syncFlag;
    }
}
