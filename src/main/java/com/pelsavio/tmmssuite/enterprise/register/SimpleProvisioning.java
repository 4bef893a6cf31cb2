/*
 * Reads preset registration settings from the "Register" section of a registerInfo.ini asset
 * packed inside the app's own APK. Each public getter opens and parses the asset again and returns
 * one value. It returns null when the asset is absent, cannot be opened or parsed, or lacks the
 * key. The domain username and password are returned only when Need_Authenticate is exactly "1".
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.util.IniParser;
import com.pelsavio.tmmssuite.util.ApkAssetChecker;

import java.io.IOException;
import java.io.InputStream;

public class SimpleProvisioning {
	private final static String LOG_TAG = "SimpleProvisioning";
	
	private static InputStream openRegisterInfo(final Context context, final String fileName){
		
		// The path of this app's own installed APK, which is where the checker looks for the
		// asset.
		final String apkPath = context.getPackageCodePath();
		final ApkAssetChecker checker = new ApkAssetChecker();
		
		// The asset is opened only when the checker finds it in the APK at that path, so a build
		// without the file gives null here rather than an IOException.
		final boolean isExists = checker.hasApkAsset(apkPath, fileName);
		
		InputStream is = null;
		
		if( isExists ){
			try{
				is = context.getAssets().open(fileName);
			}catch(final IOException e){
				// An open failure is printed and also leaves the stream null, so callers treat it
				// the same as a missing asset.
				e.printStackTrace();
			}
		}
		
		return is;
	}

	public static String getServerAddress(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				// A parse failure is printed and leaves the result null, the same as a missing
				// key.
				result = parser.getValue("Register", "Server_Address");
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		return result; 
	}

	public static String getServerPort(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				result = parser.getValue("Register", "Server_Port");
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static String getPresetEk(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				result = parser.getValue("Register", "Preset_EK");
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		// Logs only whether a key is present, never its value.
		Log.d(LOG_TAG, "Preset enrollment key present:"+(result != null));
		return result;
	}

	public static String getDomainUsername(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				final String needAuth = parser.getValue("Register", "Need_Authenticate");
				// Any flag value other than "1", or a missing flag, gives null even when
				// Domain_Username is set.
				if( needAuth != null && needAuth.equals("1") ) {
					result = parser.getValue("Register", "Domain_Username");
				}
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static String getDomainPassword(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				final String needAuth = parser.getValue("Register", "Need_Authenticate");
				// Uses the same gate as the username, so both are null together unless the flag is
				// "1".
				if( needAuth != null && needAuth.equals("1") ) {
					result = parser.getValue("Register", "Domain_Password");
				}
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static String getDeviceNameType(final Context context) {
		final String fileName = "registerInfo.ini";
		
		final InputStream is = openRegisterInfo(context, fileName);
		
		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				// Returned as the raw string from the file; no value check is done here.
				result = parser.getValue("Register", "Device_Name_Type");
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		
		return result;
	}

	public static String getAutoRegisterType(final Context context) {
		final String fileName = "registerInfo.ini";

		final InputStream is = openRegisterInfo(context, fileName);

		String result = null;
		if( is != null ){
			try{
				final IniParser parser = new IniParser(is);
				// Returned as the raw string from the file; null means the key or the asset is
				// missing.
				result = parser.getValue("Register", "Auto_Register_Type");
			}catch(final IOException e){
				e.printStackTrace();
			}
		}
		return result;
	}

}
