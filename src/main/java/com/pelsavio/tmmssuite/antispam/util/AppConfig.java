/*
 * Holds app-wide settings in static fields: the Context, placeholder texts for unknown contacts,
 * license objects, provider authorities, mode values, activity and feature name lists, pattern
 * paths and entry class names. Most values have defaults and plain setters and getters, and a
 * later set overwrites the value for the whole process. init must run before any Contact is built,
 * because the Contact constructors read the placeholder texts from here. The directory helpers
 * fall back to fixed paths if the context or storage call fails.
 */
package com.pelsavio.tmmssuite.antispam.util;

import android.content.Context;
import android.os.Environment;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.license.AcExpireDateSource;
import com.pelsavio.tmmssuite.license.api.LicenseMarker;

import java.io.File;

/** *
* AppConfig holds static configuration values.
*/
public class AppConfig {
    /**
     * Set by init and read by getAppDataDir; it is null until init runs.
     */
    protected static Context context = null;
    protected static String unknownNumberText = null;
    /**
     * Filled once from string resources; later init calls keep the first values.
     */
    protected static String unknownContactText = null;
    
    protected static LicenseMarker licenseManager = null;
    protected static AcExpireDateSource licenseInfo = null;
    protected static String wtpDbName = "com.pelsavio.tmmssuite.wtp.db";
    protected static String wtpUrlProvider = "com.pelsavio.tmmssuite.provider.wtpurl";
    protected static String scanProvider = "com.pelsavio.tmmssuite.provider.scan";
    protected static String updateProvider = "com.pelsavio.tmmssuite.provider.update";
    
    protected static int defaultMode = 2;
    protected static int state = 1;
    protected static int fallbackMode = 2;
    
    /**
     * Fully qualified class names of activities, kept as strings.
     */
    protected static String[] wtpActivities = new String[] {"com.pelsavio.tmmssuite.wtp.ui.TmmsWtp"
    	, "com.pelsavio.tmmssuite.wtp.ui.TmmsWtp4PC"
    	, "com.pelsavio.tmmssuite.antispam.ui.AntiSpamTab"
    	, "com.pelsavio.tmmssuite.syslog.SysLogActivity" };
    protected static String[] featureNames = new String[] {"Web Security", "Call/Message Filtering", "System Logs"};
    protected static String[] restrictedFeatureNames = new String[] {"Web Security", "System Logs"};
    /**
     * Lists the same activities as wtpActivities except the AntiSpamTab entry.
     */
    protected static String[] allowedActivities = new String[] {"com.pelsavio.tmmssuite.wtp.ui.TmmsWtp"
    	, "com.pelsavio.tmmssuite.wtp.ui.TmmsWtp4PC" 
    	, "com.pelsavio.tmmssuite.syslog.SysLogActivity" };
    protected static FeatureLocker featureLocker = null;
    
    protected static String packageName = "com.pelsavio.tmmssuite";
    protected static String patternPath = "/data/data/com.pelsavio.tmmssuite.consumer/Library/pattern";
	protected static String patternPath2 = "/data/data/com.pelsavio.tmmssuite.consumer/Library2/pattern";
    protected static String marsTempFolder = "";
    
    public static void init(Context ctx) {
        // The context is replaced on every call, but each placeholder text is loaded only while it
        // is still null.
        context = ctx;
        if (unknownNumberText == null) {
            unknownNumberText = ctx.getString(R.string.unknow_number);
        }
        if (unknownContactText == null) {
            unknownContactText = ctx.getString(R.string.unknow_contact);
        }
    }
    
    public static Context getContext() {
        return context;
    }
    
    public static String getUnknownNumberText() {
        return unknownNumberText;
    }
    
    public static String getUnknownContactText() {
        return unknownContactText;
    }
    
    public static void setLicenseInfo(AcExpireDateSource license) {
        // The assert checks for null only when assertions are enabled; otherwise a null is stored
        // as given.
        assert license != null;
        licenseInfo = license;
    }
    
    public static AcExpireDateSource getLicenseInfo() {
        // Fails only when assertions are enabled, so callers may still get null before
        // setLicenseInfo runs.
        assert licenseInfo != null;
        return licenseInfo;
    }
    
    public static void setWtpDbName(String name) {
        assert name != null;
        wtpDbName = name;
    }
    
    public static String getWtpDbName() {
        assert wtpDbName != null;
        return wtpDbName;
    }
    
    public static void setWtpUrlProvider(String provider) {
        assert provider != null;
        wtpUrlProvider = provider;
    }
    
    public static String getWtpUrlProvider(){
        assert wtpUrlProvider != null;
        return wtpUrlProvider;
    }
    
    public static void setScanProvider(String provider) {
        assert provider != null;
        scanProvider = provider;
    }
    
    public static String getScanProvider(){
        assert scanProvider != null;
        return scanProvider;
    }
    
    public static void setUpdateProvider(String provider) {
        assert provider != null;
        updateProvider = provider;
    }
    
    public static String getUpdateProvider(){
        assert updateProvider != null;
        return updateProvider;
    }
    
    public static void setDefaultMode(int mode) {
        defaultMode = mode;
    }
    
    public static int getDefaultMode() {
        return defaultMode;
    }
    
    public static void setState(int value) {
        state = value;
    }
    
    public static void setFallbackMode(int mode) {
        fallbackMode = mode;
    }
    
    public static int getFallbackMode() {
        return fallbackMode;
    }
    
    public static void setWtpActivities(String[] activities) {
        assert activities != null;
        allowedActivities = activities;
    }
    
    public static void setFeatureLocker(FeatureLocker locker) {
        featureLocker = locker;
    }
    
    public static FeatureLocker getFeatureLocker() {
        return featureLocker;
    }
    
    public static String getPatternPath() {
        return patternPath;
    }
    
	public static String getPatternPath2() {
		return patternPath2;
	}
    
    public static void setPatternPath(String path) {
        patternPath = path;
    }
    
	public static void setPatternPath2(String path) {
		patternPath2 = path;
	}
    
    public static String getMarsTempFolder() {
        return marsTempFolder;
    }
    
    public static void setMarsTempFolder(String folder){
        marsTempFolder = folder;
    }
    
    public static void setPackageName(String pkgName) {
    	packageName = pkgName;
    }
    
    public static String getPackageName() {
    	return packageName;
    }
    
    /**
     * Public and mutable, so callers can read the field directly or change it with the setter.
     */
    public static String mainEntryClass = "com.pelsavio.tmmssuite.consumer.main.ui.TmmsSuiteComMainEntry";

    public static void setMainEntryClass(String name) {
    	mainEntryClass = name;
    }
    
    public static String loginClass = "com.pelsavio.tmmssuite.consumer.login.ui.Login";
    public static void setLoginClass(String name) {
    	loginClass = name;
    }
    
    public static String getAppDataDir() {
    	String result;
        try {
    		// Removes "files" from the files-directory path, for example
    		// "/data/data/com.example/files" becomes "/data/data/com.example/".
    		result = context.getFilesDir().getAbsolutePath().replace("files", "");
        } catch (Exception e) {
        	// If the context is null or the call fails, the path is built from the stored package
        	// name instead.
        	result = "/data/data/" + getPackageName() + File.separator;
        }
        return result;
    }
    
    public static String getSdCardDir() {
    	// This default is returned if the storage call throws; otherwise the result is the
    	// external storage root with a trailing separator.
    	String result = "//sdcard//";
        try {
        	result = Environment.getExternalStorageDirectory() + File.separator;
        } catch (Exception e) {
        }
        return result;
    }
}
