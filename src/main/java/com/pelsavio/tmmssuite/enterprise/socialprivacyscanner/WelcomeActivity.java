/*
 * Entry screen of the social privacy scanner. Its button checks that the scan can run and then
 * opens MainActivity, which signs in to the social site and scans. The scanner's screens come back
 * here after an error or a sign-out.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;

public class WelcomeActivity extends TrackedActivity {
	/**
	 * Set when a failed page load or a lost network sent the user back here.
	 */
	public static final String EXTRA_FROM_ERROR = "from_error";
	/**
	 * Set when the result screen sent the user back here.
	 */
	public static String fromScanner = "from_scanner";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_scanner_welcome);

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(R.string.title_activity_main);
			bar.setIcon(R.drawable.icon_logo_mobilesecurity);
		}

		findViewById(R.id.btn_start_scan).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent scan = new Intent(WelcomeActivity.this, MainActivity.class);
				if (verifyAndStart(WelcomeActivity.this, scan)) {
					startActivity(scan);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}

	/**
	 * The scanner works on the social site's pages, so it needs a connected network. With one,
	 * true is returned and the caller goes on with what intent describes. Without one, the
	 * no-network screen is shown instead and false is returned.
	 */
	public static boolean verifyAndStart(Activity activity, Intent intent) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			return true;
		}
		activity.startActivity(new Intent(activity, NoNetworkActivity.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		return false;
	}
}
