/*
 * A started service that keeps a logcat process writing Debug-and-above log lines to a rotating
 * file, under a partial wake lock and an ongoing notification with id 155. Both onCreate and
 * onStartCommand call startForegroundCollection and startMonitoring. Each of them is guarded, by
 * notificationShown and the static monitorStarted, so repeated start requests add nothing.
 * Collection sets the paths and acquires the wake lock. A collector thread then kills any leftover
 * logcat owned by this app's user, found by parsing ps output, and launches a new one. Monitoring
 * logs battery broadcasts and, once a minute, the network, GPS and background-data settings.
 * onDestroy undoes both parts.
 */
package com.pelsavio.tmmssuite.supporttool.logcollect.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.CollectLogActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SysLogCollectService extends Service {
	private static final String TAG = "SysLogCollectService";

	/**
	 * Created and acquired in initPaths and released in onDestroy.
	 */
	private PowerManager.WakeLock wakeLock;

	// 1 keeps the log in internal storage, any other value on the SD card
	private int storageMode = 1;

	private static String monitorLogSizeKey = "MONITOR_LOG_SIZE";
	private static String switchLogFileActionKey = "SWITCH_LOG_FILE_ACTION";
	private String logFileBaseName = "Log.log";


	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy-MM-dd HHmmss");

	private String filesDirPath;
	private String logFilePath;

	private String logFileName = "sys_log.txt";

	private boolean collecting = false;

    /**
     * Set by getLogFilePath to the file name in internal-storage mode and to null otherwise.
     */
    private String logFileNameInUse;

	private Process logcatProcess;

	private LogCollectorThread collectorThread = null;

	/**
	 * Makes startForegroundCollection run only once per service instance. It is never reset.
	 */
	private boolean notificationShown = false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (batteryReceiver != null) {
			getApplicationContext().unregisterReceiver(batteryReceiver);
			batteryReceiver = null;
		}
		if (periodicThread != null) {
			periodicThread.interrupt();
			periodicThread = null;
		}
		monitorStarted = false;
		try {
			wakeLock.release();
			killLogcatProcesses();

			if (collectorThread != null)
				collectorThread.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		NotificationManager nm = (NotificationManager) getApplicationContext()
				.getSystemService(NOTIFICATION_SERVICE);
		// Same id as the one posted in startForegroundCollection.
		nm.cancel(155);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForegroundCollection();
		startMonitoring(getApplicationContext());
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		startForegroundCollection();
		startMonitoring(getApplicationContext());
		// START_STICKY asks the system to recreate the service after it is killed. The new
		// instance's onCreate then restarts collection and monitoring.
		return START_STICKY;
	}

	// shows the ongoing notification and starts collecting only once
	private synchronized void startForegroundCollection() {
		if (!notificationShown) {
			notificationShown = true;
			NotificationManager nm = (NotificationManager) getApplicationContext()
					.getSystemService(NOTIFICATION_SERVICE);
			// remove old notification if any
			nm.cancel(155);
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), CollectLogActivity.class);
			intent.addCategory(getApplicationContext().getPackageName());
			PendingIntent pintent = PendingIntent.getActivity(
					getApplicationContext(), 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			Notification note = new NotificationCompat.Builder(getApplicationContext())
					.setTicker(getString(R.string.summary_version))
					.setContentTitle(getString(R.string.summary_version))
					.setContentText(getString(R.string.collecting_log))
					.setSmallIcon(R.drawable.icon_notification)
					.setContentIntent(pintent).setWhen(0).build();
			// Assigning the field replaces every flag set by the builder, leaving only the ongoing
			// flag, so the user cannot swipe the notification away.
			note.flags = Notification.FLAG_ONGOING_EVENT;
			nm.notify(155, note);
			// initPaths must run before the collector thread starts, because startLogcat reads
			// filesDirPath through getLogFilePath.
			initPaths();

			collectorThread = new LogCollectorThread();
			collectorThread.start();
		}
	}

	private void initPaths() {
		filesDirPath = this.getFilesDir().getAbsolutePath();
		logFilePath = filesDirPath + File.separator + logFileBaseName;

		// sdCardLogDir has to be set before ensureDirectories, which builds File objects from both
		// directory paths.
		sdCardLogDir = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "tmms";
		ensureDirectories();
		final PowerManager pm = (PowerManager) getApplicationContext()
				.getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"SysLogCollectService");
		wakeLock.acquire();

		storageMode = defaultStorageMode();

		Log.i(TAG, "onCreate");
	}

	public static int defaultStorageMode() {
		return 1;
	}

	// kills the logcat processes that run under the same user as this app
	private void killLogcatProcesses() {
		if (logcatProcess != null)
			logcatProcess.destroy();

		List<ProcessInfo> processList = parseProcessList(listProcesses());
		String packageName = getPackageName();
		String packageUser = findUserByProcessName(packageName, processList);
		for (ProcessInfo info : processList) {
			if (info.name.toLowerCase().equals("logcat")) {
				if (info.user.equals(packageUser)) {
					android.os.Process.killProcess(Integer.parseInt(info.pid));
				}
			}
		}
	}

	private String findUserByProcessName(String name,
										 List<ProcessInfo> processInfos) {
		for (ProcessInfo info : processInfos) {
			if (info.name.equals(name)) {
				return info.user;
			}
		}
		return null;
	}

	/**
	 * Each row is split on single spaces and the empty pieces are dropped, which collapses runs of
	 * blanks. Only rows with exactly nine fields are kept. For example, "u0_a12  1234  100  12345
	 * 678 ffffffff 00000000 S logcat" gives user u0_a12, pid 1234, ppid 100 and name logcat. Rows
	 * in any other layout are skipped.
	 */
	private List<ProcessInfo> parseProcessList(List<String> ls) {
		List<ProcessInfo> result = new ArrayList<ProcessInfo>();
		// NOTE: The 1st row of the ps output is the header and is skipped.
		for (int i = 1; i < ls.size(); i++) {
			String[] fields = ls.get(i).split(" ");
			List<String> fs = new ArrayList<String>();
			for (String str : fields) {
				if (str != null && str.length() != 0) {
					fs.add(str);
				}
			}

			if (fs.size() == 9) {
				ProcessInfo info = new ProcessInfo();
				info.user = fs.get(0);
				info.pid = fs.get(1);
				info.ppid = fs.get(2);
				info.name = fs.get(8);
				result.add(info);
			}
		}
		return result;
	}

	/**
	 * Holds the text fields exactly as they appear in ps output.
	 */
	class ProcessInfo {
		public String user;
		public String pid;
		public String ppid;
		public String name;

		@Override
		public String toString() {
			return "user=" + user + " pid=" + pid + " ppid=" + ppid + " name="
					+ name;
		}
	}


	/**
	 * stderr is drained on its own thread so that ps cannot block on a full pipe. Only the stdout
	 * reader is joined. A non-zero exit is just logged, and any lines already collected are
	 * returned. If exec fails, proc stays null and the destroy in finally throws, which is caught
	 * and logged, so the method returns an empty list.
	 */
	private List<String> listProcesses() {
		Process proc = null;
		ArrayList<String> result = new ArrayList<String>();
		try {
			proc = Runtime.getRuntime().exec("ps");
			StreamReaderThread err = new StreamReaderThread(proc
					.getErrorStream());
			StreamReaderThread out = new StreamReaderThread(proc
					.getInputStream(), result);
			err.start();
			out.start();
			// waitFor can return before the reader threads finish, so the output reader is
			// joined before result is parsed.
			if (proc.waitFor() != 0) {
				Log.e(TAG, "getAllProcess proc.waitFor() != 0");
			}
			out.join();
		} catch (Exception ex) {
			Log.e(TAG, "getAllProcess failed", ex);
		} finally {
			try {
				proc.destroy();
			} catch (Exception e) {
				Log.e(TAG, "getAllProcess failed", e);
			}
		}
		return result;
	}


	/**
	 * Reads until end of stream. Without an output list, the lines are read and dropped, which
	 * only drains the stream.
	 */
	class StreamReaderThread extends Thread {
		InputStream is;
		List<String> output; // if not null, we write what we read here.

		StreamReaderThread(InputStream is) {
			this.is = is;
		}

		StreamReaderThread(InputStream is, List<String> output) {
			this.is = is;
			this.output = output;
		}

		@Override
		public void run() {
			try {
				InputStreamReader in = new InputStreamReader(is);
				BufferedReader reader = new BufferedReader(in);
				while (true) {
					String line = reader.readLine();
					if (line == null)
						break;
					if (this.output != null) {
						this.output.add(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs once. Existing logcat writers are killed before the new one starts, so a single process
	 * appends to the file. The logcat process keeps running after this thread ends.
	 */
	class LogCollectorThread extends Thread {
		public LogCollectorThread() {
			super("LogCollectorThread");
			Log.d(TAG, "LogCollectorThread is create");
		}

		@Override
		public void run() {
			try {
				killLogcatProcesses();

				startLogcat();

				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * With -f, logcat writes to the file. -r 100 rotates it at 100 KB and -n 1 keeps one rotated
	 * copy, so disk use stays near 200 KB. -v time adds timestamps, and *:D keeps Debug and higher
	 * for every tag. If exec fails, logcatProcess keeps its earlier value and the error is logged.
	 */
	public void startLogcat() {
		List<String> command = new ArrayList<String>();
		command.add("logcat");
		command.add("-f");
		command.add(getLogFilePath());
		command.add("-n");
		command.add("1");
		command.add("-r");
		command.add("100");
		command.add("-v");
		command.add("time");
		command.add("*:D");

		try {
			logcatProcess = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
		} catch (Exception e) {
			Log.e(TAG, "CollectorThread == >"+e.getMessage(), e);
		}
	}

	private String sdCardLogDir;

	/**
	 * Both modes use the same file name, giving either <filesDir>/sys_log.txt or <external
	 * storage>/tmms/sys_log.txt. As a side effect it sets logFileNameInUse.
	 */
	public String getLogFilePath() {
		ensureDirectories();

		if (storageMode == 1) {
		    logFileNameInUse = logFileName;
			Log.d(TAG, "Log stored in memory, the path is:"+filesDirPath
			        + File.separator +logFileName);
			return filesDirPath + File.separator + logFileName;
		} else {
            logFileNameInUse = null;
            Log.d(TAG, "Log stored in SDcard, the path is:"+sdCardLogDir
                    + File.separator + logFileName);
			return sdCardLogDir + File.separator + logFileName;
		}
	}

	/**
	 * The internal directory gets a second mkdirs attempt if the first fails. The external
	 * directory is created only when the storage state is MEDIA_MOUNTED.
	 */
	private void ensureDirectories() {
		File dir = new File(filesDirPath);
		if (!dir.isDirectory()) {
			if (!dir.mkdirs()) {
				dir.mkdirs();
			}
		}
		String sdS = Environment.getExternalStorageState();
		if (sdS.equals(Environment.MEDIA_MOUNTED)) {
			File dir1 = new File(sdCardLogDir);
			if (!dir1.isDirectory()) {
				dir1.mkdirs();
			}
		}
	}


	/**
	 * Set in startMonitoring and read by logGpsStatus from the periodic thread.
	 */
	public static LocationManager locationManager;
    public static boolean monitorStarted = false;
    private BatteryReceiver batteryReceiver;
    private Thread periodicThread;

    /**
     * monitorStarted is static, so the receiver and the minute loop are started once per process,
     * not per service instance, and are stopped by onDestroy.
     */
    private void startMonitoring(Context context) {
        if (monitorStarted) {
            return;
        }
        monitorStarted = true;
    	locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	batteryReceiver = new BatteryReceiver();
    	// onDestroy unregisters through getApplicationContext(), so the receiver has to be
    	// registered on that same application context, as onCreate and onStartCommand pass it.
    	context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    	startPeriodicLogging();
    }
    
    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest value at
     * once. Missing extras default to level 0 and scale 100, so level 45 with scale 100 logs
     * "level:45  scale:100".
     */
    class BatteryReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
	            int level = intent.getIntExtra("level", 0);
	            int scale = intent.getIntExtra("scale", 100);
	            Log.d(TAG, "level:"+level+"  scale:"+scale);
	        }
		}
    	
    }
    
    /**
     * The first check reports the active network of any type under the WIFI label. A null active
     * network means no network is up. getNetworkInfo for TYPE_MOBILE is null on devices without
     * mobile data.
     */
    public void logNetworkStatus() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
    	 
    	if (networkInfo != null) {
    		Log.d(TAG, "WIFI status, availabe:"+networkInfo.isAvailable()+"  connected:"+networkInfo.isConnected());
    	} else {
    		Log.d(TAG, "WIFI is disabled");
    	}
    	
    	NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	if (mobNetInfo != null) {
    		Log.d(TAG, "Mobile network status, availabe:"+mobNetInfo.isAvailable()+"  connected:"+mobNetInfo.isConnected());
    	} else {
    		Log.d(TAG, "Mobile network is disabled");
    	}
	}
    
    /**
     * locationManager is set in startMonitoring before the periodic thread starts, so it is
     * non-null on that thread.
     */
    public void logGpsStatus() {
    	Log.d(TAG, "GPS status, GPS:"+locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)+"  Network:"+locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
    
    public void logBackgroundDataStatus() {
    	ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
    	Log.d(TAG, "BackDataSync status:"+connectivityManager.getBackgroundDataSetting());
    }
    
    /**
     * The loop ends only when sleep throws InterruptedException. An interrupt that arrives while
     * the status calls are running leaves the interrupt flag set, and the next sleep then throws
     * at once, ending the thread.
     */
    public void startPeriodicLogging() {
    	periodicThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// This loop ends once the thread is interrupted.
				while (true) {
					logNetworkStatus();
			    	logGpsStatus();
			    	logBackgroundDataStatus();
	    			try {
	    				// sleep 1 minute
						Thread.sleep(60*1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Log.d(TAG, "sleep throws exception");
						return;
					}	
				}
			}
    		
    	});
    	periodicThread.start();
    }
}
