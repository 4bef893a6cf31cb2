/*
 * Reads the active network's state once, in the constructor, and answers from that snapshot. A
 * later connectivity change is only seen by a newly built checker.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkChecker {

	private ConnectivityManager connectivityManager = null;
	private NetworkInfo networkInfo = null;
	
	public NetworkChecker(Context context) {
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null here, meaning no active network, makes isNetworkAvailable return false.
		networkInfo = connectivityManager.getActiveNetworkInfo();
	}
	
	public boolean isNetworkAvailable() {
		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
}
