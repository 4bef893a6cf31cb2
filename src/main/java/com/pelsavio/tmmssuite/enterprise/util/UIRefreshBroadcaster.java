/*
 * Wraps broadcasts on three actions: lock, update and sync result. It also registers and
 * unregisters a receiver for the lock action on a caller-supplied Context. The unregister call
 * must follow a register with the same Context and receiver.
 */
package com.pelsavio.tmmssuite.enterprise.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public final class UIRefreshBroadcaster {

	private static String TAG = "UILockBroadcaster";

	public static void sendLockBroadcast(Context context) {
		context.sendBroadcast(new Intent()
				.setAction("com.pelsavio.tmmssuite.enterprise.UILock"));
	}

	/**
	 * Must pair with registerUILockReceiver on the same Context; unregistering a receiver that is not
	 * registered throws IllegalArgumentException.
	 */
	public static void unregisterUILockReceiver(Context mContext,
			BroadcastReceiver mReceiver) {
		Log.d(TAG, "unregisterReceiver");
		mContext.unregisterReceiver(mReceiver);
	}

	public static void registerUILockReceiver(Context mContext,
			BroadcastReceiver mReceiver) {
		Log.d(TAG, "registerReceiver");
		IntentFilter intentFilter = new IntentFilter();
		// The filter matches only the lock action, so the update and sync-result broadcasts never
		// reach this receiver.
		intentFilter.addAction("com.pelsavio.tmmssuite.enterprise.UILock");
		mContext.registerReceiver(mReceiver, intentFilter);
	}

	public static void sendUIUpdateBroadcast(Context context) {
		context.sendBroadcast(new Intent()
				.setAction("com.pelsavio.tmmssuite.enterprise.UIUpdate"));
	}

	public static void sendSyncResultBroadcast(Context context,
			boolean syncPolicyResult) {
		// Receivers read the outcome from the boolean extra "syncPolicyResult".
		Intent intent = new Intent() .setAction("com.pelsavio.tmmssuite.enterprise.sync.result");
		intent.putExtra("syncPolicyResult", syncPolicyResult);
		// Only receivers that hold this permission get the result, unlike the other two
		// broadcasts, which carry no permission.
		context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
	}

}
