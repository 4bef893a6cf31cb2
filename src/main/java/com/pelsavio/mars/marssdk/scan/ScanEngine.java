package com.pelsavio.mars.marssdk.scan;

import android.content.Context;

import com.pelsavio.mars.marssdk.update.UpdateResult;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

/**
 * Thin wrapper over the native "marssdk" library; the start flag lets stop() call into native code
 * only after a successful start.
 */
public class ScanEngine {
	public static final int DEFAULT_PRIORITY = 0;
	/**
	 * Manual scan shares the default priority value 0; only real-time scans rank higher.
	 */
	public static final int MANUALSCAN_PRIORITY = 0;
	public static final int REALTIME_PRIORITY = 1;
	
	private static boolean libLoaded = false;
	private static Object sync = new Object();
	private boolean start = false;
	
	/* scan target type */
	public static final int LOCAL_SCAN = 1;
	/**
	 * Scan types are bit flags, so callers may combine them, e.g. LOCAL_SCAN | MARS_SCAN = 3.
	 */
	public static final int MARS_SCAN = 1<<1;
	public static final int PREINSTALL_SCAN = 1<<2;
	public static final int BLOCKED_SCAN = 1<<3;
	public static int gScanType = 0;
	
	public ScanEngine(Context context){
		// The flag is read outside the lock and not rechecked inside, so two threads constructing
		// at once can both call loadLibrary; a repeated load of the same library by one class
		// loader is ignored by the runtime.
		if(libLoaded == false){
			synchronized(sync){
				System.loadLibrary("marssdk");
				
				libLoaded = true;
			}
		}
		// Every new instance replaces the context PackageParser holds.
		PackageParser.setContext(context);
	}

	/**
	 * Start scanning engine
	 * @param scanCtx extra information for scanning context
	 * @param callback native callback class 
	 * @return true if successfully start the engine
	 */
	public boolean start(ScanCtx scanCtx, OnScanEventsListener callback) {
		// A failed start does not reset the flag, so if an earlier start succeeded this still
		// returns true.
		boolean started = startEngine(scanCtx, callback);
		if(started){
			start = true;
		}
		
		return start;
	}
	
	/**
	 * @return true once start succeeded and until stop
	 */
	public boolean isStarted() {
		return start;
	}

	/**
	 * Stop scanning engine 
	 */
	public void stop() {
		// Guarding on the flag keeps stopEngine from being called twice or before any start.
		if(start){
			stopEngine();
			start = false;
		}
	}
	
	/**
	 * Scan file by given scanTaskInfo
	 * @param scanTaskInfo Scan information to initialize extra fields
	 * @param scanType Local scan, Mars scan or etc.
	 * @param priority Highest value indicates a higher priority
	 * @return true if the scanning job can insert into the queue
	 */
	public native boolean scanFile(ScanTaskInfo scanTaskInfo, int scanType, int priority);
	
	/**
	 * Cancel all the scan jobs and clear the queue
	 */
	public native void cancelScanJobs();

    /**
     * Blocked scan the given file
     * @param scanTaskInfo Scan information to initialize extra fields
     * @param scanType Local scan, Mars scan or etc.
     * @param priority Highest value indicates a higher priority
     * @return ScanResult object
     */
    public native ScanResult scanFileBlocked(ScanTaskInfo scanTaskInfo, int scanType, int priority);

    /**
     * To update pattern.
     * @return UpdateResult
     */
    public native UpdateResult updatePattern();

    /**
     * To update pattern from the AU (ActiveUpdate) server.
     * @return UpdateResult
     */
    public native UpdateResult updatePatternFromAU();

    /**
     * @return the message of the engine's last error, e.g. why start failed
     */
    public native String getErrorMsg();

    /**
     * To cancel updating pattern.
     */
    public native void cancelUpdate();

    /**
     * Launch script engine to execute script files.
     * @param scriptFile script file path.
     * @param scriptFolder script file folder.
     */
    public native int launchScript(String scriptFile, String scriptFolder);
	
	/**
	 * Get scanning engine version
	 * @return engine version
	 */
	public native String getEngineVersion();
	
	/**
	 * Get pattern version
	 * @return pattern version
	 */
	public native String getPatternVersion();
	
