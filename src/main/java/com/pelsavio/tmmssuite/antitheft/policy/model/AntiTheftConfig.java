package com.pelsavio.tmmssuite.antitheft.policy.model;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.enterprise.policymanager.EncryptPolicy;

/**
 * The screen password policy that the server sets, read from the policy's password settings
 * (PolicySharedPreference.getPasswordPolicy). The level indexes the password qualities
 * unspecified, something, numeric, alphabetic, alphanumeric and complex.
 */
public class AntiTheftConfig {
    public static final int LEVEL_NONE = 0;
    /** Alphanumeric: the character-count minimums apply only to levels above it. */
    public static final int LEVEL_BASIC = 4;
    /** Complex, which some devices cannot enforce; they fall back to the basic level. */
    public static final int LEVEL_HTC_FALLBACK = 5;

    private static final String[] LEVEL_NAMES = {"none", "something", "numeric", "alphabetic",
            "alphanumeric", "complex"};

    private final EncryptPolicy policy;

    /** A policy that requires nothing. */
    public AntiTheftConfig() {
        this(disabledPolicy());
    }

    public AntiTheftConfig(EncryptPolicy policy) {
        this.policy = policy;
    }

    private static EncryptPolicy disabledPolicy() {
        EncryptPolicy none = new EncryptPolicy();
        none.setPasswordEnabled(false);
        none.setPasswordQuality(LEVEL_NONE);
        return none;
    }

    /**
     * The password complexity a device from Android Q on must require for this policy; NONE when
     * the policy is off.
     */
    public static int getRequiredComplexity(AntiTheftConfig config) {
        if (config == null || !config.isEnabled()) {
            return DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
        }
        switch (config.level()) {
            case 0:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_NONE;
            case 1:
            case 2:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_LOW;
            case 3:
            case 4:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM;
            default:
                return DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH;
        }
    }

    public boolean isEnabled() {
        return policy.getPasswordEnabled();
    }

    /** The quality level, kept within 0 (none) to 5 (complex). */
    public int level() {
        return Math.max(LEVEL_NONE, Math.min(LEVEL_HTC_FALLBACK, policy.getPasswordQuality()));
    }

    public String name() {
        return LEVEL_NAMES[level()] + " password";
    }

    /** How the policy shows in the OS settings. */
    public String osDescription() {
        return "quality " + LEVEL_NAMES[level()] + ", minimum length " + minLength()
                + ", expires after " + expirationDays() + " days";
    }

    public int minLength() {
        return policy.getMinLength();
    }

    public int minLetters() {
        return policy.getMinLetters();
    }

    public int minLowerCase() {
        return policy.getMinLowerCase();
    }

    public int minNonLetter() {
        return policy.getMinNonLetter();
    }

    public int minNumeric() {
        return policy.getMinNumeric();
    }

    public int minSymbols() {
        return policy.getMinSymbols();
    }

    public int minUpperCase() {
        return policy.getMinUpperCase();
    }

    public int expirationDays() {
        return policy.getExpirationDays();
    }

    public int historyLength() {
        return policy.getHistoryLength();
    }

    public int lockTimeoutMinutes() {
        return policy.getInactivityMinutes();
    }

    public int maxFailedAttempts() {
        return policy.getFailedForWipe();
    }

    public boolean isPasswordExpirationEnabled() {
        return isEnabled() && expirationDays() > 0;
    }

    /**
     * Sets the sync sequence of the password policy; "0" makes the next sync fetch and apply the
     * policy again.
     */
    public void set(String syncSequence) {
        Context context = AppContextHolder.getContext();
        if (context != null) {
            context.getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE).edit()
                    .putString("PASSWORD_SYNC_FLAG", syncSequence).apply();
        }
    }
}
