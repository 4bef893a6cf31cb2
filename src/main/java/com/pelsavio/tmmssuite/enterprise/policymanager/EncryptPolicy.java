package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * Encryption policy values, each with a non-zero or zero default that holds until the parsed file
 * sets it.
 */
public class EncryptPolicy {
    /**
     * Starts unverified and becomes true only through setVerified.
     */
    private boolean verified = false;
    /**
     * Defaults to the string "0". It can be set here but has no getter in this class.
     */
    private String keyVersion = "0";
    /**
     * The integer settings are codes stored exactly as given. Their meaning is decided wherever
     * they are read.
     */
    private int algorithm = 1;
    private int keyLength = 1;
    private int blockMode = 1;
    private int padding = 0;
    private int iterations = 0;
    private int saltLength = 1;
    private int hashType = 1;
    private int minLength = 0;
    private int maxLength = 0;
    private int retryCount = 0;
    private int lockoutMinutes = 0;
    /**
     * This is the only default above one, so a fresh instance allows 10 attempts.
     */
    private int maxAttempts = 10;

    public boolean getVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public int getAlgorithm() {
        return algorithm;
    }

    public void setAlgorithm(int algorithm) {
        this.algorithm = algorithm;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public void setKeyLength(int keyLength) {
        this.keyLength = keyLength;
    }

    public int getBlockMode() {
        return blockMode;
    }

    public void setBlockMode(int blockMode) {
        this.blockMode = blockMode;
    }

    public int getPadding() {
        return padding;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }

    public int getIterations() {
        return iterations;
    }

    public void setIterations(int iterations) {
        this.iterations = iterations;
    }

    public int getSaltLength() {
        return saltLength;
    }

    public void setSaltLength(int saltLength) {
        this.saltLength = saltLength;
    }

    public int getHashType() {
        return hashType;
    }

    public void setHashType(int hashType) {
        this.hashType = hashType;
    }

    public int getMinLength() {
        return minLength;
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getLockoutMinutes() {
        return lockoutMinutes;
    }

    public void setLockoutMinutes(int lockoutMinutes) {
        this.lockoutMinutes = lockoutMinutes;
    }

    public int getMaxAttempts() {
        return maxAttempts;
    }

    public void setMaxAttempts(int maxAttempts) {
        this.maxAttempts = maxAttempts;
    }

    public void setKeyVersion(String keyVersion) {
        this.keyVersion = keyVersion;
    }
}
