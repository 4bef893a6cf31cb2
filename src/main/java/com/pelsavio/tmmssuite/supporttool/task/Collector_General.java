/*
 * Collects a full debug log for a LogTask. start() kills earlier logcat processes run by this
 * app's user, creates the log directory, writes device_info.txt, and launches logcat at debug
 * level writing into sys_log.txt. After one second it starts a checker thread. The checker polls
 * the log file every 5 seconds. At 5 MB it broadcasts a stop intent and clears a flag on a
 * settings screen by reflection. Finding logcat processes means running ps, draining its two
 * streams on separate threads, and parsing fixed-column lines. stop() kills logcat and clears the
 * volatile collecting flag that ends the checker loop. The saveToLocal methods zip the results
 * through FileUtil.
 */
package com.pelsavio.tmmssuite.supporttool.task;

import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.task.base.LogTask;
import com.pelsavio.tmmssuite.supporttool.util.FileUtil;
import com.pelsavio.tmmssuite.supporttool.util.LogTagHelper;
import com.pelsavio.tmmssuite.supporttool.util.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Collector_General extends LogTask {

	private final String TAG = LogTagHelper.getTag(Collector_General.class);

	private Process logcatProcess;
	private String logDir;
	/**
	 * Starts true. Volatile because the checker thread reads it while stop() and setCollecting()
	 * write it from elsewhere.
	 */
	private volatile boolean collecting = true;

	public void start() {
		try {
			// Order matters: earlier logcat processes are killed first, and the directory must
			// exist before the device info file is written and logcat is pointed at it with -f.
			killLogcatProcesses();
			prepareLogDir();
			writeDeviceInfo();
			startLogcat();
			// Gives logcat time to create the file before the checker looks for it. The checker
			// waits a further 3 seconds if the file is still missing.
			Thread.sleep(1000);
			startSizeChecker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCollecting(boolean collecting) {
		this.collecting = collecting;
	}

	public void stop() {
		Logger.log(TAG, "stop collect debug log");
		killLogcatProcesses();
		collecting = false;
	}

	private void writeDeviceInfo() {
		Log.d(TAG, "start collect device info");
		ArrayList<String> deviceInfo = new ArrayList<String>();
		collectDeviceInfo(deviceInfo, false);
		// Entries are joined with no separator, so any line breaks must come from the entries
		// themselves.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < deviceInfo.size(); i++) {
			sb.append(deviceInfo.get(i));
		}

		String filePath = logDir + File.separator + "device_info.txt";
		FileOutputStream fos = null;
		try {
			File f = new File(filePath);
			// An existing file is deleted, so each start replaces the earlier device info.
			if (f.exists() && f.isFile()) {
				f.delete();
			}
			fos = new FileOutputStream(f);
			// Encoded with the platform default charset.
			fos.write(sb.toString().getBytes());
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found exception, file path is " + filePath);
			e.printStackTrace();
		} catch (IOException e) {
			Log.d(TAG, "IOException when write file");
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void prepareLogDir() {
		FileUtil fUtil = new FileUtil(getContext());
		logDir = fUtil.getLogDir();
		File f = new File(logDir);
		if (f.isDirectory()) {

		} else {
			// A failed mkdirs() is tried one more time.
			if (!f.mkdirs()) {
				f.mkdirs();
			}
		}
	}

	public String getLogPath() {
		// Depends on logDir from prepareLogDir(). Called earlier, the path begins with "null".
		String logPath = logDir + File.separator + "sys_log.txt";
		Log.d(TAG, "Log path is:" + logPath);
		return logPath;
	}

	private void startSizeChecker() {
		if (this.collecting) {
			Thread thread = new Thread(new LogSizeChecker());
			thread.start();
		}
	}

	public void startLogcat() {
		List<String> commandList = new ArrayList<String>();
		commandList.add("logcat");
		// write log to file
		commandList.add("-f");
		commandList.add(getLogPath());
		if (!FileUtil.isContinuous()) {
			// -d makes logcat dump the current buffer into the file and exit, unless continuous
			// mode is on.
			commandList.add("-d");
		}
		commandList.add("-v");
		commandList.add("time");
		// Filter spec *:D sets every tag to debug priority or higher.
		commandList.add("*:D");

		try {
			logcatProcess = Runtime.getRuntime().exec(
					commandList.toArray(new String[commandList.size()]));
		} catch (Exception e) {
			// A failure is only logged, and logcatProcess keeps its earlier value.
			Log.e(TAG, "CollectorThread == >" + e.getMessage(), e);
		}
	}

	public void saveToLocal(int result) {
		Logger.log(TAG, "save2Local");
		FileUtil fUtil = new FileUtil(getContext());
		File zip = fUtil.createZip(result);
		if (zip != null) {
			Logger.log(TAG, "zip.getName():" + zip.getName());
		}
		// Auto-send is set after the zip is built, taking its value from the automation setting.
		fUtil.setAutoSend(getSupportInfo().isAutomation());
	}

	public void saveToLocalForSimLock() {
		Logger.log(TAG, "save2Local for sim card lock");
		FileUtil fUtil = new FileUtil(getContext());
		File zip = fUtil.createSimLockZip();
		if (zip != null) {
			Logger.log(TAG, "zip.getName():" + zip.getName());
		}
		fUtil.setAutoSend(getSupportInfo().isAutomation());
	}

	private void killLogcatProcesses() {
		if (logcatProcess != null) {
			// The tracked process is destroyed first. Then every logcat that ps shows under the
			// same user as this app's package is killed by pid.
			logcatProcess.destroy();
		}

		List<ProcessInfo> processList = parseProcessList(listProcesses());
		// Null when the package is not in the ps list. Then no user matches and no process is
		// killed.
		String user = findUserByProcessName(getContext().getPackageName(), processList);
		for (ProcessInfo p : processList) {
			if (p.name.toLowerCase(Locale.US).equals("logcat")
					&& p.user.equals(user)) {
				android.os.Process.killProcess(Integer.parseInt(p.pid));
			}
		}
	}

	class LogSizeChecker implements Runnable {

		public void run() {
			Log.d(TAG, "start run log size checker thread");
			File f = new File(getLogPath());
			// A missing file gets one more look after 3 seconds. If it is still missing, the
			// thread ends without polling.
			if (!f.exists() || !f.isFile()) {
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (!f.exists() || !f.isFile()) {
					Log.d(TAG, "log file not exist, path is " + getLogPath());
					return;
				}
			}

			while (collecting) {
				long fileSize = f.length();
				// The threshold is 5 * 1024 * 1024 = 5,242,880 bytes, checked every 5 seconds
				// while collecting stays true.
				if (fileSize >= (5 * 1024 * 1024)) {
					Log.d(TAG, "file size " + fileSize
							+ " exceed threshold, stop collect and show pop up");
					Intent intent = new Intent("com.pelsavio.tmmssuite.supporttool.STOP_LOG_COLLECT_TASK");
					intent.putExtra(LogTask.EXTRA_TASK_NAME, "General");
					getContext().sendBroadcast(intent);
					setSettingsLogFlag(false);
					// Ends the thread without clearing collecting. Stopping the rest is left to
					// the receiver of the broadcast.
					return;
				}

				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Reads a stream to its end. Built without a list, it discards the lines, which drains stderr
	 * so ps does not stall on a full pipe.
	 */
	class StreamReader extends Thread {

		InputStream stream;
		List<String> lines;

		StreamReader(InputStream stream) {
			this.stream = stream;
		}

		StreamReader(InputStream stream, List<String> receiver) {
			this.stream = stream;
			this.lines = receiver;
		}

		public void run() {
			try {
				InputStreamReader inputStreamReader = new InputStreamReader(
						stream);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				String line;
				while ((line = reader.readLine()) != null) {
					if (lines != null) {
						// A plain ArrayList filled only from this thread. listProcesses() reads it
						// after join().
						lines.add(line);
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	class ProcessInfo {
		/**
		 * All fields are stored as the text from ps. The pid is parsed to an int only when a
		 * process is killed.
		 */
		public String user;
		public String pid;
		public String ppid;
		public String name;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("user=");
			sb.append(this.user);
			sb.append(" pid=");
			sb.append(this.pid);
			sb.append(" ppid=");
			sb.append(this.ppid);
			sb.append(" name=");
			sb.append(this.name);
			return sb.toString();
		}
	}

	private String findUserByProcessName(String name, List<ProcessInfo> processList) {
		for (ProcessInfo p : processList) {
			// First exact name match wins.
			if (p.name.equals(name)) {
				return p.user;
			}
		}
		return null;
	}

	/**
	 * Parses the output lines of "ps", skipping the header line. Only lines
	 * with exactly 9 columns are kept; user, pid, ppid and name are taken from
	 * columns 1, 2, 3 and 9.
	 */
	private List<ProcessInfo> parseProcessList(List<String> psStdoutLines) {
		List<ProcessInfo> processList = new ArrayList<ProcessInfo>();
		// Index 1 skips the ps header.
		for (int i = 1; i < psStdoutLines.size(); ++i) {
			String s = psStdoutLines.get(i);
			// Runs of spaces yield empty strings, for example "a  b" splits into "a", "" and "b".
			// Dropping the empty ones leaves the real columns.
			String[] sArray = s.split(" ");
			List<String> filteredParts = new ArrayList<String>();
			for (String part : sArray) {
				if (part.isEmpty()) {
					continue;
				} else {
					filteredParts.add(part);
				}
			}

			if (filteredParts.size() != 9) {
				continue;
			}

			ProcessInfo p = new ProcessInfo();
			p.user = filteredParts.get(0);
			p.pid = filteredParts.get(1);
			p.ppid = filteredParts.get(2);
			p.name = filteredParts.get(8);
			processList.add(p);
		}

		return processList;

	}

	private List<String> listProcesses() {
		List<String> psStdoutLines = new ArrayList<String>();

		Process proc = null;
		try {
			proc = Runtime.getRuntime().exec("ps");

			StreamReader sErr = new StreamReader(proc.getErrorStream());
			StreamReader sOut = new StreamReader(proc.getInputStream(),
					psStdoutLines);
			sErr.start();
			sOut.start();

			// waitFor() can return before the reader threads finish, so both readers are joined
			// before the list is returned.
			if (proc.waitFor() != 0) {
				Log.e(TAG, "getAllProcess proc.waitFor() != 0");
			}
			sOut.join();
			sErr.join();
		} catch (Exception e) {
			Log.e(TAG, "getAllProcess failed", e);
		} finally {
			try {
				// If exec threw, proc is null and the resulting exception is caught and logged
				// here.
				proc.destroy();
			} catch (Exception e) {
				Log.e(TAG, "getAllProcess failed", e);
			}
		}

		// Empty when ps could not be run.
		return psStdoutLines;

	}

	private void setSettingsLogFlag(boolean flag) {
		Log.d(TAG, "start set log tag on settings page");
		try {
			Class cz = Class
					.forName("com.pelsavio.tmmssuite.consumer.main.ui.SettingsActivity");
			Field field = cz.getDeclaredField("sIsCollectingLog");
			field.setAccessible(true);
			// The null receiver writes the field on the class itself. Each listed failure is only
			// logged.
			field.setBoolean(null, flag);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "exception ClassNotFoundException");
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
			Log.d(TAG, "exception NoSuchFieldException");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Log.d(TAG, "exception IllegalArgumentException");
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			Log.d(TAG, "exception IllegalAccessException");
		}
	}
}
