package com.pelsavio.tmmssuite.scanner.security;

/**
 * Names and values of the device and network check results the security scan stores in the
 * {@link #PREFS_NAME} preferences (keys "usb_debug", "develop_mode", "rooted", "mitm",
 * "malicious_cert", "rogue_access"). A stored value above 0 is a finding.
 */
public final class SecurityInfo {
    /** The preferences the security checks and the risk screens share. */
    public static final String PREFS_NAME = "SECURITY_CHECK_RESULT";
    public static final String RESULT_EXTRA_KEY = PREFS_NAME;

    public static final int TYPE_NONE = 0;
    public static final int TYPE_UNKNOWN = 0;

    public static final int STATUS_SAFE = 0;
    public static final int STATUS_UNSAFE = 1;
    public static final int STATUS_RISK = 1;
    /** A check switched off by policy: shown as not checked. */
    public static final int STATUS_DISABLED = -1;
    public static final int STATUS_NOT_ROOTED = 0;
    public static final int STATUS_ROOTED = 1;

    public static final int RISK_CHECK_NOT_EXAM = -1;
    public static final int RISK_CHECK_PASS = 0;
    public static final int RISK_CHECK_FAIL = 1;
    public static final int ROOT_CHECK_PASS = 0;
    public static final int ROOT_CHECK_FAIL = 1;

    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HIGH = 2;

    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;

    public static final String STATE_SECURITY = "state_security";
    public static final String STATE_IRREGULAR_CERT_BLOCK = "mitm_block_network";
    public static final String STATE_ROGUE_AP_BLOCK = "rogue_access_block_network";
    /** Keys under which the network blocking result of each check is stored. */
    public static final String MITM_BLOCK_KEY = STATE_IRREGULAR_CERT_BLOCK;
    public static final String ROGUE_ACCESS_BLOCK_KEY = STATE_ROGUE_AP_BLOCK;

    /** The malicious certificate found by the MITM check. */
    public static final String KEY_ISSUER = "Issuer";
    public static final String KEY_NAME = "Name";
    public static final String KEY_HASH = "Hash";
    public static final String KEY_EXPIRE_DATE = "ExpireDate";

    private SecurityInfo() {
    }
}
