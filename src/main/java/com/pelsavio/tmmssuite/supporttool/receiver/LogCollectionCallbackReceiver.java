/*
 * Receives log-collection callback broadcasts and takes the callback bundle out of the intent.
 * When the shared static handler is set, it forwards the bundle to that handler as a Message.
 * Otherwise it stores only a 36865 callback's token in the log database, with the current time.
 * onReceive must store the application context before dispatching, because saveToken uses it.
 */
package com.pelsavio.tmmssuite.supporttool.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.pelsavio.tmmssuite.supporttool.db.LogDbManager;

import java.util.Date;

public class LogCollectionCallbackReceiver extends BroadcastReceiver {
	private static final String TAG = LogCollectionCallbackReceiver.class
			.getSimpleName();
	/**
	 * Static, so every receiver instance shares it; while it is null, dispatchCallback takes the
	 * database path instead.
	 */
	private static Handler callbackHandler;
	static String lockName = "lock";
	private Context appContext = null;

	@Override
	public void onReceive(Context context, Intent intent) {

		Bundle callbackBundle = intent
				.getBundleExtra("CALLBACK_BUNDLE_KEY");
		appContext = context.getApplicationContext();
		if (callbackBundle == null) {
			Log.d(TAG, "get callback data bundle is null");
		} else {
			int callbackWhat = callbackBundle
					.getInt("CALLBACK_BUNDLE_WHAT_KEY");
			String callbackResult = callbackBundle
					.getString("CALLBACK_BUNDLE_RESULT_KEY");
			Log.d(TAG, "get action:" + intent.getAction() + ", what:"
					+ callbackWhat + ", result" + callbackResult);
			dispatchCallback(callbackBundle, callbackWhat);
		}
	}

	public void dispatchCallback(Bundle callbackBundle, int callbackWhat) {

		if (callbackHandler != null) {
			// The bundle's what key becomes msg.what, so the handler can switch on it and still
			// read every extra from getData.
			Message callBack = Message.obtain();
			callBack.setData(callbackBundle);
			callBack.what = callbackWhat;

			callbackHandler.sendMessage(callBack);
		} else {
			Log.d(TAG, "callBackHandler is null save token to DB directly");
			// 36865: callback carrying a token
			if (callbackWhat == 36865) {
				Log.d(TAG, "save token to DB directly");
				Date date = new Date();
				String token = callbackBundle
						.getString("CALLBACK_BUNDLE_TOKEN_KEY");
				saveToken(token, date.getTime());
			}

		}
	}

	/**
	 * Exceptions from the database insert are printed and not rethrown, so a failed save does not
	 * reach onReceive.
	 */
	private void saveToken(String token, long time) {
		try {
			long index = LogDbManager.getInstance(appContext).insertLog(token,
					time);
			Log.d(TAG, "Add row:" + index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
