/*
 * Manages a native monitor executable that runs beside the app. createMonitorEnvironment copies a
 * packaged library into the files directory as an executable named monitor, with an empty pid
 * file. startMonitor clears stale processes and launches that executable, and killMonitor sends
 * kill -9 to whatever pid the pid file holds. Process discovery runs listProcesses for raw ps
 * lines, then parseProcessList for ProcessInfo rows, which killStaleProcesses filters via
 * findUserByName. The files directory is the state these calls share, so startMonitor launches
 * nothing until createMonitorEnvironment has produced the monitor file.
 */
package com.pelsavio.tmmssuite.enterprise.service;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MonitorControl {
	private static final String TAG = LogTagUtil.getLogTag(MonitorControl.class);
	public static boolean running = false;

	/*
	 * This method will start monitor process.
	 */
	public static void startMonitor(Context context) {
		// Stale processes are cleared before the existence check, so they are killed even when
		// there is no monitor file to launch.
		List<ProcessInfo> currProcessList = parseProcessList(listProcesses());
		killStaleProcesses(context, currProcessList);

		Log.d(TAG, "start monitor");
		Log.d(TAG, "startMonitor");

		File monitorFile = new File(context.getFilesDir(), "monitor");

		if (!monitorFile.exists()) {
			Log.e(TAG, "monitor file could not be found when be started "
					+ monitorFile.getAbsolutePath());
			return;
		}

		Process pr = null;

		// Runtime.exec(String) splits the joined text on whitespace, so the single-space parts
		// only separate arguments and an empty user id adds none; path, pid 4321, package, files
		// dir and user 0 become five arguments.
		String[] commandParts = new String[9];
		String currentUserId = getCurrentUserId();
		try {
			commandParts[0] = monitorFile.getAbsolutePath();
			commandParts[1] = " ";
			commandParts[2] = String.valueOf(android.os.Process.myPid());
			commandParts[3] = " ";
			commandParts[4] = context.getPackageName();
			commandParts[5] = " ";
			commandParts[6] = context.getFilesDir().toString();
			commandParts[7] = " ";
			commandParts[8] = (currentUserId.isEmpty() ? "" : " " + currentUserId);

			String str = TextUtils.join("", commandParts);
			pr = Runtime.getRuntime().exec(str);
			// waitFor blocks the calling thread until the monitor process exits; destroy in
			// finally releases the Process whether or not the wait completed.
			pr.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			if (pr != null) {
				pr.destroy();
			}
		}

		return;
	}

	/**
	 * Calls the static UserHandle.myUserId by reflection on API 17 and higher and returns it as
	 * text, for example "0". Below 17, or when any reflection step throws, it returns an empty
	 * string, which startMonitor turns into no user argument.
	 */
	private static String getCurrentUserId() {
		if (Build.VERSION.SDK_INT >= 17) {
			int currentUserId = 0;
			try {
				Class<?> userHandleClass = Class.forName("android.os.UserHandle");
				Method getUserIdMethod = userHandleClass.getDeclaredMethod("myUserId");
				currentUserId = ((Integer) getUserIdMethod.invoke(null)).intValue();
				Log.d(TAG, "monitor run as user " + currentUserId);
				return String.valueOf(currentUserId);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	/*
	 * This method will try to kill the monitor process.
	 */
	public static void killMonitor(Context context) {
		Process process = null;

		// Without an existing, non-empty pid file the method only logs and returns, running no
		// kill command.
		File monitorPid = new File(context.getFilesDir(), "pid");

		if (!monitorPid.exists()) {
			Log.e(TAG, "monitor pid could not be found when be killed "
					+ monitorPid.getAbsolutePath());
			return;
		}

		FileInputStream fis = null;
		try {
			fis = context.openFileInput("pid");
			// At most 60 bytes are read in one call and used verbatim as the kill argument; exec's
			// whitespace splitting drops a trailing newline, so "1234\n" becomes kill -9 1234.
			byte[] buffer = new byte[60];
			int len = fis.read(buffer);
			if (len <= 0) {
				Log.e(TAG, "monitor pid file is empty " + monitorPid.getAbsolutePath());
				return;
			}
			String pidStr = new String(buffer, 0, len);
			Log.d(TAG, "monitor pid is " + pidStr);
			process = Runtime.getRuntime().exec("kill -9 " + pidStr);
			process.waitFor();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (process != null) {
				process.destroy();
			}
		}

		return;
	}

	public static void createMonitorEnvironment(Context context) {
		Log.d(TAG, "createMonitorEnvironment");

		String version = VersionInfo.getVersion();
		String versionStored = RegisterSharedPreferencesHandler
				.getCurrentProductVersion(context);
		// A stored version equal to the running one is taken to mean the environment exists, so
		// copying and chmod are skipped.
		if (versionStored.equals(version)) {
			return;
		}

		String path = context.getFilesDir().getAbsolutePath();
		// The lib directory is taken as a sibling of the files directory: for
		// /data/data/pkg/files, lastIndexOf("/") cuts back to /data/data/pkg, giving
		// /data/data/pkg/lib/libmonitor.so.
		int index = path.lastIndexOf("/");
		String monitorPath = path.substring(0, index) + "/lib/libmonitor.so";
		FileOutputStream fos = null;
		FileInputStream fis = null;

		try {
			Thread.sleep(2000);
			byte[] buffer = new byte[1024];
			fis = new FileInputStream(monitorPath);
			// MODE_PRIVATE replaces any earlier monitor file; the loop copies 1024-byte chunks
			// until read returns -1.
			fos = context.openFileOutput("monitor", Context.MODE_PRIVATE);

			int sz = -1;
			while ((sz = fis.read(buffer)) != -1) {
				fos.write(buffer, 0, sz);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		File monitor = new File(context.getFilesDir(), "monitor");
		// This check runs even when the copy failed, so a monitor file left from an earlier run
		// still gets the pid file and permissions.
		if (monitor.exists()) {
			// chmod 770 the monitor binary and its pid file
			File pid = new File(context.getFilesDir(), "pid");
			try {
				pid.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			Process pr1 = null;
			Process pr2 = null;
			try {
				pr1 = Runtime.getRuntime().exec("chmod 770 " + monitor.getAbsolutePath());
				pr1.waitFor();
				pr2 = Runtime.getRuntime().exec("chmod 770 " + pid.getAbsolutePath());
				pr2.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (pr1 != null) {
					pr1.destroy();
				}

				if (pr2 != null) {
					pr2.destroy();
				}
			}
		} else {
			Log.e(TAG, "monitor file could not be created");
		}
	}

	static class ProcessInfo {
		public String user; // is string 'user' of ps.
		public String pid; // is string 'pid' of ps.
		public String ppid; // is string 'ppid' of ps.
		public String name; // is string 'cmd' of ps.

		@Override
		public String toString() {
			return "user=" + this.user + " pid=" + this.pid + " ppid=" + this.ppid + " name="
					+ this.name;
		}
	};

	/**
	 * Reads a stream line by line to its end; with the one-argument constructor lines are
	 * discarded, which still drains the stream so the child cannot stall on a full pipe.
	 */
	static class StreamReaderThread extends Thread {
		InputStream stream;
		List<String> list;

		StreamReaderThread(InputStream input) {
			this.stream = input;
		}

		StreamReaderThread(InputStream input, List<String> outputList) {
			this.stream = input;
			this.list = outputList;
		}

		@Override
		public void run() {
			InputStreamReader isr = new InputStreamReader(this.stream);
			BufferedReader br = new BufferedReader(isr);
			String line;
			try {
				while ((line = br.readLine()) != null) {
					if (list != null) {
						list.add(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					br.close();
					isr.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Kills "sh", "app_process" and com.pelsavio ...monitor processes owned by the same user as
	 * this package. If the package is not in the list, the user is null and nothing matches.
	 */
	private static void killStaleProcesses(Context context, List<ProcessInfo> currProcessList) {
		// The user owning the row whose name exactly equals the package name is taken as this
		// app's user.
		String userOfMssuite = findUserByName(context.getPackageName(), currProcessList);
		for (ProcessInfo processInfo : currProcessList) {
			// Names are lower-cased first, so SH or App_Process also match, while the user must
			// match exactly.
			if (processInfo.name.toLowerCase().equals("sh") && processInfo.user.equals(userOfMssuite)) {
				android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
				Log.d(TAG, "kill sh process: " + "pid =" + processInfo.pid + ", name = "
						+ processInfo.name);
			}
			if (processInfo.name.toLowerCase().equals("app_process") && processInfo.user.equals(userOfMssuite)) {
				android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
				Log.d(TAG, "kill sh process: " + "pid =" + processInfo.pid + ", name = "
						+ processInfo.name);
			}
			if (processInfo.name.toLowerCase().startsWith("/data/data/com.pelsavio")
					&& processInfo.name.toLowerCase().endsWith("monitor")
					&& processInfo.user.equals(userOfMssuite)) {
				android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
				Log.d(TAG, "kill old monitor process: " + "pid =" + processInfo.pid + ", name = "
						+ processInfo.name);
			}
		}
	}

	/**
	 * Returns the user of the first row whose name equals targetName case-sensitively, or null
	 * when nothing matches or the list is empty.
	 */
	public static String findUserByName(String targetName, List<ProcessInfo> processList) {
		for (ProcessInfo item : processList) {
			if (item.name.equals(targetName)) {
				return item.user;
			}
		}
		return null;
	}

	/**
	 * Skips the first line as the ps header, splits the rest on spaces and drops the empty tokens
	 * repeated spaces produce. Only nine-token rows are kept, reading tokens 0, 1, 2 and 8 as
	 * user, pid, ppid and name: "u0_a5 812 1 1024 512 ffffffff 00000000 S sh" gives user u0_a5,
	 * pid 812, ppid 1, name sh. Rows with other counts, such as names containing spaces, are
	 * dropped.
	 */
	public static List<ProcessInfo> parseProcessList(List<String> psInfo) {
		List<ProcessInfo> processList = new ArrayList<>();

		for (int i = 1; i < psInfo.size(); i++) {
			String str = psInfo.get(i);
			String[] elements = str.split(" ");
			List<String> filteredElements = new ArrayList<>();
			for (String element : elements) {
				if (!element.isEmpty()) {
					filteredElements.add(element);
				}
			}
			if (filteredElements.size() == 9) {
				ProcessInfo processInfo = new ProcessInfo();
				processInfo.user = filteredElements.get(0);
				processInfo.pid = filteredElements.get(1);
				processInfo.ppid = filteredElements.get(2);
				processInfo.name = filteredElements.get(8);
				processList.add(processInfo);
			}
		}
		return processList;
	}

	/**
	 * Returns ps stdout lines, header included, while stderr is drained on its own thread. On any
	 * exception the lines gathered so far are returned, possibly none; a non-zero exit status is
	 * only logged.
	 */
	public static List<String> listProcesses() {
		List<String> processList = new ArrayList<>();
		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("ps");
			StreamReaderThread errReader = new StreamReaderThread(proc.getErrorStream());
			StreamReaderThread outputReader = new StreamReaderThread(proc.getInputStream(),
					processList);
			errReader.start();
			outputReader.start();
			// waitFor does not join the reader threads, so the output reader is joined before the
			// list is returned.
			int ret = proc.waitFor();
			outputReader.join();
			if (ret != 0) {
				Log.e(TAG, "getAllProcess proc.waitFor() != 0");
			}
		} catch (Exception e) {
			Log.e(TAG, "getAllProcess failed", e);
		} finally {
			if (proc != null) {
				try {
					proc.destroy();
				} catch (Exception e) {
					Log.e(TAG, "getAllProcess failed", e);
				}
			}
		}
		return processList;
	}
}
