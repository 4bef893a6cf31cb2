/*
 * Reacts to device-admin lifecycle and password events. Enabling and disabling send app-internal
 * broadcasts that only permission holders receive. A disable request stops the anti-theft logic
 * and returns a warning text, and a password change brings the admin expiration timeout back in
 * line with the stored policy. Two static flags shared with other code decide whether a disable is
 * reported. An expiring password opens the system set-password screen through a separate
 * result-hosting activity, because a receiver has no startActivityForResult of its own.
 */
package com.pelsavio.tmmssuite.deviceadmin.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antitheft.policy.model.AntiTheftConfig;
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin;
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import com.pelsavio.tmmssuite.enterprise.R;

import java.text.SimpleDateFormat;

public class TMMSDeviceAdminReceiver extends DeviceAdminReceiver {

	/**
	 * Other code sets this before an upgrade-driven disable; onDisabled then skips the broadcast
	 * once and resets the flag to false.
	 */
	public static boolean fromUpgrade = false;
	/**
	 * When true, onDisabled reports the deactivation even if Utils.isSecurityOnly returns true; it
	 * is cleared after the broadcast goes out.
	 */
	public static boolean deactivePending = false;
	private static final String LOG_TAG = LogTagUtil.getLogTag(TMMSDeviceAdminReceiver.class);
	private void startSetPasswordActivity(Context context) {
		Intent passChangeIntent = new Intent();
		passChangeIntent.setAction(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
		Log.d(LOG_TAG, "start set password activity");
		// The request code 104 travels in the extras to the hosting activity rather than to a
		// result call here.
		startForResultActivity(context, passChangeIntent, 104);
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		Log.d(LOG_TAG, "try to disable admin, uninstall protection will be check!");
		// Anti-theft logic is stopped as soon as disabling is requested, before the user confirms;
		// the returned string is what the system shows in its confirmation prompt.
		AntiTheftLogic.instance.stop();
		return context.getString(R.string.deactivate_admin_warning_ent);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		Log.d(LOG_TAG, "Device admin disabled. Is from upgrade: " + fromUpgrade);
		if (!fromUpgrade) {
			// Only report when a deactivation is pending or the device is not in security mode
			if (deactivePending || !Utils.isSecurityOnly(context)) {
				// The admin is deactivated, so we send out an intent
				Log.d(LOG_TAG, "send admin deactive broadcast when uninstall and security mode and enable admin.");
				Intent intentdeactive = new Intent();
				intentdeactive.setAction("com.pelsavio.tmmssuite.ADMIN_DEACTIVE");
				// Only receivers holding the permission get the broadcast
				context.sendBroadcast(intentdeactive, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
				// Reset so a later disable falls back to the security-only check alone.
				deactivePending = false;
			}
		} else {
			// The upgrade flag is consumed here, so only one disable is silenced.
			fromUpgrade = false;
		}
		super.onDisabled(context, intent);
	}

	@Override
	public void onEnabled(Context context, Intent intent) {
		Log.d(LOG_TAG, "device admin enabled");
		Intent intentactive = new Intent();
		intentactive.setAction("com.pelsavio.tmmssuite.ADMIN_ACTIVE");
		// Only receivers holding the permission get the broadcast
		context.sendBroadcast(intentactive, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
	}

	@Override
	public void onPasswordChanged(Context context, Intent intent) {
		Log.d(LOG_TAG, "device Password changed");
		try {
			AntiTheftConfig config = new AntiTheftConfig(PolicySharedPreference.getPasswordPolicy(context));
			if (config.isPasswordExpirationEnabled()) {

				// The policy value is in days and the admin timeout is in milliseconds, at
				// 86400000 ms per day; for example, 30 days becomes 2,592,000,000 ms.
				long pwd_expiration = config.expirationDays();

				Long current_psw_expire_set = DeviceAdmin.getPasswordExpirationTimeout(context);

				// The timeout is rewritten only when a current value was returned and it differs,
				// so a null result leaves the device setting untouched.
				if (current_psw_expire_set != null && current_psw_expire_set.longValue() != pwd_expiration * 86400000L) {
					DeviceAdmin.setPasswordExpirationTimeout(context, pwd_expiration * 86400000L);
				}

				long date = DeviceAdmin.getPasswordExpiration(context);
				String dateString = "INFINITY";
				// A non-positive expiration is logged as INFINITY; any other value is formatted
				// with the default locale's date format.
				if (date > 0) {
					dateString = SimpleDateFormat.getInstance().format(date);
				}
				Log.d(LOG_TAG, "device Password expire on: " + dateString);
				Log.w(LOG_TAG, "password history length current: "
						+ DeviceAdmin.getPasswordHistoryLength(context));
			}
		} catch (Exception e) {
			// Any failure while reading the policy or querying the admin is only printed, so this
			// callback never throws.
			e.printStackTrace();
		}
	}

	@Override
	public void onPasswordExpiring(Context context, Intent intent) {
		Log.d(LOG_TAG, "device Password Expired");
		startSetPasswordActivity(context);
	}

	/**
	 * Wraps the target intent and request code as extras for ForResultActivity, which starts in a
	 * new task because a receiver context has no activity stack.
	 */
	private void startForResultActivity(Context context, Intent intent, int requestCode) {
		/* Open For result Activity */
		Intent forResultActivityIntent = new Intent();
		forResultActivityIntent.setClassName(context,"com.pelsavio.tmmssuite.enterprise.ui.ForResultActivity");
		forResultActivityIntent.putExtra("EXTAR_INTENT", intent);
		forResultActivityIntent.putExtra("EXTRA_REQ", requestCode);
		forResultActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// add exclude from recents flag to prevent task manager from
		// showing a new recents item
		forResultActivityIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		// Marks this launch as coming from the anti-theft path.
		forResultActivityIntent.putExtra("isFromAntiTheft", true);
		context.startActivity(forResultActivityIntent);
	}
}
