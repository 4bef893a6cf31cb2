/*
 * Static helpers that apply, reset or relax the app's enterprise policies across its feature
 * modules. applyPolicySettings applies the device locks stored in PolicySharedPreference and then
 * starts or stops power saving. resetToDefaults and enableStrictPolicies each run a fixed sequence
 * of preference writes and module updates. The two static checkers are created lazily and shared,
 * so startPowerSaving and applyPolicySettings reuse one WifiEnforceChecker. The password helpers
 * here build their own admin component and do not depend on a DevicePolicyEnforcer instance.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.worker;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.antispam.service.AntiSpamServiceControl;
import com.pelsavio.tmmssuite.antispam.service.ServerCallFilteringPolicy;
import com.pelsavio.tmmssuite.antispam.service.ServerMsgFilteringPolicy;
import com.pelsavio.tmmssuite.appcontrol.AppCategoryHelper;
import com.pelsavio.tmmssuite.appcontrol.AppDetail;
import com.pelsavio.tmmssuite.appcontrol.AppInventory;
import com.pelsavio.tmmssuite.appcontrol.AppPolicy;
import com.pelsavio.tmmssuite.appcontrol.MonitorBlockAppService;
import com.pelsavio.tmmssuite.appcontrol.ShortCutControl;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.appcontrol.db.AppPushDatabase;
import com.pelsavio.tmmssuite.enterprise.policymanager.AppPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicyConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.SystemSettingPolicySharedPref;
import com.pelsavio.tmmssuite.enterprise.policymanager.devconfig.ConfigHandler;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.EnforceChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.SavePowerChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity;
import com.pelsavio.tmmssuite.sdcardmonitor.SDCardStatusController;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingService;
import com.pelsavio.tmmssuite.update.AlarmCheckHelp;
import com.pelsavio.tmmssuite.util.Utils;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpDominator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Util {

    private static final String TAG = "Util";

    /**
     * Created on the first startPowerSaving call and kept for the life of the process, so later
     * start and stop calls act on the same instance.
     */
    private static SavePowerChecker savePowerChecker = null;
    /**
     * Shared WifiEnforceChecker; whichever of the two methods runs first creates it, and the
     * save-power checker is built around that same object.
     */
    private static EnforceChecker enforceChecker = null;

	public static void applyPolicySettings(FeatureLocker controller,
			PolicyConfig config) {
		// A null config does nothing: no lock is applied, and power saving is neither started nor
		// stopped.
		if (config == null)
			return;
		Context context = AppConfig.getContext();
		// Every device lock is skipped when the feature-locker switch is off; the power-saving
		// block below runs either way.
		if (PolicySharedPreference.getFeatureLockerSwitch(context)) {
			boolean notifyOnConnPolicy = config.isNotifyOnConnEnabled();
			// Only a true value is pushed, so a config with notification off never turns it off
			// here.
			if (notifyOnConnPolicy == true)
				controller.setNotifyOnConn(notifyOnConnPolicy);
			controller.setLockEnabled(config.isLockEnabled());
			SDCardStatusController.applyMountPolicy(PolicySharedPreference.isSdcardLock(context));
			// Only a mobile-data failure is caught here. The other lock steps have no catch, so a
			// failure there would stop the rest of this method.
			try {
				if (PolicySharedPreference.getMobileDataLock(context)) {
					controller.setMobileDataEnabled(false);
				}
			} catch (FeatureLockerException e) {
				e.printStackTrace();
			}

			if (PolicySharedPreference.getBluetoothLock(context)) {
				controller.lockBluetooth(true);
			}

			if (PolicySharedPreference.getWifiLock(context)) {
				controller.setWifiEnabled(false);
			}

			if (PolicySharedPreference.getTetheringLock(context)) {
				// Each tether type is turned off only when it is found on; the hotspot and USB
				// results are logged but not checked.
				if (DeviceInfoHelper.isBluetoothTetheringOn(context)) {
					DeviceInfoHelper.setBluetoothTethering(false);
				}
				if (DeviceInfoHelper.isWifiApEnabled(context)) {
					boolean result = DeviceInfoHelper.setWifiApEnabled(context, false);
					Log.d(TAG, "Turn off wifi AP result:" + result);
				}

				if (DeviceInfoHelper.isUsbTethered(context)) {
					int result = DeviceInfoHelper.setUsbTethering(context, false);
					Log.d(TAG, "Turn off usb tethering result:" + result);
				}
			}
		}

		//[S] power saving feature
        if (config.isPowerSavingEnabled()) {
            // On its first run startPowerSaving also creates enforceChecker, so the check below
            // then reuses that object.
            startPowerSaving();

            if (config.isWifiEnforceEnabled()) {
                if (enforceChecker == null) {
                    enforceChecker = new WifiEnforceChecker(context);
                }
                enforceChecker.check();
            }
        } else {
            stopPowerSaving();
        }
        //[E] power saving feature
	}
	
	//[S] power saving feature
    public static void startPowerSaving() {
        // Only the first call builds the checker; later calls just start it again.
        if (savePowerChecker == null) {
            Context context = AppConfig.getContext();
            if (enforceChecker == null) {
                enforceChecker = new WifiEnforceChecker(context);
            }
            savePowerChecker = new SavePowerChecker(context, enforceChecker);
        }
        savePowerChecker.start();
    }

    public static void stopPowerSaving() {
        // Before any start this does nothing, since no checker exists yet.
        if (savePowerChecker != null) {
            savePowerChecker.stop();
        }
    }
    //[E] power saving feature

    public static void setPasswordComplexity(FeatureLocker controller, boolean isEnable) {
		try {
			// With the admin inactive nothing happens, whether enabling or disabling.
			if (controller.isAdminActive()) {
				if (true == isEnable) {
					// Enabling asks only for the "something" quality, then prompts at once if the
					// current password does not meet it.
					controller
							.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

					if (!controller.isPasswordSufficient()) {
						controller.startSetPassword();
					}
				} else {
					controller.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				}
			}
		} catch (FeatureLockerException e) {
			e.printStackTrace();
			// If setting the quality fails, the prompt is still shown when enabling and the
			// password falls short.
			if (isEnable && !controller.isPasswordSufficient()) {
				controller.startSetPassword();
			}
		}
	}
	
	public static void resetToDefaults(FeatureLocker mFeatureLocker, Context context){

		// Device locks and stored flags are cleared first; the quality reset below has its own
		// try, so a failure there does not stop the remaining resets.
		mFeatureLocker.setLockEnabled(false);
		PolicySharedPreference.setBluetoothLock(context, false);

		PolicySharedPreference.setCameraLock(context, false);
		PolicySharedPreference.setFeatureLockerSwitchFlag(context, false);
		stopPowerSaving();

		try {
			mFeatureLocker.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		} catch (FeatureLockerException e) {
			e.printStackTrace();			
		}
		PolicySharedPreference.setPasswordSetting(context, false);

		AppInventory appInventory = new AppInventory(context);
		HashMap<String, AppDetail> appsChargedFree = new HashMap<String, AppDetail>();
		// Saving an empty map replaces the stored app inventory with nothing.
		appInventory.saveInventory(appsChargedFree);

		PolicySharedPreference.disableWtp(context);
		WtpDominator.update(context);

		ConfigHandler handler = new ConfigHandler();
		handler.applyConfig(context, false);
		handler.clearPolicy(context);

		AppPolicySharedPref.clearPolicy(context);
		// Each module's stored policy is cleared before its service or monitor is updated.
		MonitorBlockAppService.updateService(context);
		SystemSettingPolicySharedPref.clearPolicy(context);
		MonitorSystemSettingService.updateMonitoring(context);

		AlarmCheckHelp.cancelUpdateAlarm(context);
		AlarmCheckHelp.cancelAppInfoUploadAlarm(context);
	}

    public static void launchPasswordRequest(Context context) {

        Intent intent = new Intent();
        intent.setClass(context, ForResultActivity.class);
        // Needed because the given context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("EXTRA_REQ", 102);
        context.startActivity(intent);
    }
    public static List<String> splitToList(String list) {
		List<String> ret = new ArrayList<String>();
		if (list != null) {
			// String.split drops trailing empty entries but keeps inner ones: "a;;b;" gives [a,
			// "", b], and an empty string gives one empty entry; a null input gives an empty list.
			String[] contacts = list.split(";");
			for (String contact : contacts) {
				ret.add(contact);
			}
		}
		return ret;
	}
    
	public static void enableStrictPolicies(Context mContext, FeatureLocker featureLocker) {
    	CallSmsSettings smsSettingHelper = new CallSmsSettings(mContext);
    	
        // Starts from reset Knox policies and an unlocked feature locker, then stores the relaxed
        // setting flags.
        KnoxService.resetPolicies(mContext);
        featureLocker.setLockEnabled(false);
        
        WifiEnforceChecker.setEnforceEnabled(true);
        PolicySharedPreference.setPowerSavingEnabled(mContext, true);
        PolicySharedPreference.setPowerSavingWifiEnabled(mContext, true);
        PolicySharedPreference.setPowerSavingDataEnabled(mContext, true);
 
    	PolicySharedPreference.setTetheringLock(mContext, false);
    	PolicySharedPreference.setWifiLocked(mContext, false);
        // Internet is marked locked over mobile data but not over Wi-Fi, and power saving is
        // enabled for both radios.
        PolicySharedPreference.setInternetLocked(mContext, true);
        PolicySharedPreference.setInternetWifiLocked(mContext, false);
        PolicySharedPreference.setInternetMobileLocked(mContext, true);
        
        // By default disable the encryption
        try {
            Context context = mContext;
            // commit writes the flag synchronously, before the password rules are relaxed.
            SharedPreferences.Editor editor = context.getSharedPreferences("CompliancePolicy",
                    Context.MODE_PRIVATE).edit();
            editor.putBoolean("ENABLE_ENCRYPTION", false);
            editor.commit();

            // If this throws, the minimum-length reset and the broadcast below are skipped, but
            // the encryption flag has already been saved.
            featureLocker.setPasswordQuality(DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            setPasswordMinLength(0, context);
            
            final Intent intent = new Intent(
                    "com.tmmssuite.broadcast.password.sufficient");
            // Uses the same action and package category that DevicePolicyEnforcer sends when the
            // current password is sufficient.
            intent.addCategory(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (FeatureLockerException e) {
            e.printStackTrace();
        }

        //Disable call and sms filter
        ServerCallFilteringPolicy.updateSettings(mContext, false, false, false, "", "");
        
        smsSettingHelper.setBlockPhoneType(0);
        
        ServerMsgFilteringPolicy.updateSmsFilter(mContext,false,0,"","");
        smsSettingHelper.setBlockSmsType(0);
        AntiSpamServiceControl.restartService(mContext);
        ServerMsgFilteringPolicy.updateWapPushFilter(mContext, false, 0, "");
    	
    	// Application control
      	new ConfigHandler().applyConfig(mContext, false); 

      	AppPolicy.getInstance(mContext);
        AppCategoryHelper.resetCategories(mContext.getApplicationContext());
        AppControlDatabase.getInstance(mContext.getApplicationContext()).clearBlockedApps();
        AppPolicySharedPref.clearPolicy(mContext);
        MonitorBlockAppService.updateService(mContext);
        removeShortcuts(mContext);
       
        PolicySharedPreference.disableWtp(mContext);
        WtpDominator.update(mContext);
    }

	/**
	 * Removes every web-clip shortcut listed in the push database, then empties those tables so the
	 * same entries are not processed again.
	 */
	private static void removeShortcuts(Context context) {
		AppPushDatabase pushDB = AppPushDatabase.getInstance(context);
		List<AppPushDatabase.PushEntry> pushEntries = pushDB.getWebClips();
		for (AppPushDatabase.PushEntry e : pushEntries) {
			Log.d(TAG, "remove shortcut " + e.name);
			Intent shortcut = ShortCutControl.createViewIntent(e.url);
			ShortCutControl.addShortcut(context, null, e.name, shortcut, false);
		}

		pushDB.clearWebClipAndExternal();
	}
    
    /**
     * Set password minimum length
     */
	private static void setPasswordMinLength(int length, Context context){
    	// Builds its own admin component, so it works without a DevicePolicyEnforcer; it writes
    	// nothing while that admin is inactive.
    	ComponentName cn = new ComponentName(context, TMMSDeviceAdminReceiver.class);
    	DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    	if(Utils.isDeviceAdminActive(context, cn)){
            dpm.setPasswordMinimumLength(cn, length);
    	}
	}
}
