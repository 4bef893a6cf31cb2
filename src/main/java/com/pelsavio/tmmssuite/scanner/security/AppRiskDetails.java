package com.pelsavio.tmmssuite.scanner.security;

/**
 * The risks of one scanned app as the scan result database stores them. Levels: 0 unknown,
 * 100 none, 300 high; 400 is malware. {@link #repackedFlag} -1 marks a repacked app.
 */
public class AppRiskDetails {
    public String category;
    public int riskLevel;
    public String threatName;
    public int threatType;
    public String description;
    public int severity;
    public int privacyRisk;

    public int maliciousRiskLevel;
    public int privacyRiskLevel;
    public int vulnerabilityRiskLevel = 100;
    public int repackedFlag = 1;
    public String privacyBitmap;
    public String vulnerabilityBitmap;
}
