/*
 * Broadcast receiver for the uninstall-protection lock and unlock actions. A lock request is acted
 * on only when policy enables uninstall protection; it may set the shared locked flag and then
 * runs a LockPhone runnable on a new thread. An unlock request clears the lock flags, saves the
 * subscriber id and writes a syslog event. The static fields lockFromUninstall and
 * LockPhone.canLeave carry state beyond this object, while locking guards only this receiver
 * instance.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockPhone;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.syslog.SysLogHelper.SysLogEvent;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.SubscriberIdManager;
import com.pelsavio.tmmssuite.util.SysLogWriter;

public class LockReceiver extends BroadcastReceiver {
	/**
	 * Set on each accepted lock broadcast and cleared on unlock, so other classes can tell whether
	 * the current lock came from an uninstall attempt.
	 */
	public static boolean lockFromUninstall = false;
	private static final String LOG_TAG = LogTagUtil.getLogTag(LockReceiver.class);
	private FeatureLocker featureLocker = AppConfig.getFeatureLocker();
	/**
	 * Stops startLock from starting a second LockPhone thread on this instance; the unlock branch
	 * resets it.
	 */
	private boolean locking = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(LOG_TAG, "LockReceiver:" + action);
		// Recreates the app-wide feature locker when it is missing and stores it back, so later
		// code shares the same instance.
		if (featureLocker == null) {
			Log.e(LOG_TAG, "FeatureLocker is null");
			featureLocker = FeatureLockerFactory.create(context
					.getApplicationContext());
			AppConfig.setFeatureLocker(featureLocker);
		}
		// SharedFileControl is initialised before either branch reads or writes its lock flag.
		SharedFileControl.init(context);
		if ("com.pelsavio.tmmssuite.UNINSTALL_LOCK".equals(action)) {
			if (PolicySharedPreference.isUninstallProtectionEnabled(context)) {
				boolean isbyuninstall = false;
				if(intent.getExtras()!=null){
					// Missing extras or a missing "uninstall" key both mean the lock did not come
					// from an uninstall attempt.
					isbyuninstall = intent.getExtras().getBoolean("uninstall",false);
				}
				lockFromUninstall = isbyuninstall;
				Log.d(LOG_TAG,"is Locck from uninstall protection "+isbyuninstall);
				// isPortal is always false from here; isbyuninstall decides whether startLock
				// checks device-admin state first.
				startLock(context, false,isbyuninstall);
			}
		}else if("com.pelsavio.tmmssuite.UNINSTALL_UNLOCK".equals(action)){
			// With extras present, the unlock is accepted only when unlock_extra equals the
			// version followed by the app name. For example, version "1.0" and name "App" give
			// "1.0App". A broadcast without extras skips this check.
			if(intent.getExtras()!=null){
				String unlock_code = VersionInfo.getVersion() + context.getString(R.string.app_name);
				String rsunlockMsg = intent.getExtras().getString("unlock_extra");
				if(!unlock_code.equals(rsunlockMsg)){
					Log.d(LOG_TAG,"other app unlock message, current:"+unlock_code+" ,info:"+rsunlockMsg);
					return;
				}
			}
			// These steps release the lock together: the shared flag is cleared, LockPhone may
			// leave, and this receiver can lock again.
			SharedFileControl.setLocked(false);
			lockFromUninstall = false;
			LockPhone.canLeave = true;
			locking = false;
			SubscriberIdManager.saveSubscriberId(context, true, null);
			SysLogWriter.writeSysLog(context,SysLogEvent.ANTITHEFT_ULOCK_PASSWORD,-1);
		}
	}

	/**
	 * Synchronized on the receiver so two concurrent calls cannot both pass the locking check.
	 */
	private synchronized void startLock(Context context, boolean isPortal,boolean checkAdmin) {
		Log.d(LOG_TAG, "startLock, from protal:" + isPortal);
		if (locking) {
			Log.d(LOG_TAG, "locking");
			return;
		}
		final LockPhone phone = new LockPhone(context);
		Thread thread = (phone != null) ? new Thread(phone) : null;
		if (thread != null) {
			SysLogWriter.writeSysLog(context,isPortal?SysLogEvent.ANTITHEFT_LOCK_PORTAL:SysLogEvent.ANTITHEFT_LOCK_LOCAL,-1);
			Log.d(LOG_TAG, "startLock_2");
			SharedFileControl.init(context);
			// Without the admin check the flag is always set. With it, the flag is set only when
			// device admin is inactive. A FeatureLockerException leaves the flag unchanged, and
			// the thread still starts.
			if(!checkAdmin){
				SharedFileControl.setLocked(true);
			}else{
				try {
					FeatureLocker featureLocker = FeatureLockerFactory.create(context);
					if (featureLocker!=null && !featureLocker.isAdminActive()) {
						SharedFileControl.setLocked(true);
					}
				} catch (FeatureLockerException e) {
					e.printStackTrace();
				}
			}
			// Both flags are set before start(), so they are already in place when the thread
			// runs.
			LockPhone.canLeave = false;
			locking = true;
			thread.start();
		}
	}

}
