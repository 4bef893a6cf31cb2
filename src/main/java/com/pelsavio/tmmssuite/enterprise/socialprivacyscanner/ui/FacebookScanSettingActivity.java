/*
 * Preference screen with one checkbox, "FacebookScan", stored in the "enterprise_policy" shared
 * preferences. Each change is also copied into ScanSettings. On resume, and whenever a UI-lock
 * refresh broadcast arrives, updateState re-reads the checked state from ScanSettings and the
 * enabled state from LockOption. setupPreferences must run before updateState, because it assigns
 * both fields that updateState uses.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.status.LockOption;

public class FacebookScanSettingActivity extends SherlockPreferenceActivity {

	private CheckBoxPreference facebookScanPref;
	private ScanSettings settings;
	private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateState();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		this.getSupportActionBar().setTitle(R.string.facebook_scan_setting);
		// The name is set before the preferences are inflated so that the checkbox reads and
		// writes this file.
		getPreferenceManager().setSharedPreferencesName("enterprise_policy");
		addPreferencesFromResource(R.xml.facebook_scan_preference);
		// Paired with the unregister call in onDestroy.
		UIRefreshBroadcaster.registerUILockReceiver(this, refreshReceiver);
		setupPreferences();
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateState();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation closes the screen, and the item is still passed on to super.
		case android.R.id.home:
			this.finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		UIRefreshBroadcaster.unregisterUILockReceiver(this, refreshReceiver);
		super.onDestroy();
	}

	private void setupPreferences() {
		settings = new ScanSettings(getApplicationContext());
		facebookScanPref = (CheckBoxPreference) findPreference("FacebookScan");
		facebookScanPref
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// Mirrors the new value into ScanSettings; returning true lets the
						// checkbox store it as well.
						settings.setFacebookScan(((Boolean) newValue)
								.booleanValue());
						return true;
					}
				});
	}

	private void updateState() {
		facebookScanPref.setChecked(settings.isFacebookScan());
		// The checkbox can be edited only while LockOption reports the lock option as enabled.
		facebookScanPref.setEnabled(LockOption.isLockOptionEnabled());
	}

}
