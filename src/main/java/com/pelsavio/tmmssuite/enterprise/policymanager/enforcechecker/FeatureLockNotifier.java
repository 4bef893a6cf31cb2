/*
 * Sends the enable or the disable feature-lock broadcast, chosen by the flag, and delivers it only
 * to receivers that hold the suite's receiver permission.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker;

import android.content.Context;
import android.content.Intent;

public class FeatureLockNotifier {
	public static void sendFeatureLockBroadcast(Context context, boolean enable){
		
		Intent intent = new Intent();
		if (enable){
			intent.setAction("com.pelsavio.tmmssuite.ENABLE_FEATURELOCK");
		}else{
			intent.setAction("com.pelsavio.tmmssuite.DISABLE_FEATURELOCK");
		}
		context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");

	}
}
