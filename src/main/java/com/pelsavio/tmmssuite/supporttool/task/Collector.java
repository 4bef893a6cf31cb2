/*
 * Runs logcat with time-stamped output and the configured level argument, and reads its output
 * line by line on the calling thread. Only lines that match a case-insensitive regex filter are
 * kept, in a shared list capped by total characters. Reading ends when stop() clears the volatile
 * collecting flag, when logcat's output ends, or when the configured timeout passes. Only the
 * timeout path saves by itself: the kept lines go through FileUtil and are zipped, and in
 * automation mode a result message with what 4 is posted to the handler. The lines list is the
 * lock shared by the read loop and every save.
 */
package com.pelsavio.tmmssuite.supporttool.task;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.report.SupportInfo;
import com.pelsavio.tmmssuite.supporttool.util.FileUtil;
import com.pelsavio.tmmssuite.supporttool.util.LogTagHelper;
import com.pelsavio.tmmssuite.supporttool.util.RunningStatePrefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class Collector {
	private Process process;
	private boolean running;// 是否正在运行
	/**
	 * Volatile because stop() may write it from a thread other than the one running the read loop
	 * in collect().
	 */
	private volatile boolean collecting;// 是否在收集状态中

	private SupportInfo configure;// 配置信息
	/**
	 * Measured in characters of kept lines, as counted by line.length(). Zero or less makes
	 * collect() return before starting logcat.
	 */
	private int limitSize;// 收集日志的size限制
	private int saveDelay;// 结束收集时，多长时间保存
	private int timeoutSeconds;// 超时时间
	private String filter;// 过滤条件
	private String logLevel;// logcat命令参数
	private Handler handler;
	private Context context;
	private BufferedReader reader = null;// 从进程的标准输出流中读取log
	private ArrayList<String> lines = new ArrayList<String>();// 最后要保存的log字符串
	private final String TAG = LogTagHelper.getTag(Collector.class);
	private final int bufferSize = 1024;

	private FileUtil fileUtil;// 保存到本地的对象

	/**
	 * With a null configure every setting keeps its default of 0 or null, so collect() returns at
	 * once on the size check.
	 */
	public Collector(Handler handler, Context context, SupportInfo configure) {
		running = false;
		collecting = false;

		this.handler = handler;
		this.context = context;
		this.configure = configure;
		fileUtil = new FileUtil(this.context);
		if (this.configure != null) {
			limitSize = this.configure.getCollectSizeLimit();
			saveDelay = this.configure.getDumpTimeout();
			timeoutSeconds = this.configure.getCollectTimeout();
			filter = this.configure.getLogFilter();
			logLevel = this.configure.getLogLevel();
		} else {
			Log.d(TAG, "get mConfigure error");
		}

	}

	/**
	 * 设置运行状态。
	 * */
	public void setRunning(boolean flag) {
		running = flag;
	}

	/**
	 * 取得运行状态。
	 * */
	public boolean isRunning() {
		return running;
	}

	/** 收集log */
	public void collect() {
		int strLen;
		// Never lowered when a line is dropped. For example, with limitSize 100 and 40-character
		// lines, two lines give 80, and the third gives 120, so the oldest is removed and the list
		// stays at two lines from then on.
		int logSize = 0;

		// 如果没有设定限制大小，则退出。
		if (limitSize <= 0) {
			Log.d(TAG, "Limit Size setting error");
			return;
		}
		Log.d(TAG, "I'm going collect log......limit size is:"
				+ String.valueOf(limitSize));

		// 生成logcat命令
		List<String> commandList = new ArrayList<String>();
		commandList.add("logcat");
		commandList.add("-v");
		commandList.add("time");
		commandList.add(logLevel);

		// 取得启动时间
		long startTime;
		try {
			Runtime runtime = Runtime.getRuntime();
			// The command runs without a shell. Each list entry becomes one argument, so logLevel
			// is passed as a single argument.
			process = runtime.exec(commandList
					.toArray(new String[commandList.size()]));

			reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), bufferSize);

			startTime = System.currentTimeMillis();

			for (String s : commandList.toArray(new String[0])) {
				Log.d(TAG, s);
			}

			collecting = true;
			// 收集时间限制
			long timeout_milli = 1000 * timeoutSeconds;

			String line;
			boolean timedOut = false;
			// The collecting flag is checked before each readLine(). A stop() made while logcat is
			// silent takes effect only after the next line arrives.
			while (collecting == true && (line = reader.readLine()) != null) {
				// 累计总字符数。
				strLen = line.length();
				// 超时处理
				if ((System.currentTimeMillis() - startTime) > timeout_milli) {
					Log.d(TAG, "now is timeout, stop by myself");
					// This clears collecting, so the loop ends after the current line has been
					// handled, and the save then runs on the reader thread.
					timedOut = true;
					collecting = false;
				}

				// 跳过空行。
				if (line.length() == 0) {
					continue;
				}
				// 如果不是指定符合过滤条件的logcmd行，不收集。
				if (!matchFilter(line, filter)) {
					continue;
				}
				Log.d(TAG, "match filter");
				// logSize counts only the kept lines. Once it passes limitSize, each kept line
				// replaces the oldest one.
				logSize += strLen;

				// Locked because saveToLocal() reads and saves the same list under this lock.
				synchronized (lines) {
					if (logSize > limitSize) {
						Log.d(TAG, "over size limit");
						// 超出限制时移除最早的一条记录。
						if (!lines.isEmpty()) {
							lines.remove(0);
						}
					}
					// 将每条记录后面都添加一组回车换行符。
					lines.add(line + "\r\n");
				}
			}
			// A save happens here only on timeout. After stop() or the end of logcat's output, the
			// caller must call saveToLocal().
			if (timedOut) {
				stopByTimeout();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on every exit path, so the logcat process is destroyed and its stream closed
			// even after an IOException.
			try {
				if (process != null) {
					process.destroy();
					process = null;
				}
				if (reader != null) {
					reader.close();
					reader = null;
				}
			} catch (IOException ioe) {
				Log.e("Collector", "error closing stream", ioe);
			}
		}
	}

	/** 过滤函数 */
	private boolean matchFilter(String logcmd, String filter) {
		boolean isFind = false;
		// Compiled again for each line. find() matches anywhere in the line, not the whole line.
		Pattern pattern = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
		if (pattern != null) {
			isFind = pattern.matcher(logcmd).find();
		}
		return isFind;

	}

	/**
	 * 超时停止。
	 * */
	private void stopByTimeout() {
		// Clears the stored running state in preferences but not this object's running field,
		// which saveToLocal() then checks.
		collecting = false;
		RunningStatePrefs rsp = new RunningStatePrefs(context);
		rsp.setRunning(false);
		saveToLocal();
	}

	/**
	 * 停止。
	 * */
	public void stop() {
		Log.d(TAG, "stop");
		collecting = false;
	}

	/**
	 * 保存log。运行中会立即保存，否则等待一段时间后保存。
	 * */
	public void saveToLocal() {
		Log.d(TAG, String.valueOf(isRunning()));
		// When running is true the save is immediate. Otherwise the method first sleeps saveDelay
		// seconds (5 gives 5000 ms). An empty list is never saved.
		if (true == isRunning()) {
			Log.d(TAG, "save2Local");
			synchronized (lines) {
				if (lines.size() > 0) {
					Log.d(TAG, "save2Local2");
					save(lines);
				}
			}
		}
		else {
			try {
				Thread.sleep(saveDelay * 1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(TAG, "save2Local");
			synchronized (lines) {
				if (lines.size() > 0) {
					Log.d(TAG, "save2Local2");
					save(lines);
				}
			}
		}
	}

	/** 保存文件 */
	private boolean save(List<String> lines) {
		boolean autoFlag = configure.isAutomation();
		Log.d(TAG, "autoFlag = " + autoFlag);

		if (null != fileUtil) {
			if (autoFlag) {
				fileUtil.setAutoSend(true);
			}

			// Returns true once FileUtil.save succeeds. The result of createZip(100) is not
			// checked.
			FileUtil.setSaveMode(true);
			boolean creationResult = fileUtil.save(lines);
			if (creationResult) {
				Log.d(TAG, "mFUtil.save successful");
				fileUtil.createZip(100);

				// Success and failure messages are sent only in automation mode. Otherwise the
				// handler hears nothing.
				if (autoFlag) {
					Message msg = buildResultMessage("Result is OK, the report was sent");
					handler.sendMessage(msg);	
				}
				
				return true;
			} else {
				if (autoFlag) {
					Log.d(TAG, "mFUtil.save failed");
					Message msg = buildResultMessage("Result is fail, please contact support");
					handler.sendMessage(msg);	
				}
				
				return false;
			}
		}
		return false;
	}

	private Message buildResultMessage(String marker) {
		// Taken from the Message pool. The text goes in the bundle under "RESULT".
		Message msg = Message.obtain();

		Bundle b = new Bundle();
		b.putString("RESULT", marker);
		msg.setData(b);
		msg.what = 4;

		return msg;
	}
}
