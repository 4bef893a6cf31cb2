/*
 * Starts the logcat reader thread built around the given URL checker, at most once per process.
 */
package com.pelsavio.tmmssuite.wtp.logcatexecutor;

import android.content.ContentResolver;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpUrlCheckerImpl;

/**
 * For real-time generation of log cat process
 * And moves it to DB
 *
 */
public class LogcatExecutor {
	private static final String LOG_TAG = LogTagUtil.getLogTag(LogcatExecutor.class);

	private RestartableThread4LogcatStream logcatThread = null;

	/**
	 * The reader thread checks this on every line. When true, URLs are not checked, but uninstall
	 * events still are. start resets it to false.
	 */
	public static boolean skipLogcat = false;

	private static boolean started = false;
	/**
	 * constructor
	 * @param urlChecker
	 * @param resolver
	 * @param bookmarkObserver
	 */
	public LogcatExecutor(WtpUrlCheckerImpl urlChecker, ContentResolver resolver, TmmsSuiteService.TmmsBookMarkContentObserver bookmarkObserver) {
		logcatThread = new RestartableThread4LogcatStream(urlChecker);

	}

	public void start() {
		// On SDK 16 and above start does nothing, so no logcat thread ever runs there.
		if (Build.VERSION.SDK_INT < 16) {
			skipLogcat = false;

			// started is static, so a second executor will not start its own thread either.
			if(started)
				return;
			else {
				started = true;
				Log.d(LOG_TAG, "logcat process will start");
				logcatThread.start();

			}
		}
	}
}
