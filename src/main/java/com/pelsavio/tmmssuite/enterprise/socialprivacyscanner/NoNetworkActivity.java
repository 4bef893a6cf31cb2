/*
 * Shown while there is no connection, with a button that opens Wi-Fi settings. While resumed it
 * listens for connectivity changes; once the active network is connected it broadcasts the custom
 * connectivity action that MainActivity's receiver handles, then finishes. Back returns to
 * WelcomeActivity.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class NoNetworkActivity extends Activity {

	private static final String TAG = LogTagUtil.getLogTag(NoNetworkActivity.class);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_facebook_scanner_no_network);

		findViewById(R.id.go_to_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}

	@Override
	public void onResume() {
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Registered in onResume and unregistered in onPause, so the receiver is active only while
		// this screen is in front.
		registerReceiver(networkReceiver, filter);

		super.onResume();
	}

	@Override
	public void onPause() {
		unregisterReceiver(networkReceiver);
		super.onPause();
	}

	private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = manager.getActiveNetworkInfo();
			// A missing active network counts as disconnected.
			boolean hasNetwork = (info != null && info.isConnected()) ? true : false;

			if (hasNetwork) {
				Log.i(TAG, "network is back");
				sendBroadcast(new Intent("com.pelsavio.network.action.connectivity"));
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		startActivity(new Intent(NoNetworkActivity.this, WelcomeActivity.class));
		super.onBackPressed();
	}

}
