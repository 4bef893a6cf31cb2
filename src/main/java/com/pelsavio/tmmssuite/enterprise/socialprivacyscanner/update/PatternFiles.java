/*
 * Names the script files and directories of the pattern bundle. UpdateManager joins these names
 * into paths under the pattern folder, and it reuses the five scanner and fixer script names in
 * both facebookDir and mFacebookDir.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.update;

public class PatternFiles {
	public static String constantsFile  = "Constants.js";
	public static String fixerFile      = "Fixer.js";
	public static String fixerHelperFile = "FixerHelper.js";
	public static String scannerFile     = "Scanner.js";
	public static String scannerHelperFile = "ScannerHelper.js";
	
	public static String jQueryFile  = "jQuery.js";
	public static String jsonJsFile  = "jquery.json.js";
	public static String sprintfFile  = "sprintf.js";
	
	public static String contextHelperFile  = "ContextHelper.js";
	public static String pUtilFile = "PUtil.js";
	
	
	/**
	 * These are subdirectories of the pattern folder: thirdPartyDir holds the three library
	 * scripts and psEngineDir holds ContextHelper.js and PUtil.js.
	 */
	public static String thirdPartyDir = "3rd_party";
	public static String facebookDir  = "Facebook";
	public static String mFacebookDir  = "MFacebook";
	public static String psEngineDir   = "PSEngine";
}
