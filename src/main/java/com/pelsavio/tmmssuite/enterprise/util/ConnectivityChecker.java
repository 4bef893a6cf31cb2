package com.pelsavio.tmmssuite.enterprise.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityChecker {
	private ConnectivityManager connectivityManager = null;
	private NetworkInfo activeNetworkInfo = null;

	/***
	 * Initialize the ConnectivityChecker.
	 * @param context the context for the ConnectivityChecker.
	 */
	public ConnectivityChecker(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network state is captured once at construction. Later connectivity changes are not
		// seen, so create a new instance for a fresh check.
		activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	}

	/***
	 * check if the network is available
	 * @return true if the network is available, false otherwise.
	 */
	public boolean isNetworkAvailable() {
		// Requires both available and connected. No active network counts as unavailable.
		if ((activeNetworkInfo != null) && (activeNetworkInfo.isAvailable()) && (activeNetworkInfo.isConnected()))
		{
			return true;
		}
		return false;
	}
}
