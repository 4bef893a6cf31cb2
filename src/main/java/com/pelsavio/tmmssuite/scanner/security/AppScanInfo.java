package com.pelsavio.tmmssuite.scanner.security;

import android.content.pm.PackageInfo;

import com.pelsavio.tmmssuite.scan.core.PrivacyResult;
import com.pelsavio.tmmssuite.scan.core.RepackResult;
import com.pelsavio.tmmssuite.scan.core.RiskResult;

/** One scanned app or file as the enterprise reports and the scan result database take it. */
public class AppScanInfo {
    public String appName;
    public String filePath;
    public boolean isExternal;
    public String packageName;
    public String versionName;
    public int versionCode;
    public long fileSize;
    public long installTime;
    public long updateTime;
    public String source;
    public PackageInfo packageInfo;

    public RiskResult riskResult;
    public PrivacyResult privacyResult;
    public RepackResult repackResult;
    public AppRiskDetails riskDetails;

    /** The ids of the requested permissions, as "[3, 17]". */
    public String permissionInfo;
    public String formattedPublicKey;
    public String dexDigest;

    public boolean isMalware;
    public boolean isRisky;
    public boolean isRepacked;
    public boolean privacyThreat;
    public boolean potentialThreat;

    /** The result came from the scan cache; the record only needs its risk confirmed. */
    public boolean isCached;
    public String privacyRisk;
    public String malwareRisk;

    public String summary;
}