	/**
	 * Scan multiple files by given ScanTaskInfo array
	 * @param scanTaskInfo array to initialize extra fields of each object
	 * @param scanType Local scan, Mars scan or etc.
	 * @param priority Highest value indicates a higher priority
	 * @return true if the scanning PATH can insert into the queue
	 */
	public native boolean scanFiles(ScanTaskInfo[] scanTaskInfo, int scanType, int priority);
	
	private native boolean stopEngine();
	
	private native boolean startEngine(ScanCtx scanCtx, OnScanEventsListener callback);
	
	/**
	 * Recursively list all files if given path is a directory. Otherwise, it is also collected into.
	 * @param file Given path to collect
	 * @param all Collector
	 */
	public static void listAllFiles(File file, Collection<? super File> all){
		// Missing paths are skipped silently; listFiles returns null for unreadable directories,
		// which are also skipped. Symbolic links to parent directories are followed, so a cycle
		// recurses without limit.
		if(file == null || !file.exists()) return;
		if(file.isFile()){
			all.add(file);
		}else if(file.isDirectory()){
			File[] files = file.listFiles();
			if(files!=null){
				for(File child : files){
					listAllFiles(child, all);
				}
			}
		}
	}
	
	/**
	 * Input record handed to the native scan calls; the native side reads these fields, so
	 * renaming them or their accessors may break that binding.
	 */
	public static class ScanTaskInfo{
		public static final String PROPERTY_KEY_FF11 = "ff11";
		public static final String PROPERTY_KEY_FF12 = "ff12";
		private HashMap<String, String> mapProperty = new HashMap<String, String>();
		private String path = null;
		private String pkgName = null;
		private boolean installed = false;
		private String key = null;
		/**
		 * Submission source defaults to "GooglePlay" unless setSubmit overrides it.
		 */
		private String submit = "GooglePlay";
		private boolean feedback = false;
		private String localVirusName = null;
		private String sPreInstallAppName = null;
		private String sPreInstallDevName = null;
		private String sDeviceLocale = null;

		public ScanTaskInfo(String path, String pkgName, boolean installed, String key, boolean feedback,
							String localVirusName) {
			this.path = path;
			this.pkgName = pkgName;
			this.installed = installed;
			this.key = key;
			this.feedback = feedback;
			this.localVirusName = localVirusName;
		}

		/**
		 * Later calls with the same key overwrite the earlier value; getProperty returns null for
		 * an unset key.
		 */
		public void setProperty(String key, String val){
			mapProperty.put(key, val);
		}

		public String getProperty(String key){
			return mapProperty.get(key);
		}

		public String getsPreInstallAppName() {
			return sPreInstallAppName;
		}

		public void setsPreInstallAppName(String sPreInstallAppName) {
			this.sPreInstallAppName = sPreInstallAppName;
		}

		public String getsPreInstallDevName() {
			return sPreInstallDevName;
		}

		public void setsPreInstallDevName(String sPreInstallDevName) {
			this.sPreInstallDevName = sPreInstallDevName;
		}

		public String getsDeviceLocale() {
			return sDeviceLocale;
		}

		public void setsDeviceLocale(String sDeviceLocale) {
			this.sDeviceLocale = sDeviceLocale;
		}

		public String getPath() {
			return path;
		}

		public void setPath(String path) {
			this.path = path;
		}

		public String getPkgName() {
			return pkgName;
		}

		public void setPkgName(String pkgName) {
			this.pkgName = pkgName;
		}

		public boolean isInstalled() {
			return installed;
		}

		public void setInstalled(boolean installed) {
			this.installed = installed;
		}

		public String getKey() {
			return key;
		}

		public void setKey(String key) {
			this.key = key;
		}

		public String getSubmit() {
			return submit;
		}

		public void setSubmit(String submit) {
			this.submit = submit;
		}

		public boolean isFeedback() {
			return feedback;
		}

		public void setFeedback(boolean feedback) {
			this.feedback = feedback;
		}

		public String getLocalVirusName() {
			return localVirusName;
		}

		public void setLocalVirusName(String localVirusName) {
			this.localVirusName = localVirusName;
		}
	}
}
