/*
 * Takes snapshots of installed packages, running app packages, running services and running
 * processes from PackageManager and ActivityManager, and turns them into entry objects. Each
 * public getter is synchronized and caches its list in a public field. It returns the cached list
 * unless that field is null or refresh is true; otherwise it builds a new list and stores it in
 * the field. App entries also get component and permission text from four private helpers, each of
 * which queries PackageManager again by package name.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;
import android.os.Debug;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AppPackage {
	private static final String TAG = "AppPackage";
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4' , '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Created lazily by getInstance; every list below hangs off this one object.
	 */
	public static AppPackage instance = null;
	
	/**
	 * Each list stays null until its getter first runs. A refresh assigns a new list rather than
	 * clearing the old one, so callers holding an earlier list keep the older snapshot.
	 */
	public List<AppEntry> installedApps = null;
	public List<ServiceEntry> runningServices = null;
	public List<AppEntry> runningApps = null;
	public List<ProcessEntry> runningProcesses = null;
	
	private AppPackage() { }
	
	public static AppPackage getInstance() {
		if (instance == null){
			instance = new AppPackage();
		}
		return instance;
	}
	
	
	/**
	 * Inner class, so each AppEntry is tied to an AppPackage; only getRunningApps and
	 * getInstalledApps fill it.
	 */
	public class AppEntry {
		private Drawable icon;
		private String label;
		private String packageName;
		private String sourceDir;
		/**
		 * APK length in bytes divided by 1000, for example 2,500,000 bytes gives 2500.
		 */
		private int size;
		private String versionName;
		/**
		 * Stored as the decimal string of PackageInfo.versionCode.
		 */
		private String versionCode;
		/**
		 * These four text fields hold one line per component or permission, or "null\n" when the
		 * package lookup fails or reports a null array.
		 */
		private String providersText;
		private String receiversText;
		private String servicesText;
		private String permissionsText;
		/**
		 * Defaults to false until setSystem is called.
		 */
		private boolean systemFlag;
	

		public void setVersionName(String versionName){
			this.versionName = versionName;
		}
		
		public String getVersionName(){
			// Returns the literal "null" when no version name was set or the package had none.
			return ( this.versionName == null ? "null" : this.versionName);
		}

		
		public void setVersionCode(String versionCode){
			this.versionCode = versionCode;
		}
		
		public String getVersionCode(){
			return this.versionCode;
		}
		
		
		public void setProvidersText(String providersText){
			this.providersText = providersText;
		}
		
		public String getProvidersText(){
			return this.providersText;
		}
		
		
		public void setReceiversText(String receiversText){
			this.receiversText = receiversText;
		}
		
		public String getReceiversText(){
			return this.receiversText;
		}
		
		public void setSystem(boolean systemFlag){
			this.systemFlag = systemFlag;
		}
		
		/**
		 * Gives "system" for apps flagged as system or updated system, and "download" for all
		 * others.
		 */
		public String getSource(){
			return ( this.systemFlag == true ? 
					"system" : "download");
		}
		
		public void setServicesText(String servicesText){
			this.servicesText = servicesText;
		}
		
		public String getServicesText(){
			return this.servicesText;
		}
		
		public void setPermissionsText(String permissionsText){
			this.permissionsText = permissionsText;
		}
		
		public String getPermissionsText(){
			return this.permissionsText;
		}
		
		
		
		public void setIcon(Drawable icon){
			this.icon = icon;
		}
		
		
		public void setPackageName(String packageName){
			this.packageName = packageName;
		}
		
		
		public String getPackageName(){
			return this.packageName;
		}
		
		
		public String getLabel(){
			return this.label;
		}
		
		
		public void setLabel(String label){
			this.label = label;
		}	
		
		
		public String getSourceDir(){
			return this.sourceDir;
		}
		
		
		public void setSourceDir(String sourceDir){
			this.sourceDir = sourceDir;
		}	
		
		
		public int getSize(){
			return this.size;
		}
		
		
		public void setSize(int size){
			this.size = size;
		}	
		
	}
	

		
	
	/**
	 * Filled only by getRunningServices, one per kept running service.
	 */
	public class ServiceEntry {
		private String className;
		private String processName;
		/**
		 * Elapsed running time already formatted as text by DateUtils.formatElapsedTime.
		 */
		private String uptime;
		/**
		 * Holds the nativePss value from Debug.MemoryInfo, which is in kilobytes.
		 */
		private int pss;
		private int pid;
		/**
		 * Stays null when no package matches the service's process name; getSourceDir then returns
		 * "null".
		 */
		private String sourceDir = null; 
		
		public String getSourceDir(){
			return ( this.sourceDir == null ? "null" : this.sourceDir);
		}
		
		public void setSourceDir(String sourceDir){
			this.sourceDir = sourceDir;
		}
		
		public String getClassName(){
			return this.className;
		}
		
		public void setClassName(String className){
			this.className = className;
		}
		
		
		
		public String getProcessName(){
			return this.processName;
		}
		
		public void setProcessName(String processName){
			this.processName = processName;
		}

	
		public String getUptime(){
			return this.uptime;
		}
		
		public void setUptime(String uptime){
			this.uptime = uptime;
		}
	
		
		public int getPss(){
			return this.pss;
		}
		
		public void setPss(int pss){
			this.pss = pss;
		}
		
		public void setPid(int pid){
			this.pid = pid;
		}
	}
	
	
	/**
	 * Filled only by getRunningProcesses, one per running app process, with memory figures in
	 * kilobytes.
	 */
	public class ProcessEntry {
		//process id
		private int pid;
		//user id
		private int uid;
		//private dirty of em memory info
		private int privateDirty;
		//Memory category: Pss
		private int pss;
		//shared dirty of em memory info
		private int sharedDirty;
		//total dirty of em memory info
		private int totalMemory;
		//Running Process Name
		private String processName;
		
		
		public int getPid() {
			return pid;
		}
		public void setPid(int pid) {
			this.pid = pid;
		}
		
		public int getUid() {
			return uid;
		}
		public void setUid(int uid) {
			this.uid = uid;
		}
		
		
		
		public void setPrivateDirty(int privateDirty){
			this.privateDirty = privateDirty;
		}

	
		public void setPss(int pss){
			this.pss = pss;
		}
	
		
		public int getSharedDirty(){
			return this.sharedDirty;
		}
		
		public void setSharedDirty(int sharedDirty){
			this.sharedDirty = sharedDirty;
		}
	
		/**
		 * Set to privateDirty + pss + sharedDirty, for example 1000 + 2000 + 500 gives 3500.
		 */
		public void setTotalMemory(int totalMemory){
			this.totalMemory = totalMemory;
		}
		
		public int getTotalMemory(){
			return this.totalMemory;
		}
		
		public String getProcessName() {
			return processName;
		}
		public void setProcessName(String processName) {
			this.processName = processName;
		}
		
		
		
	}
	
	/**
	 * True when the FLAG_SYSTEM bit is set in the application's flags.
	 */
	public boolean isSystemApp(PackageInfo pInfo) {
	    return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}

	/**
	 * True when FLAG_UPDATED_SYSTEM_APP is set, that is, a system app replaced by a newer install.
	 */
	public boolean isUpdatedSystemApp(PackageInfo pInfo) {
	    return ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	    
	}
	
	
	/**
	 * True if either the system or the updated-system flag is set, so updated system apps also
	 * count as preinstalled.
	 */
	private boolean isPreinstalledApp(PackageInfo pInfo){
		boolean systemFlag;
		
		if( isSystemApp(pInfo) || isUpdatedSystemApp(pInfo) != false ){
			systemFlag = true;
		}else{
			systemFlag = false;
		}
		
		return systemFlag;
	}
	
			
	/**
	 * Builds one line per provider, such as "name=X, authority=Y, exported=true; \n". It returns
	 * "null\n" when the package is not found or providers is null. An empty array yields "".
	 */
	private String getProvidersText(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		StringBuilder myProviders = new StringBuilder();
		
		try {
			ProviderInfo[] myProviderInfo = pm.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers;
			
			if(myProviderInfo != null){
				for(int i=0; i < myProviderInfo.length; i++){
					ProviderInfo q = myProviderInfo[i];
					
					myProviders.append("name=" + q.name + ", ");
	        		myProviders.append("authority=" + q.authority+ ", ");
	        		myProviders.append("exported=" + q.exported + "; ");
	        		myProviders.append("\n");
				}
				
				return myProviders.toString();
			}
			
		} catch (NameNotFoundException e) {
		}
		
		return "null\n";

	}
	
	/**
	 * Same pattern as getProvidersText, with name and enabled per receiver, and "null\n" on lookup
	 * failure or a null array.
	 */
	private String getReceiversText(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		StringBuilder myReceivers = new StringBuilder();
		
		try {
			ActivityInfo[] myReceiverInfo = pm.getPackageInfo(packageName, PackageManager.GET_RECEIVERS).receivers;
			
			if(myReceiverInfo != null){
				for(int i=0; i < myReceiverInfo.length; i++){
					ActivityInfo q = myReceiverInfo[i];
					
					myReceivers.append("name=" + q.name + ", ");
	        		myReceivers.append("enabled=" + q.enabled + "; ");
	        		myReceivers.append("\n");
				}
				
				return myReceivers.toString();
			}
			
		} catch (NameNotFoundException e) {
		}
		
		return "null\n";

	}
			
	/**
	 * Same pattern again for services, with name and enabled per service.
	 */
	private String getServicesText(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		StringBuilder myServices = new StringBuilder();
		
		try {
			ServiceInfo [] myServiceInfo = pm.getPackageInfo(packageName, PackageManager.GET_SERVICES).services;
			
			if(myServiceInfo != null){
				for(int i=0; i < myServiceInfo.length; i++){
					ServiceInfo q = myServiceInfo[i];
					
					myServices.append("name=" + q.name + ", ");
	        		myServices.append("enabled=" + q.enabled + "; ");
	        		myServices.append("\n");
				}
				
				return myServices.toString();
			}
			
		} catch (NameNotFoundException e) {
		}
		
		return "null\n";

	}
	
	
	/**
	 * Lists each requested permission as "perm; \n". It returns "null\n" when the package is not
	 * found or it requests none.
	 */
	private String getPermissionsText(Context context, String packageName){
		PackageManager pm = context.getPackageManager();
		
		try {
			StringBuilder myPermissions = new StringBuilder();
			String [] permissions = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions;
			
			if(permissions != null){
				for(int i=0; i < permissions.length; i++){
					myPermissions.append( permissions[i] + "; " );
					myPermissions.append("\n");
				}
				
				return myPermissions.toString();
			}
			
		} catch (NameNotFoundException e) {
		}
		
		return "null\n";

	}
		
	
	
	/**
	 * A package can be listed under several running processes. It then gets one AppEntry per
	 * process, so the result may hold duplicates.
	 */
	public synchronized List<AppEntry> getRunningApps(Context context, boolean refresh){
		List<AppEntry> appEntries;
		
		// Cache hit: the existing list is returned unchanged unless a refresh is asked for.
		if(this.runningApps != null && refresh == false)
			appEntries = this.runningApps;
		else{
			List<RunningAppProcessInfo> runningAppProcesses = null;
	 		ActivityManager am = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
		
	 		runningAppProcesses = am.getRunningAppProcesses();
	 		final PackageManager pm = context.getPackageManager();
	 		
	 		// Replaced before the loop, so a partly built list is what callers see if the loop
	 		// throws midway.
	 		this.runningApps = new ArrayList<AppEntry>();
		
	 		for( RunningAppProcessInfo i : runningAppProcesses ){
	 			for( String p : i.pkgList ){
	 				// A package that PackageManager cannot find is skipped silently and adds no
	 				// entry.
	 				try {
	 					AppEntry entry = new AppEntry();
						
	 					final PackageInfo pInfo = pm.getPackageInfo(p, PackageManager.GET_ACTIVITIES);
	 					final ApplicationInfo aInfo = pInfo.applicationInfo;
						
	 					final Drawable icon = pm.getApplicationIcon(aInfo);
	 					entry.setIcon(icon);
	 					entry.setLabel(pm.getApplicationLabel(aInfo).toString());
	 					entry.setPackageName(p);
	 					entry.setSourceDir(pInfo.applicationInfo.sourceDir);
						//append entry - versionName, versionCode
	 					entry.setVersionName(pInfo.versionName);
	 					entry.setVersionCode(Integer.toString(pInfo.versionCode));
	 					
					
	 					// Each helper makes its own getPackageInfo call, so every package costs
	 					// several extra lookups.
	 					entry.setProvidersText(getProvidersText(context, p));
	 					entry.setReceiversText(getReceiversText(context, p));
	 					entry.setServicesText(getServicesText(context, p));
	 					entry.setPermissionsText(getPermissionsText(context, p));
	 					
	 					File apkFile = new File( pInfo.applicationInfo.sourceDir );
	 					// The long length is cast to int before dividing by 1000; File.length
	 					// gives 0 when the APK path does not exist.
	 					entry.setSize( (int)apkFile.length() / 1000 );
	 					if( isPreinstalledApp(pInfo) != false  ){
	 						entry.setSystem(true);
	 					}else{
	 						entry.setSystem(false);
	 					}
					
	 					this.runningApps.add(entry);	

	 				}catch (final NameNotFoundException e) {
	 				}
	 			}
	 		}
	 		appEntries = this.runningApps;
	 	}
	 	return appEntries;
	}
	
	
	
	
	
	/**
	 * Builds one AppEntry per installed package in the order PackageManager returns them; there is
	 * no catch here because the PackageInfo comes straight from the list.
	 */
	public synchronized List<AppEntry> getInstalledApps(Context context, boolean refresh){
		List<AppEntry> appEntries;
		
		if(this.installedApps != null && refresh == false)
			appEntries = this.installedApps;
		else{
			this.installedApps = new ArrayList<AppEntry>();
		
			//Get all Applications
			final PackageManager pManager = context.getPackageManager();
			List<PackageInfo> appList = pManager.getInstalledPackages(8192);
			int aSize = appList.size();
		
			for (int i = 0; i < aSize; i++)
			{
				AppEntry entry = new AppEntry();
				PackageInfo pinfo = appList.get(i);
				// Used for the helper lookups below; if a lookup fails, the text becomes "null\n"
				// rather than the entry being dropped.
				String packageName = pinfo.applicationInfo.packageName;
			
				//Icon / Title
				entry.setPackageName(pinfo.applicationInfo.packageName);
				
				entry.setIcon( pinfo.applicationInfo.loadIcon(pManager) );
			
				entry.setLabel( pinfo.applicationInfo.loadLabel(pManager).toString() );
			
				entry.setSourceDir( pinfo.applicationInfo.sourceDir);
			
				//append entry - versionName, versionCode
				entry.setVersionName(pinfo.versionName);
				entry.setVersionCode(Integer.toString(pinfo.versionCode));
							
			
				entry.setProvidersText(getProvidersText(context, packageName));
				entry.setReceiversText(getReceiversText(context, packageName));
				entry.setServicesText(getServicesText(context, packageName));
				entry.setPermissionsText(getPermissionsText(context, packageName));
			
				if( isPreinstalledApp(pinfo) != false  ){
					entry.setSystem(true);
				}else{
					entry.setSystem(false);
				}
			
				File apkFile = new File( pinfo.applicationInfo.sourceDir );
				entry.setSize( (int)apkFile.length() / 1000 );
				
				this.installedApps.add(entry);
			}
			appEntries = this.installedApps;
		}
		return appEntries;
	}
	
	
	/**
	 * Keeps services that are started or have a client label, skips those in persistent processes,
	 * and records the name, process, uptime, pid, APK path and native PSS of each.
	 */
	public synchronized List<ServiceEntry> getRunningServices(Context context, boolean refresh){
		List<ServiceEntry> serviceEntries;
		
		if(this.runningServices != null && refresh == false)
			serviceEntries = this.runningServices;
		else{
			final ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);
			// ActivityManager returns at most 100 services here, so any beyond that are not seen.
			List<RunningServiceInfo> runningServices = am.getRunningServices(100);
			
			this.runningServices = new ArrayList<ServiceEntry>();
			
			for( RunningServiceInfo si : runningServices ){
				// A service is kept if it was started or if something is bound to it with a client
				// label.
				if( si.started == true || si.clientLabel != 0 ){
					if((si.flags & RunningServiceInfo.FLAG_PERSISTENT_PROCESS) != 0) {
						// persistent processes are skipped
					} else {
						ServiceEntry entry = new ServiceEntry();
						entry.setClassName(si.service.getShortClassName());
						entry.setProcessName(si.process);
						// activeSince and elapsedRealtime are both in milliseconds; dividing by
						// 1000 gives seconds, for example 3,725,000 ms becomes 3725 s, formatted
						// as "1:02:05".
						entry.setUptime(DateUtils.formatElapsedTime((SystemClock.elapsedRealtime() - (si.activeSince)) / 1000));
					
						entry.setPid(si.pid);
						
						PackageManager pm = context.getPackageManager();
						try{
							// The process name is used as a package name. When they differ,
							// NameNotFoundException leaves sourceDir null.
							PackageInfo packageInfo = pm.getPackageInfo(si.process, 8192);
							entry.setSourceDir(packageInfo.applicationInfo.sourceDir);

						}catch (NameNotFoundException e) {
							
						}
						
						int [] pids = {si.pid};
						// getProcessMemoryInfo returns one MemoryInfo per pid passed, so index 0
						// matches si.pid.
						entry.setPss(am.getProcessMemoryInfo(pids)[0].nativePss);
						
						this.runningServices.add(entry);
					}
				}
			}
			
			serviceEntries = this.runningServices;
		}
		
		return serviceEntries;
	}
	
	
	
	/**
	 * Makes one ProcessEntry per running app process, with its pid, uid, name and memory totals
	 * read one pid at a time.
	 */
	public synchronized List<ProcessEntry> getRunningProcesses(Context context, boolean refresh){
		
		Log.d(TAG, "getRunningProcess");
		
		List<ProcessEntry> processEntries;
		
		if(this.runningProcesses != null && refresh == false)
			processEntries = this.runningProcesses;
		else{
			final ActivityManager am = (ActivityManager)context.getSystemService(Activity.ACTIVITY_SERVICE);

			List<ActivityManager.RunningAppProcessInfo> runningProcesses = am
					.getRunningAppProcesses();


			this.runningProcesses = new ArrayList<ProcessEntry>();

			for (RunningAppProcessInfo ai : runningProcesses) {
				//Process Id.
				int pid = ai.pid;
				//User Id
				int uid = ai.uid;
				
				//Process Name
				String pname = ai.processName;
				
				// Queried with a single pid, so the returned array has one element for this
				// process.
				Debug.MemoryInfo[] memoryInfoArray = am.getProcessMemoryInfo(new int[] { pid });	
				
				//private dirty em memory info
				int privateDirty = memoryInfoArray[0].getTotalPrivateDirty();
				//PSS= Pss(Proportional Set Size) 
				int pss = memoryInfoArray[0].getTotalPss();
		         
				//shared dirty em memory info 
				int sharedDirty = memoryInfoArray[0].getTotalSharedDirty();
				
				//Total Memory
				int totalPrivateDirty = privateDirty + pss + sharedDirty;
				
				ProcessEntry entry = new ProcessEntry();
				entry.setPid(pid);
				entry.setUid(uid);
				entry.setPrivateDirty(privateDirty);
				entry.setPss(pss);
				entry.setSharedDirty(sharedDirty);
				// Stores the sum of the three totals just read; for 1000, 2000 and 500 kB it
				// stores 3500.
				entry.setTotalMemory(totalPrivateDirty);
				
				entry.setProcessName(pname);
				
				this.runningProcesses.add(entry);
			}

			
			processEntries = this.runningProcesses;
		}
		
		return processEntries;
	}

	

	

}
