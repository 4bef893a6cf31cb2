package com.pelsavio.tmmssuite.enterprise.policymanager;

/**
 * Password settings. The defaults are not required, strength 0 and no hint.
 */
public class PasswordPolicy {
    private boolean required = false;
    private int strength = 0;
    /**
     * Null until set, so an unset hint is not the same as an empty string.
     */
    private String hint = null;

    public boolean getRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }
}
