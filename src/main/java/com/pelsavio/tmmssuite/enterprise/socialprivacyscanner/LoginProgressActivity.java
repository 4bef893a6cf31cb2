/*
 * Progress screen shown while MainActivity fetches the privacy settings after sign-in. It follows
 * the progress broadcasts MainActivity sends (an ACTION_MAIN intent with a "message" extra:
 * "fetching_settings", "privacy", "dismiss") and closes on "dismiss" or on the FINISH broadcast
 * with action "finishAll".
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.pelsavio.tmmssuite.enterprise.R;

public class LoginProgressActivity extends Activity {
	private TextView messageView;

	private final BroadcastReceiver progressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.intent.action.FINISH".equals(intent.getAction())) {
				if ("finishAll".equals(intent.getStringExtra("action"))) {
					finish();
				}
				return;
			}
			String message = intent.getStringExtra("message");
			if ("fetching_settings".equals(message)) {
				messageView.setText(R.string.fetching_settings);
			} else if ("privacy".equals(message)) {
				messageView.setText(R.string.progressDialogMsg);
			} else if ("dismiss".equals(message)) {
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_facebook_scanner_login_progress);
		messageView = (TextView) findViewById(R.id.tv_login_progress);

		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addAction("android.intent.action.FINISH");
		registerReceiver(progressReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(progressReceiver);
		super.onDestroy();
	}
}
