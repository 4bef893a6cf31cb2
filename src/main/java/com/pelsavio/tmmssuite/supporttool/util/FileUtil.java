package com.pelsavio.tmmssuite.supporttool.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Files of the support tool. Collected log lines go to files/collect, dumped device data to
 * files/dump, and each collection ends as a zip of both in the report folder: TMMS/supporttool on
 * the SD card while one is mounted, otherwise files/supporttool.
 */
public class FileUtil {
	private static final String TAG = LogTagHelper.getTag(FileUtil.class);
	private static final String ZIP_PREFIX = "TMMS_Log_";
	private static final String SIM_LOCK_ZIP_PREFIX = "TMMS_SimLock_";

	/** In continuous mode logcat keeps following and saved lines are appended to the log file. */
	private static boolean continuous = true;

	private Context context;

	public FileUtil(Context context) {
		this.context = context;
	}

	public static boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void setSaveMode(boolean continuousMode) {
		continuous = continuousMode;
	}

	public static boolean isContinuous() {
		return continuous;
	}

	/** Remembers whether the next report is to be sent without asking the user. */
	public void setAutoSend(boolean autoSend) {
		SharedPreferences prefs = context.getSharedPreferences("log_collector", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("auto_send", autoSend).commit();
	}

	public String getLogDir() {
		return context.getFilesDir().getAbsolutePath() + File.separator + "collect";
	}

	private String getDumpDir() {
		return context.getFilesDir().getAbsolutePath() + File.separator + "dump";
	}

	private File getReportDir() {
		File dir;
		if (isSdCardAvailable()) {
			dir = new File(Environment.getExternalStorageDirectory(), "TMMS" + File.separator + "supporttool");
		} else {
			dir = new File(context.getFilesDir(), "supporttool");
		}
		if (!dir.isDirectory()) {
			dir.mkdirs();
		}
		return dir;
	}

	/** Writes the collected lines to collect_log.txt, appending in continuous mode. */
	public boolean save(List<String> lines) {
		return writeLines(new File(getLogDir(), "collect_log.txt"), lines, continuous);
	}

	public boolean saveNetworkInfo(List<String> lines) {
		return writeLines(new File(getDumpDir(), "network_info.txt"), lines, false);
	}

	public boolean saveAllStringValue(List<String> lines) {
		return writeLines(new File(getDumpDir(), "feature_strings.txt"), lines, false);
	}

	/** Deletes the data of an earlier dump. */
	public void reset() {
		File[] files = new File(getDumpDir()).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Zips the collected logs and the dumped data into the report folder. The result code of the
	 * collection (100 done, 102 no SD card, 103 SIM lock) is kept as the zip comment.
	 */
	public File createZip(int result) {
		Log.d(TAG, "createZip result " + result);
		return zip(ZIP_PREFIX, "result=" + result);
	}

	/** Zips what has been collected so far, while the collection goes on. */
	public File createSimLockZip() {
		return zip(SIM_LOCK_ZIP_PREFIX, "result=103");
	}

	/** The report zips, oldest first. */
	public File[] getLogFiles() {
		File[] files = getReportDir().listFiles();
		if (files == null) {
			return new File[0];
		}
		List<File> zips = new ArrayList<File>();
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(".zip")) {
				zips.add(f);
			}
		}
		File[] result = zips.toArray(new File[zips.size()]);
		Arrays.sort(result);
		return result;
	}

	private File zip(String prefix, String comment) {
		List<File> sources = new ArrayList<File>();
		addFiles(sources, new File(getLogDir()));
		addFiles(sources, new File(getDumpDir()));
		if (sources.isEmpty()) {
			Log.d(TAG, "nothing to zip");
			return null;
		}
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
		File target = new File(getReportDir(), prefix + stamp + ".zip");
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(target));
			out.setComment(comment);
			byte[] buf = new byte[8192];
			for (File f : sources) {
				out.putNextEntry(new ZipEntry(f.getParentFile().getName() + "/" + f.getName()));
				InputStream in = new FileInputStream(f);
				try {
					int n;
					while ((n = in.read(buf)) > 0) {
						out.write(buf, 0, n);
					}
				} finally {
					in.close();
				}
				out.closeEntry();
			}
		} catch (IOException e) {
			Log.e(TAG, "zip failed", e);
			target.delete();
			return null;
		} finally {
			close(out);
		}
		return target;
	}

	private void addFiles(List<File> list, File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile()) {
					list.add(f);
				}
			}
		}
	}

	private boolean writeLines(File file, List<String> lines, boolean append) {
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			Log.d(TAG, "can not create " + dir);
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			for (String line : lines) {
				out.write(line.getBytes("UTF-8"));
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "write " + file + " failed", e);
			return false;
		} finally {
			close(out);
		}
	}

	private void close(OutputStream out) {
		if (out != null) {
			try {
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
