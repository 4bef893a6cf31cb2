/*
 * Detects that the running product version is newer than the one stored in registration
 * preferences, then deletes the downloaded update package and broadcasts a policy-sync request.
 * Both public methods only log and return while the device is unregistered; checkUpgrade also
 * turns the proxy off in that case and on otherwise. applyProxySettings copies the update server
 * URLs and proxy host into ProxyInformation.
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.VersionComparator;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.io.File;

public class CheckUpgrade {
	private static final String LOG_TAG = "tmmssuite.CheckUpgrade";

	public static void applyProxySettings(Context activity) {
		// Skipped while unregistered, which leaves any earlier ProxyInformation values in place.
		if (RegisterSharedPreferencesHandler.getRegisterState(activity) == false) {
			Log.e(LOG_TAG, "won't set address for update if unregister.");
			return;
		}
		ProxyInformation.setActiveUpdateUrl(UrlBuilder.getActiveUpdateUrl(activity));
		ProxyInformation.setBackupActiveUpdateUrl(UrlBuilder.getBackupActiveUpdateUrl(activity));
		ProxyInformation.setProxyHost(new ScanSettings(activity).getAuAddress());
	}

	public static void checkUpgrade(Context context) {
		if (RegisterSharedPreferencesHandler.getRegisterState(context) == false) {
			ProxyInformation.setProxyEnabled(false);
			Log.e(LOG_TAG, "won't check upgrade if unregister.");
			return;
		}

		ProxyInformation.setProxyEnabled(true);
		// isUpgraded also stores the new version, so this branch runs once per upgrade.
		if (isUpgraded(context)) {
			deleteOldApk(context);
			sendSyncBroadcast(context);
			Log.d(LOG_TAG, "After product upgrade, do sync policy.");
		}
	}

	/**
	 * Returns true only when compareVersions(old, new) is negative, and in that case records the
	 * running version as current.
	 */
	private static boolean isUpgraded(Context context) {
		String newVersion = VersionInfo.getVersion();
		String oldVersion = RegisterSharedPreferencesHandler.getCurrentProductVersion(context);

		Log.d(LOG_TAG, "new Version is " + newVersion);
		Log.d(LOG_TAG, "old Version is " + oldVersion);

		boolean upgraded = false;
		int compared = 0;
		// A comparison error leaves compared at 0, so there is no upgrade and the stored version
		// stays as it was.
		try {
			compared = VersionComparator.compareVersions(oldVersion, newVersion);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (compared < 0) {
			upgraded = true;
			try {
				int version = Build.VERSION.SDK_INT;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// set new version
			RegisterSharedPreferencesHandler.setCurrentProductVersion(context, newVersion);
		}
		return upgraded;
	}

	private static void deleteOldApk(Context context) {
		String oldApkFilePath = UpdatingProcessActivity.getApkFilePath(context);
		File oldApk = new File(oldApkFilePath);
		// File.delete() returns false rather than throwing when the file is absent, so a missing
		// package only logs a failure.
		if (oldApk.delete()) {
			Log.d(LOG_TAG, "Apk delete successfully.");
		} else
			Log.d(LOG_TAG, "Apk delete failed.");
	}

	private static void sendSyncBroadcast(Context context) {
		// Send broadcast to do policy sync
		Intent sendIntent = new Intent();
		sendIntent.setAction("com.pelsavio.tmmssuite.SYNC");
		// Only receivers holding the named permission get the sync request.
		context.sendBroadcast(sendIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
	}
}
