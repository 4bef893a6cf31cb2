/*
 * Keeps a JavaScript pattern bundle under the app's data directory and tracks its version in the
 * "fpsa.pref" shared preferences. installOrUpdatePattern copies every APK entry under
 * assets/Library into the Library folder, either on first install or when the app's version code
 * rises. runUpdate asks a native library whether a newer pattern exists, lets it download into the
 * same folders, and saves the new build number. getInstance must run before any instance method,
 * runUpdate, upgradeBuildNumber or path getter, because it sets the static context and appDataDir
 * that all of them read.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.update;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.PathUtils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
	private static final String TAG = LogTagUtil.getLogTag(UpdateManager.class);
	private static UpdateManager instance = null;
	/**
	 * This is shared by every caller and replaced on each getInstance call, so instance methods
	 * use whichever Context was passed last.
	 */
	private static Context context = null;
	/**
	 * This stays null until getInstance runs, and every path getter joins onto it.
	 */
	static String appDataDir = null;
	static String auAddress = "http://update.vendor.example/update";
	
	static {
		// The native library loads once, when the class loads. A failure is only logged, so the
		// class still loads.
		try {
			System.loadLibrary("tmms-au-jni");
			Log.e(TAG, "load tmms-au-jni library success");
		} catch(UnsatisfiedLinkError e) {
			Log.e(TAG, "load tmms-au-jni library failed");
		}
	}
	
	/**
	 * This holds the build number the native layer reported for the pending download. runUpdate
	 * saves it only when doUpdate returns 0, which can happen only on the download branch, right
	 * after this field was set.
	 */
	private int downloadedVersion;
	
    /**
     * The single instance is created lazily, but context and appDataDir are overwritten on every
     * call, even when the instance already exists.
     */
    public static UpdateManager getInstance(Context ctx) {
    	if (instance == null) {
    		instance = new UpdateManager();
    	}
    	
    	context = ctx;
        appDataDir = context.getApplicationInfo().dataDir;
        
    	return instance;
    }
    
    /**
     * Sends no proxy (empty strings, port 0, flag -1) and the stored build number. The 2100
     * default applies only if getLocalVersion's JSON lacks BuildNumber. The result is 0 on
     * success, 7 for "no update" or any failed query, and otherwise whatever code the native
     * download returned.
     */
    public int runUpdate() {
    	auAddress = context.getString(R.string.fb_au_address);
    	Log.d(TAG, "au addr:" + context.getString(R.string.fb_au_address));
    	int ret = doUpdate(auAddress, "", 0, "", "",-1,
    			getLocalVersion().optInt("BuildNumber", 2100));
    	
    	//on success, store 2.0.0.<downloaded build> as the local pattern version
    	if(ret == 0)
    	{
    		// For example, a downloaded build 2105 stores Major 2, Minor 0 and Build 2105.
    		// saveVersion does not write Reserved, so that key keeps its previous value.
    		saveVersion(VersionJson.buildVersionJson(2, 0, 0, downloadedVersion));
    	}
    	return ret;
	}
    
	/**
	 * All three keys go through one editor and one commit. If the JSON lacks any of them, getInt
	 * throws before commit and nothing is saved.
	 */
	private void saveVersion(JSONObject json) {
		SharedPreferences settings = context.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		try {
			editor.putInt("MajorVersion", json.getInt("MajorVersion"));
			editor.putInt("MinorVersion", json.getInt("MinorVersion"));
			editor.putInt("BuildNumber", json.getInt("BuildNumber"));
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private int doUpdate(String auAddress,	String auProxy,	int auPort,	String auProxyUsername,	String auProxyPassword, int proxyFlg, int iOldVersion) {
		
		Log.d(TAG, "[AU] doInBackground, auAddress = " + auAddress + " oldVersion = " + iOldVersion);
		int ret = 0;

		Log.d(TAG, "auProxy = " + auProxy);
		Log.d(TAG, "auPort = " + auPort);
		Log.d(TAG, "auProxyUsername = " + auProxyUsername);
		// The password is masked only when it is non-empty; a null or empty value is logged as it
		// is.
		Log.d(TAG, "auProxyPassword = " + (auProxyPassword == null || auProxyPassword.length() == 0 ? auProxyPassword : "******"));
		Log.d(TAG, "proxyFlg = " + proxyFlg);
		Log.d(TAG, "auAddress = " + auAddress);
		Log.d(TAG, "iOldVersion = " + iOldVersion);

		Log.d(TAG, "UpdateManager.getPatternPath() = " + UpdateManager.getPatternPath());
		Log.d(TAG, "UpdateManager.getAuPath() = " + UpdateManager.getAuPath());

		// The query's codes are: -1 means a newer pattern exists, -2 or -3 means none is needed,
		// -4 means the query failed, and any other value is treated as a failure too.
		ret = TmmsAntiMalwareJni.getFpsaUpdateInfo(auProxy, auPort, auProxyUsername, auProxyPassword, proxyFlg, auAddress, iOldVersion, UpdateManager.getPatternPath(), UpdateManager.getAuPath());
		Log.d(TAG, "[AU] getFpsaUpdateInfo return code: " + ret);

		if (ret == -1) {
			//need to update
			Log.d(TAG, "[AU] need to do update");

			// Free space on the data partition is computed only for the log and does not stop the
			// download. For example, 1000 available blocks of 4096 bytes give 4096000.
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			long freeStorage = availableBlocks * blockSize;
			Log.d(TAG, "freeStorage = " + freeStorage);
			
			Log.d(TAG, "[AU] start to download new pattern");
			// resultVer is read after the info query and before the download call, so
			// downloadedVersion holds the build that query reported.
			downloadedVersion = TmmsAntiMalwareJni.resultVer;
			// The download's return code replaces ret and goes back to runUpdate unchanged, so
			// only this branch can yield 0.
			ret = TmmsAntiMalwareJni.fpsaUpdate(auProxy, auPort, auProxyUsername, auProxyPassword, proxyFlg, auAddress, iOldVersion, "", UpdateManager.getPatternPath(), UpdateManager.getAuPath());

		} else if (ret == -2 || ret == -3) {
			//no need to update
			Log.d(TAG, "[AU] no need update");
			// Every outcome except the download branch collapses to 7, so callers cannot tell
			// "already current" from a failed query.
			ret = 7;
		} else if (ret == -4) {
			Log.d(TAG, "[AU] fail to get update info");
			ret = 7;
		} else {
			ret = 7;
		}

		Log.d(TAG, "[AU] update over! ret = " + ret);
		
		return ret;
	}

	/**
	 * Both the native query and the download get this folder and its parent Library folder as
	 * their working locations.
	 */
	public static String getPatternPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern");
	}
	
	public static String getAuPath() {
		return PathUtils.joinPath(appDataDir, "Library");
	}
	
	/**
	 * fpsa.js sits directly in the pattern folder. The other getters go one level deeper into a
	 * subdirectory named in PatternFiles.
	 */
	public static String getFpsaJsPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", "fpsa.js");
	}
	
	public static String getJQueryPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.thirdPartyDir, PatternFiles.jQueryFile);
	}
	
	public static String getJsonJsPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.thirdPartyDir, PatternFiles.jsonJsFile);
	}
	
	public static String getSprintfPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.thirdPartyDir, PatternFiles.sprintfFile);
	}
	
	/**
	 * The facebookDir and mFacebookDir getters are parallel: each directory holds the same five
	 * file names, and only the directory part differs.
	 */
	public static String getFacebookConstantsPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.facebookDir, PatternFiles.constantsFile);
	}

	public static String getFacebookFixerPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.facebookDir, PatternFiles.fixerFile);
	}

	public static String getFacebookFixerHelperPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.facebookDir, PatternFiles.fixerHelperFile);
	}
	
	public static String getFacebookScannerPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.facebookDir, PatternFiles.scannerFile);
	}

	public static String getFacebookScannerHelperPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.facebookDir, PatternFiles.scannerHelperFile);
	}
	
	public static String getMFacebookConstantsPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.mFacebookDir, PatternFiles.constantsFile);
	}

	public static String getMFacebookFixerPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.mFacebookDir, PatternFiles.fixerFile);
	}

	public static String getMFacebookFixerHelperPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.mFacebookDir, PatternFiles.fixerHelperFile);
	}
	
	public static String getMFacebookScannerPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.mFacebookDir, PatternFiles.scannerFile);
	}

	public static String getMFacebookScannerHelperPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.mFacebookDir, PatternFiles.scannerHelperFile);
	}

	public static String getPSEngineContextHelperPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.psEngineDir, PatternFiles.contextHelperFile);
	}
	
	public static String getPSEnginePUtilPath() {
		return PathUtils.joinPath(appDataDir, "Library", "pattern", PatternFiles.psEngineDir, PatternFiles.pUtilFile);
	}
	
	/**
	 * Which branch runs depends on the PatternInstalled flag. The first call copies the bundled
	 * files unconditionally. Later calls copy them again only when both the app version code and
	 * the bundled build are newer than the stored ones.
	 */
	@SuppressLint("NewApi")
	public static void installOrUpdatePattern(Context c) throws IOException {
		Context ctx = c;
		SharedPreferences settings = ctx.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
    	
    	// Only the install branch below sets this flag, so after the first call every later call
    	// takes this update branch.
    	if (settings.getBoolean("PatternInstalled", false)) {
    		//application's version code OLD
    		int oldVersion = settings.getInt("AppVersion", -1);
    		//application's version code NEW
    		int newVersion;
    		try {
				newVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
				Log.d(TAG, "oldVersion:" + oldVersion + " - newVersion:" + newVersion);
				// For example, a stored AppVersion of 34 with a versionCode of 35 goes on to
				// compare pattern builds, while equal codes skip all copying.
				if (newVersion > oldVersion){
					//check if new pattern build is newer than previous one.
					int oldPatternVersion = settings.getInt("ExtBuildNumber", -1);
					// This is the build number of the pattern shipped inside this APK, and the
					// same value upgradeBuildNumber writes.
					int newPatternVersion = Integer.parseInt("2101"); 
					// When nothing has been extracted yet, the comparison falls back to
					// BuildNumber, which a download may have raised. With BuildNumber 2100, 2101
					// wins and the files are copied. With a downloaded 2105 the copy is skipped,
					// so the newer download is not overwritten.
					if(oldPatternVersion == -1){
						oldPatternVersion = settings.getInt("BuildNumber", 0); 
					}
					Log.d(TAG, "new version update, pattern verion:" + newPatternVersion + " - " + oldPatternVersion);
					if(newPatternVersion > oldPatternVersion){
						//update pattern
						InputStream inputStream = null;
						ZipFile zipFile = null;
						
						String dest = ctx.getApplicationInfo().dataDir;
						// The APK file itself is opened as a zip to read the bundled assets.
						String apkPath = ctx.getPackageCodePath();
						
						Log.d(TAG, "[AU]application data path:" + dest);
						Log.d(TAG, "[AU]apk file path:"+apkPath);
						FileOutputStream fos = null;
						try {
							byte[] buff = new byte[8192];
							zipFile = new ZipFile(apkPath);

							for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
								ZipEntry entry = entries.nextElement();
								String name = entry.getName();
								if (name != null) {
									// The prefix is removed so the rest of the path maps under
									// Library. For example, "assets/Library/pattern/fpsa.js"
									// leaves "/pattern/fpsa.js".
									if (name.startsWith("assets/Library")) {
										File out;
										String relPath = name.substring("assets/Library".length());
										// If the path cannot be built, the method returns before
										// any version key is written.
										try {
				    						out = new File(PathUtils.joinPath(dest, "Library/", relPath));
										} catch (Exception e) {
											e.printStackTrace();
											//stop here; the stored pattern version stays as it is
											return;
										}
										Log.d(TAG, "[AU] creating file: " + out.getAbsolutePath());
										// Parent folders are created first. The FileOutputStream
										// then truncates any existing file, so older copies are
										// replaced.
										out.getParentFile().mkdirs();
										out.createNewFile();
										inputStream = zipFile.getInputStream(entry);
										fos = new FileOutputStream(out);

										int count;
										// read returns -1 at end of entry, which ends the loop.
										// Each pass writes only the count bytes just read from the
										// shared 8 KB buffer.
										while ((count = inputStream.read(buff)) > 0) {
											fos.write(buff, 0, count);
										}

										// Streams are closed per entry, so at most one entry
										// stream and one output file are open at a time.
										inputStream.close();
										fos.close();
										Log.i(TAG, "[AU]"+out.getAbsolutePath()+"  updated");
									}
								}
							}
							
							zipFile.close();
						} catch (Exception e) {
							// Whatever streams are open are closed, then the method returns before
							// the version keys below are written.
							try{
								if (fos != null) {
									fos.close();
									}
								if(zipFile != null) {
									zipFile.close();
									}
							}catch(IOException ioe){
								ioe.printStackTrace();
							}
							e.printStackTrace();
							//stop here; the stored versions stay as they are so extraction is retried
							return;
						}
						finally{
							if(zipFile != null) {
								zipFile.close();
								}
						}
						
						// These keys are written only after every entry has been copied.
						// AppVersion keeps later calls from copying again until the version code
						// rises, and ExtBuildNumber records the extracted build for the next
						// comparison. Each key is committed on its own.
						settings.edit().putInt("AppVersion", newVersion).commit();
						settings.edit().putInt("ExtBuildNumber", newPatternVersion).commit();
						settings.edit().putBoolean("NeedRefresh", true).commit();
						
						// create fake pattern version
						settings.edit().putInt("BuildNumber", newPatternVersion).commit();
						// The stored version becomes 2.0.0.2101, the same shape runUpdate saves,
						// so the next runUpdate reports build 2101 through getLocalVersion.
						settings.edit().putInt("MajorVersion", 2).commit();
						settings.edit().putInt("MinorVersion", 0).commit();
						settings.edit().putInt("Reserved", 0).commit();
						
						Log.d(TAG, "update pattern by APK finish");
					}
				}
			} catch (PackageManager.NameNotFoundException e) {
				// If the app's own package info cannot be read, nothing is copied and no key
				// changes.
				e.printStackTrace();
			}
    		
    	} else {
    		//install pattern
    		InputStream inputStream = null;
    		ZipFile zipFile = null;
    		
    		// This branch copies every assets/Library entry without comparing versions.
    		String dest = ctx.getApplicationInfo().dataDir;
    		String apkPath = ctx.getPackageCodePath();
    		
    		Log.d(TAG, "[AU]application data path:" + dest);
    		Log.d(TAG, "[AU]apk file path:"+apkPath);
    		FileOutputStream fos = null;
    		try {
    			byte[] buff = new byte[8192];
    			zipFile = new ZipFile(apkPath);

    			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
    				ZipEntry entry = entries.nextElement();
    				String name = entry.getName();
    				if (name != null) {
    					if (name.startsWith("assets/Library")) {
    						String relPath = name.substring("assets/Library".length());
    						// Unlike the update branch, a failure building this path goes to the
    						// outer catch.
    						File out = new File(PathUtils.joinPath(dest, "Library/", relPath));
    						Log.d(TAG, "[AU] creating file: " + out.getAbsolutePath());
    						File temp = out.getParentFile();
    						temp.mkdirs();
    						out.createNewFile();
    						
    						inputStream = zipFile.getInputStream(entry);
    						fos = new FileOutputStream(out);

    						int count;
    						while ((count = inputStream.read(buff)) > 0) {
    							fos.write(buff, 0, count);
    						}

    						inputStream.close();
    						fos.close();
    						Log.i(TAG, "[AU]"+out.getAbsolutePath()+"  installed");
    					}
    				}
    			}
    			
    			zipFile.close();
    		} catch (Exception e) {
    			// The failure is logged and execution continues past the finally block to the flag
    			// write below.
    			try{
    				if (fos != null) {
    					fos.close();
    					}
    				if(zipFile != null) {
    					zipFile.close();
    					}
    			}catch(IOException ioe){
    				ioe.printStackTrace();
    			}
    			e.printStackTrace();
    		}
    		finally{
    			if(zipFile != null) {
    				zipFile.close();
    				}
    		}
    		
    		// From now on, calls take the update branch.
    		settings.edit().putBoolean("PatternInstalled", true).commit();
    		Log.d(TAG, "install finish");
    	}
    	
	}
	
	//returns the local pattern version in JSON format
	public JSONObject getLocalVersion(){
		// This reads the static context, so getInstance must have run. Missing keys read as 0, so
		// before initPreferences the version is 0.0.0.0.
		SharedPreferences settings = context.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
		JSONObject json = new JSONObject();
		int iMajorVersion = settings.getInt("MajorVersion", 0);
		int iMinorVersion = settings.getInt("MinorVersion", 0);
		int iReserved = settings.getInt("Reserved", 0);
		int iBuildNumber = settings.getInt("BuildNumber", 0);
		try {
			json.put("MajorVersion", iMajorVersion);
			json.put("MinorVersion", iMinorVersion);
			json.put("Reserved", iReserved);
			json.put("BuildNumber", iBuildNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.i(TAG, "[AU]Local Pattern version : " + json.toString());
		return json;
	}
	
	/**
	 * Builds the same four-key JSON shape that getLocalVersion returns.
	 */
	public static class VersionJson {
		public static JSONObject buildVersionJson(int iMajorVersion ,
				int iMinorVersion, int iReserved, int iBuildNumber) {
			
			JSONObject json = new JSONObject();
			try {
				json.put("MajorVersion", iMajorVersion);
				json.put("MinorVersion", iMinorVersion);
				json.put("Reserved", iReserved);
				json.put("BuildNumber", iBuildNumber);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return json;
		}
	}
	
	/**
	 * If any one of the four keys is missing, all four are reset to 2.0.0.2100. For example, a
	 * store holding only BuildNumber 2105 ends with build 2100.
	 */
	public void initPreferences() {
		SharedPreferences settings = context.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		if(!settings.contains("MajorVersion") ||
				!settings.contains("MinorVersion") ||
				!settings.contains("Reserved")  ||
				!settings.contains("BuildNumber")){
			Log.i(TAG, "Never init Preference, init now.");
			editor.putInt("MajorVersion", 2);
			editor.putInt("MinorVersion", 0);
			editor.putInt("Reserved", 0);
			editor.putInt("BuildNumber", 2100);
			editor.commit();
		}
	}
	
	/**
	 * Raises the stored pattern version to 2.0.0.2101 when the stored build number is older.
	 */
	public static void upgradeBuildNumber(){
		SharedPreferences settings = context.getSharedPreferences("fpsa.pref", Context.MODE_PRIVATE);
		// A missing BuildNumber reads as 0, which is below 2101, so the new version is written.
		int oldPatternVersion = settings.getInt("BuildNumber", 0);
		int newPatternVersion = Integer.parseInt("2101");
		// The version is raised only when the stored build is strictly lower: 2100 becomes 2101,
		// while 2101 or 2105 stay unchanged.
		if(newPatternVersion > oldPatternVersion){
			settings.edit().putInt("BuildNumber", newPatternVersion).commit();
			settings.edit().putInt("MajorVersion", 2).commit();
			settings.edit().putInt("MinorVersion", 0).commit();
			settings.edit().putInt("Reserved", 0).commit();
		}
	}
	
}
