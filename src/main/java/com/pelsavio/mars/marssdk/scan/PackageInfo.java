package com.pelsavio.mars.marssdk.scan;

/**
 * What PackageParser.getPackageInfo reports to the engine about an installed package: its name,
 * label, version, signer key digests, classes.dex digest and APK size.
 */
public class PackageInfo {
    private String pkgName;
    private String appLabel;
    private int versionCode;
    private String pubkeySha1;
    private String dexSha1;
    private int size;

    public String getPkgName() { return pkgName; }
    public void setPkgName(String pkgName) { this.pkgName = pkgName; }
    public String getAppLabel() { return appLabel; }
    public void setAppLabel(String appLabel) { this.appLabel = appLabel; }
    public int getVersionCode() { return versionCode; }
    public void setVersionCode(int versionCode) { this.versionCode = versionCode; }
    public String getPubkeySha1() { return pubkeySha1; }
    public void setPubkeySha1(String pubkeySha1) { this.pubkeySha1 = pubkeySha1; }
    public String getDexSha1() { return dexSha1; }
    public void setDexSha1(String dexSha1) { this.dexSha1 = dexSha1; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
}
