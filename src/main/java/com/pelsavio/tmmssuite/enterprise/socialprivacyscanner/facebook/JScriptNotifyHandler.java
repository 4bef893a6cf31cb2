/*
 * Receives calls from page script and turns each into a Message on one static Handler: scan
 * results under key "scan" with what 3, setting results under "updatesetting" with what 2, and
 * login as an empty message with what 4. setCallbackHandler must be called before any script call
 * arrives.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * Listen to apis called by javascript.
 * The callback method must be annotated by 'android.webkit.JavascriptInterface'.
 */
public class JScriptNotifyHandler {
	public static final int SCAN_TASK = 3;
	public static final int UPDATE_SETTING_TASK = 2;
    public static final int LOGGED_TASK = 4;

	private final static String TAG = LogTagUtil.getLogTag(JScriptNotifyHandler.class);
	private static Handler sHandler;

	public static void setCallbackHandler(Handler handler) {
		sHandler = handler;
	}

	/**
	 * Script calls arrive on a WebView background thread; sending through the handler moves the
	 * work to the handler's thread.
	 */
	@JavascriptInterface
	public void notifyScanResult(String result) {
		Log.i(TAG, "notifyScanResult()- " + result);

		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("scan", result);
		msg.setData(b);
		msg.what = SCAN_TASK;
		sHandler.sendMessage(msg);
	}

	@JavascriptInterface
	public void notifyConfigResult(String result) {
		Log.i(TAG, "notifyConfigResult()- " + result);

		Message msg = Message.obtain();
		Bundle b = new Bundle();
		b.putString("updatesetting", result);
		msg.setData(b);
		msg.what = UPDATE_SETTING_TASK;
		sHandler.sendMessage(msg);
	}

    @JavascriptInterface
    public void notifyLoggedIn() {
        Log.i(TAG, "notifyLoggedIn()");

        sHandler.sendEmptyMessage(LOGGED_TASK);
    }

	/**
	 * Not annotated, so from API 17 page script cannot call it; it only logs.
	 */
	public void log(String content) {
	    Log.i(TAG, content);
	}
}
