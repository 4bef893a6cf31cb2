package com.pelsavio.tmmssuite.wifisecurity.model;

/**
 * Outcome of a full Wi-Fi check, posted on the EventBus when the chain ends. The certificate
 * accessors ssid(), bssid(), certHash() and timestamp() give the issuer, subject, id
 * (issuer_serial) and expiry of the untrusted certificate that the pin check met.
 */
public class WifiCheckResult {
    private final boolean threatFound;
    private final String threatCheck;
    private final boolean noInternetAccess;
    private final boolean encrypted;
    private final boolean wifiSafe;
    private final String certResult;
    private final boolean sslStripFound;
    private final boolean certFound;
    private final boolean karmaFound;
    private final String issuerName;
    private final String subjectName;
    private final long certExpiry;
    private final String certId;

    public WifiCheckResult(boolean threatFound, String threatCheck, boolean noInternetAccess,
            boolean encrypted, boolean wifiSafe, String certResult, boolean sslStripFound,
            boolean certFound, boolean karmaFound, String issuerName, String subjectName,
            long certExpiry, String certId) {
        this.threatFound = threatFound;
        this.threatCheck = threatCheck;
        this.noInternetAccess = noInternetAccess;
        this.encrypted = encrypted;
        this.wifiSafe = wifiSafe;
        this.certResult = certResult;
        this.sslStripFound = sslStripFound;
        this.certFound = certFound;
        this.karmaFound = karmaFound;
        this.issuerName = issuerName;
        this.subjectName = subjectName;
        this.certExpiry = certExpiry;
        this.certId = certId;
    }

    /** A malicious certificate was met. */
    public boolean isMitm() {
        return certFound;
    }

    /** A man-in-the-middle sign was found: a stripped page or a malicious certificate. */
    public boolean isRisk() {
        return sslStripFound || certFound;
    }

    public boolean isRogueAccessDetected() {
        return karmaFound;
    }

    /** A rogue access point on an open network is the high level. */
    public boolean isHighLevel() {
        return karmaFound && !encrypted;
    }

    public String ssid() {
        return issuerName;
    }

    public String bssid() {
        return subjectName;
    }

    public String certHash() {
        return certId;
    }

    public Long timestamp() {
        return certExpiry;
    }

    @Override
    public String toString() {
        return "WifiCheckResult[threat=" + threatFound + ", check=" + threatCheck + ", noInternet="
                + noInternetAccess + ", encrypted=" + encrypted + ", safe=" + wifiSafe + ", cert="
                + certResult + ", sslStrip=" + sslStripFound + ", certFound=" + certFound
                + ", karma=" + karmaFound + "]";
    }
}
