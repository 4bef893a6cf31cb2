package com.pelsavio.tmmssuite.scanner.info;

/** A finding of the real-time scan, as its notification shows it. */
public class ScanInfo {
    public String packageName;
    public String appName;
    public String filePath;
    public String virusName;
    /** Privacy risk level: 0 none, 1 low, 2 medium, 3 high. */
    public int privacyLevel;
    public boolean isExternal;
}
