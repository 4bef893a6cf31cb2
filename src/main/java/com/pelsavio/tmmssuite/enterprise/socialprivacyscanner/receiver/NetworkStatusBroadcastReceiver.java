/*
 * Reacts to connectivity-change broadcasts. When there is no active network, or it is neither
 * connected nor connecting, it checks whether the top activity of the most recent running task
 * belongs to a fixed package. If it does, it opens NoNetworkActivity.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.NoNetworkActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class NetworkStatusBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = LogTagUtil.getLogTag(NetworkStatusBroadcastReceiver.class);

	private static boolean isEnabled = false;
	/**
	 * Compares the package of the top activity in the most recent running task; an empty task list
	 * or any other exception gives false.
	 */
	private boolean isAppOnTop(Context context) {
		boolean isOnTop = false;
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		try {	
			isOnTop =
					am.getRunningTasks(1).get(0).topActivity.getPackageName()
					.compareTo("com.pelsavio.socialprivacyscanner") == 0;
		} catch (IndexOutOfBoundsException e) {
		} catch (Exception e) {}

		return isOnTop;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with a missing context, intent or action are ignored.
		if (context == null || intent == null || intent.getAction() == null)
			return;
		String action = intent.getAction();
		Log.d(TAG, "receive intent: " + action);
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
			ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = manager.getActiveNetworkInfo();
			Log.d(TAG, "network type: " + (netInfo != null ?
					netInfo.getTypeName() + ":" + netInfo.getSubtypeName() : "no network adapter"));
			Log.d(TAG, "network isConnectedOrConnecting: " + (netInfo != null ?
					netInfo.isConnectedOrConnecting() : "no network adapter"));
			//check network
			if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
					Log.i(TAG, "no network");
					Log.i(TAG, "isOnTop: " + isAppOnTop(context));
					if (isAppOnTop(context)) {
						// FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
						// activity.
						context.startActivity(new Intent(context, NoNetworkActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
			}
		}
	}
}
