/*
 * Installs pushed apps (web shortcuts, downloaded native apks, store apps and Knox container apps)
 * from a background service driven by intents whose "command" extra holds a Command ordinal.
 * onStart either builds one installer from the intent's extras (SPECIFIC_PUSH) or loads every
 * pending item from AppPushDatabase (START_PUSH, START_PUSH_MANUAL), queues the installers and
 * starts up to three at a time. TASK_COMPLETE and TASK_CANCLE intents carrying a taskId free a
 * slot, record a completed download in the database and start the next queued installer. After
 * every command, if nothing is running, the service may post an install notification and then
 * stops itself.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.KnoxPolicy;
import com.pelsavio.tmmssuite.util.AppUtils;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class AppPushService extends Service {
	private static final String TAG = "AppPushService";
	/**
	 * Set to true by START_PUSH_MANUAL and to false by START_PUSH before the apps are queued;
	 * being public static, it is shared across the process rather than held per service instance.
	 */
	public static boolean manualPush = false;
	
	public static void setManualPush(boolean value) {
		manualPush = value;
	}
	
    /**
     * Maps taskId to installer so TASK_COMPLETE can look up the package name and local file of the
     * task that finished.
     */
    private Map<Integer, AppInstaller> installers;
    /**
     * Installers waiting for a free slot; onCreate gives it a capacity of 20.
     */
    private ArrayBlockingQueue<AppInstaller> pendingQueue; 
    /**
     * Count of started installers: startNextTask raises it, and each TASK_COMPLETE or TASK_CANCLE
     * lowers it by one.
     */
    private AtomicInteger runningTasks = new AtomicInteger(0);

    /**
     * Commands travel as ordinals in the "command" extra, so the order of these constants is what
     * sender and onStart agree on; NULL at index 0 is the fallback.
     */
    public enum Command {
		NULL,
		START_PUSH, START_PUSH_MANUAL, SPECIFIC_PUSH,
		TASK_COMPLETE, TASK_CANCLE, RELEASE_MUTEX;
		
		/**
		 * An out-of-range index, such as -1 or 7 with seven constants, gives NULL instead of
		 * throwing.
		 */
		public static Command fromOrdinal(int ordinal) {
			Command[] array = Command.values();
		    if (ordinal >= 0 && ordinal < array.length) {
		        return array[ordinal];
		    }
		    return NULL;
		}
    }
    
    /**
     * Names of these constants are sent in the "category" extra and parsed back with valueOf.
     */
    public enum AppCategory {
    	WEBCLIP, NATIVEAPP, STOREAPP, EXTERNALAPP    	
    }
	
	public AppPushService() {
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound.
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		installers = new HashMap<Integer, AppInstaller>();
        // enqueue uses offer, so when 20 installers are already waiting, any further installer is
        // dropped.
        pendingQueue = new ArrayBlockingQueue<AppInstaller>(20);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		if (intent != null) {
			final Command defaultCommand = Command.NULL;
			// An intent without a "command" extra decodes to NULL, so only the idle check after
			// the switch runs.
			int commandIndex = intent.getIntExtra("command", defaultCommand.ordinal());
			Command cmd = Command.fromOrdinal(commandIndex);
			Log.d(TAG, "Command = " + cmd.name());
			switch(cmd) {
			case SPECIFIC_PUSH:
   	 			String categoryName = intent.getStringExtra("category");
   	 			// valueOf throws IllegalArgumentException for a name that is not a constant and
   	 			// NullPointerException when the extra is missing.
   	 			AppCategory category = AppCategory.valueOf(categoryName);
				AppInstaller installer = null;

   	 			// Only WEBCLIP and STOREAPP build an installer; NATIVEAPP and EXTERNALAPP leave it
   	 			// null, so nothing is queued.
   	 			if (category == AppCategory.WEBCLIP) {
   	 				installer = new AppInstaller.ShortcutInstaller(this,
   	 						intent.getStringExtra("name"),
   	 						intent.getStringExtra("url"),
   	 						intent.getStringExtra("link"));
   	 			} else if (category == AppCategory.STOREAPP) {
   	 				installer = new AppInstaller.UpgradeInstaller(this,
   	 						intent.getStringExtra("packageName"),
   	 						intent.getStringExtra("link"));
   	 			}
				
				if (installer != null) {
					enqueue(installer);
					// If three tasks are already running, the new installer waits in the queue
					// until a completion or cancel frees a slot.
					startNextTask();
				}
				break;
				
			case START_PUSH:
				// A full push starts only when idle, because each call to loadPendingInstallers
				// builds fresh installers and would queue the same apps again while earlier tasks
				// run.
				if (runningTasks.intValue() == 0) {
					setManualPush(false);
			        queueAllApps();
			        // The cleanup runs on its own thread, so it overlaps with the tasks started
			        // just above.
			        cleanStaleRecords(this, this.getPackageManager());
				} else {
					Log.d(TAG, String.format("Service already run  %d tasks, return.", runningTasks.intValue()));
				}
				
				break;
				
			case START_PUSH_MANUAL:
				if (runningTasks.intValue() == 0) {
					setManualPush(true);
			        queueAllApps();
			        cleanStaleRecords(this, this.getPackageManager());
				} else {
					Log.d(TAG, String.format("Service already run  %d tasks, return.", runningTasks.intValue()));
				}
				
				break;
				
			case TASK_COMPLETE:
			case TASK_CANCLE:
				// A missing taskId reads as 0; the slot is still freed, but nothing is recorded.
				int taskId = intent.getIntExtra("taskId", 0);
				if (taskId > 0 && cmd == Command.TASK_COMPLETE) {
					AppInstaller task = installers.get(taskId);
					if (task != null) {
						AppPushDatabase database = AppPushDatabase.getInstance(this);
						// Exact class comparison: only these three installer classes record a
						// result, and a ShortcutInstaller completion records nothing.
						if(task.getClass() == AppInstaller.DownloadTask.class)
						{
							database.updateNativeLocate(task.packageName, task.localFile);
						}
						else if(task.getClass() == AppInstaller.UpgradeInstaller.class)
						{
							database.saveStoreApp(task.fileName, task.packageName, task.localFile);
						}
						else if(task.getClass() == AppInstaller.KnoxInstaller.class)
						{
							database.markKnoxDownloaded(task.packageName, task.localFile.toString());
						}
						database.close();
					}
				}
				
				// Every completion or cancel lowers the count, so each must match exactly one
				// started task or the count can fall below zero.
				runningTasks.decrementAndGet();
				startNextTask();
				break;
				
			case RELEASE_MUTEX:
				break;
				
			default:
				break;
			}
			
			// Also runs after START_PUSH when nothing was pending: the count stays 0, so the
			// service stops at once.
			if (runningTasks.intValue() == 0) {
			    // should show install notification if there any apps haven't been installed
			    checkPendingInstalls(this);
			    
				Log.d(TAG, "No task, service stop");
				stopSelf();
			}
		}
	}

	/**
	 * Puts in the extras that the SPECIFIC_PUSH branch reads to build a ShortcutInstaller.
	 */
	public static void startWebClipPush(Context context, String name, String url, String link) {
		Intent intent = new Intent(context, AppPushService.class);
		intent.putExtra("url", url);
		intent.putExtra("link", link);
		intent.putExtra("name", name);
		intent.putExtra("category", AppCategory.WEBCLIP.name());
		intent.putExtra("command", Command.SPECIFIC_PUSH.ordinal());
		context.startService(intent);
	}

	public static void startStoreAppPush(Context context, String packageName, String link) {
		Intent intent = new Intent(context, AppPushService.class);
		intent.putExtra("packageName", packageName);
		intent.putExtra("link", link);
		intent.putExtra("category", AppCategory.STOREAPP.name());
		intent.putExtra("command", Command.SPECIFIC_PUSH.ordinal());
		context.startService(intent);
	}
	
	/**
	 * Posts the notification when at least one native app has a downloaded apk matching its
	 * package and version but is not installed at that version, or when any external app is not
	 * installed at its version; each loop stops at its first hit.
	 */
	public static void checkPendingInstalls(Context context) {
	    boolean needInstalls = false;
	    AppPushDatabase database = AppPushDatabase.getInstance(context);
	    
	    // check native apps: a downloaded, verified apk still waiting to be installed
	    for (AppPushDatabase.PushEntry push: database.getNativeApps()) {
	        // Cheap checks come first; the archive is parsed only when the entry has a non-empty
	        // locate path that exists on disk.
	        if (!AppUtils.isAppInstalledWithVersion(context.getPackageManager(), push.packageName, push.version)
	                && push.locate != null && push.locate.length() > 0 && new File(push.locate).exists()
	                && isApkDownloaded(context, push.locate, push.packageName, push.version)) {
	            Log.d(TAG, String.format("package[%s] has downloaded", push.packageName));
	            needInstalls = true;
	            break;
	        }
	    }
	    
	    // check external apps
	    if (!needInstalls) {
	    	for (AppPushDatabase.PushEntry push: database.getExternalApps()) {
	        	if (!AppUtils.isAppInstalledWithVersion(context.getPackageManager(), push.packageName, push.version)) {
	            	needInstalls = true;
	            	break;
	        	}
	    	}
	    }

	    database.close();
	    
	    if (needInstalls) {
	        Log.d(TAG, "need show notification to install");
	        showInstallNotification(context);
	    }
	}

	/**
	 * Builds one installer for each item still to be done: web clips without a launcher shortcut
	 * of the same name, native apps neither installed at their version nor already downloaded, and
	 * Knox apps with NONE status when a Knox 2 or later container is valid.
	 */
	public static Set<AppInstaller> loadPendingInstallers(Context context) {
	    AppPushDatabase database = AppPushDatabase.getInstance(context);
	    AppInstaller installer;
	    
   		Set<AppInstaller> apps = new HashSet<AppInstaller>();
	    for (AppPushDatabase.PushEntry push: database.getWebClips()) {
	        Log.d(TAG, String.format("%s : name[%s], url[%s], icon[%s]",
	                push.key, push.name, push.url, push.icon));
	        
	        if (AppUtils.isShortcutOnLauncher(context.getContentResolver(), push.name)) {
	            Log.d(TAG, String.format("webclip[%s] has installed", push.name));
	            continue;
	        }

	        installer = new AppInstaller.ShortcutInstaller(context, push.name, push.url, push.icon);
	        apps.add(installer);
	    }

	    for (AppPushDatabase.PushEntry push: database.getNativeApps()) {
	        Log.d(TAG, String.format("%s : file[%s], pkgname[%s], version[%s]",
	                push.key, push.file, push.packageName, push.version));
	        
	        if (AppUtils.isAppInstalledWithVersion(context.getPackageManager(), push.packageName, push.version)) {
	            Log.d(TAG, String.format("package[%s] has installed", push.packageName));
	            continue;
	        }
	        
	        // A matching downloaded apk is not fetched again; checkPendingInstalls prompts the
	        // user to install it instead.
	        if (push.locate != null && push.locate.length() > 0 && new File(push.locate).exists()) {
    	        if (isApkDownloaded(context, push.locate, push.packageName, push.version)) {
        	        Log.d(TAG, String.format("package[%s] has downloaded", push.packageName));        	        
        	        continue;
    	        }
	        }
	        
	        // A missing path, a missing file or an apk whose package or version differs all lead
	        // to a fresh download.
	        apps.add(new AppInstaller.DownloadTask(context, push.packageName, push.file));
	    }
	    
		if (KnoxManager.isContainerValid(context) && KnoxManager.isKnox2OrLater()) {
			for (AppPushDatabase.PushEntry push: database.getKnoxApps()) {
			    Log.d(TAG, String.format("Knox app : file[%s], pkgname[%s], version[%s]",
			            push.file, push.packageName, push.version));
			    if (push.status == AppPushDatabase.KnoxStatus.NONE.ordinal()) {
			    	apps.add(new AppInstaller.KnoxInstaller(context, push.packageName, push.file));
			    }
			}
		}
		
	    database.close();
	    return apps;
	}
	
	private void queueAllApps() {
		final Context context = this;
		Set<AppInstaller> apps = loadPendingInstallers(context);
		
		Log.d(TAG, "apps list: " + apps.size());
		if (apps.size() > 0) {
			// Enqueue and start alternate: with 30 apps, the first three start at once (count 0,
			// 1, 2), the next 20 wait in the queue, and the last 7 are dropped by offer.
			for (AppInstaller installer: apps) {				
				enqueue(installer);
				startNextTask();
			}
		}
	}
	
	/**
	 * Only installers the queue accepted go into the map, so a dropped installer can never be
	 * matched by taskId.
	 */
	private void enqueue(AppInstaller taskInfo) {
		if (pendingQueue.offer(taskInfo)) {
			installers.put(taskInfo.taskId, taskInfo);
		}
	}
	
	/**
	 * Synchronized so that the check and the increment act together; allowing a start while the
	 * count is 0, 1 or 2 caps running tasks at three.
	 */
	private synchronized void startNextTask() {
		if (runningTasks.get() <= 2) {
			AppInstaller taskInfo = pendingQueue.poll();
			if (taskInfo != null) {
				taskInfo.start();
				runningTasks.incrementAndGet();
			}
		}
	}

	/**
	 * Parses the archive at localFile and returns true only when its package name and versionName
	 * equal the expected ones; a null expected value or an unparsable file gives false.
	 */
	public static boolean isApkDownloaded(
	        Context context,
	        String localFile,
	        String packageName,
	        String versionName)
	{
	    boolean available = false;
	    
	    PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(localFile,
	            PackageManager.GET_ACTIVITIES);
	    
	    if (packageInfo != null && localFile != null) {
	    	if (packageName != null && versionName != null) {
		        ApplicationInfo appInfo = packageInfo.applicationInfo;
		        appInfo.sourceDir = localFile;
		        appInfo.publicSourceDir = localFile;
		        String s_packageName = appInfo.packageName;
		        String s_versionName = packageInfo.versionName;        
		        if (s_packageName.equals(packageName) && s_versionName.equals(versionName)) {
		            available = true;
		        }
	    	}
	    }
	    
	    return available;
	}
	
    /**
     * On a new thread: deletes apk files of native apps that are installed at their version or
     * missing from AppUtils.appPushEntries, marks installed store apps and deletes their files,
     * and completes pending Knox installs.
     */
    public static void cleanStaleRecords(final Context context, final PackageManager pm) {
    	new Thread(new Runnable() {
    		public void run() {
    		    final AppPushDatabase database = AppPushDatabase.getInstance(context);
    		    String logformat = "clean package[%s], file[%s]";
    		    
    		    for (AppPushDatabase.PushEntry push: database.getNativeApps()) {
    		        if (AppUtils.matchInstalledVersion(pm, push.packageName, push.version)) {
    		            Log.d(TAG, String.format(logformat, push.packageName, push.locate));
    		            if (push.locate != null) {
                            deleteLocalFile(push.locate);
    		            }
    		        }
    		        // Independent of the version check above; if both match, the second delete is
    		        // a no-op because deleteLocalFile checks that the file exists.
    		        if (!AppUtils.hasPushEntry(push.packageName, AppUtils.appPushEntries)) {
    	                Log.d(TAG, String.format(logformat, push.packageName, push.locate));
    	                if (push.locate != null) {
    	                    deleteLocalFile(push.locate);
    	                }
    	            }
    		    }
    	
    		    // Clean the record after app is installed.
    		     
    		    // handle store link
    		    for (AppPushDatabase.PushEntry push: database.getStoreApps()) {
    		        if (AppUtils.isAppInstalled(pm, push.packageName)) {
    		            Log.d(TAG, String.format(logformat, push.packageName, push.locate));
    		            
    		            database.markStoreInstalled(push.packageName);
    		            
    		            if (push.locate != null) {
                            deleteLocalFile(push.locate);
    		            }
    		        }
    		    }
    	
    			// Knox
    			if (KnoxManager.isContainerValid(context)) {
    				if (KnoxManager.isKnox2OrLater()) {
    					KnoxPolicy knoxPolicy = KnoxManager.getPolicy();
    					int containerId = KnoxManager.getContainerId(context);
    					for (AppPushDatabase.PushEntry push: database.getKnoxApps()) {
    					    // Only entries already downloaded but not installed are handled; a
    					    // download has to finish first, and TASK_COMPLETE marks it.
    					    if (push.status == AppPushDatabase.KnoxStatus.DOWNLOADED_BUT_NOTINSTALLED.ordinal()) {
    					        if (knoxPolicy.isApplicationInstalled(context, containerId, push.packageName, push.version)) {
    					            deleteLocalFile(push.locate);
    	                            database.markKnoxInstalled(push.packageName);
    					        }
    					        else
    					        {
    					        	// After a reported success, installation is checked again
    					        	// before marking, so an entry not found at its version stays
    					        	// pending for the next run.
    					        	boolean isSuccess = knoxPolicy.installApplication(context, containerId, push.locate, push.packageName);
    				
    					        	if (isSuccess == false) {
    					        		Log.e(TAG, "Faile to install apk in knox: " + push.packageName);
    					        	} else if (knoxPolicy.isApplicationInstalled(context, containerId, push.packageName, push.version)) {
    					        		deleteLocalFile(push.locate);
    					        		database.markKnoxInstalled(push.packageName);
    					        	}
    					        }
    					    }
    					}			
    				}
    			}
    		    
    		    // Closed on the worker thread once all three groups are processed.
    		    database.close();
    		}
    	}).start();
    }
    
    public static void startPush(Context context) {
    	Intent intent = new Intent(context, AppPushService.class);
    	intent.putExtra("command", Command.START_PUSH.ordinal());
    	context.startService(intent);
    }
    
    /**
     * The result of delete is ignored; a file that cannot be removed stays until a later cleanup.
     */
    private static void deleteLocalFile(String fullname) {
        File df = new File(fullname);
        if (df.exists()) {
            df.delete();
        }
    }
    
    private static void showInstallNotification(final Context context) {
        final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent();
        intent.setClassName(context, "com.pelsavio.tmmssuite.enterprise.ui.RequiredAppsActivity");

        // Used as both the PendingIntent request code and the notification id, so repeated calls
        // replace one notification instead of stacking new ones.
        final int requestID = 3683221;
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                requestID,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getString(R.string.apps_need_install);
        String text = context.getString(R.string.apps_need_install_content);
        
        Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(R.drawable.ico_notification_list_ongoing)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(pendingIntent)
            .build();
        // Assignment replaces every flag the builder set with auto-cancel alone, so tapping the
        // notification dismisses it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        nm.notify(requestID, notification);
    }
}
