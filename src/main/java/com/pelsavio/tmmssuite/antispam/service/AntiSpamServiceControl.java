/*
 * Static helpers that switch call and SMS/MMS filtering on and off by setting static flags on
 * MyPhoneStateListener, MySMSContentObserver and MyMMSContentObserver, and that wake
 * TmmsSuiteService with an intent carrying an "AntiSpamCommand" integer. The two default-control
 * methods read the stored CallSmsSettings and server policies, set every related flag at once, and
 * start the service only when some filter is on. The enable methods change single flags and may
 * send a command. The disable methods only clear flags and send nothing.
 */
package com.pelsavio.tmmssuite.antispam.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class AntiSpamServiceControl {
	private static final String LOG_TAG = LogTagUtil.getLogTag(AntiSpamServiceControl.class);
	/**
	 * Applies the stored call settings through operatePhoneControl. It may send command 2.
	 */
	public static void setDefaultPhoneControl(Context context) {
        Log.d(LOG_TAG, "SetDefaultPhoneControl()\n");
        operatePhoneControl(context);
    }

	public static void setDefaultSmsControl(Context context) {
        Log.d(LOG_TAG, "SetDefaultSMSControl()\n");
        operateSmsControl(context);
	}

	/**
	 * Pushes the saved call and SMS settings into the listeners again, as at start-up, and starts
	 * the service for the filters that are on.
	 */
	public static void restartService(Context context) {
		setDefaultPhoneControl(context);
		setDefaultSmsControl(context);
	}

	public static void enableServerCallFiltering(Context context) {
        Log.d(LOG_TAG, "EnableServerCallFiltering()\n");
		MyPhoneStateListener.setServerFilteringEnabled(true);
		// Command 2 is the value the call path uses here and in operatePhoneControl.
		startServiceCommand(context, 2);
	}

	public static void disableServerCallFiltering(Context context) {
        Log.d(LOG_TAG, "DisableServerCallFiltering()\n");
		MyPhoneStateListener.setServerFilteringEnabled(false);
	}

	public static void enableServerSmsFiltering(Context context) {
        Log.d(LOG_TAG, "EnableServerSMSFiltering()\n");
		// Sends command 0 and changes no observer flag.
		startServiceCommand(context, 0);
	}

	public static void enableServerMmsFiltering(Context context) {
        Log.d(LOG_TAG, "EnableServerMMSFiltering()\n");
		MyMMSContentObserver.setServerFilteringEnabled(true);
		startServiceCommand(context, 0);
	}

	public static void disableServerMmsFiltering(Context context) {
        Log.d(LOG_TAG, "DisableServerMMSFiltering()\n");
		MyMMSContentObserver.setServerFilteringEnabled(false);
	}

	/**
	 * One block flag drives both the SMS and the MMS observer.
	 */
	public static void enableBlockSms(Context context) {
        Log.d(LOG_TAG, "EnableBlockSMS()\n");
		MySMSContentObserver.setBlockEnabled(true);
		MyMMSContentObserver.setBlockEnabled(true);
		// The command is sent only while the service reports it is not listening for SMS, so a
		// repeated enable does not send it again.
		if (!TmmsSuiteService.isSmsListening()) {
			startServiceCommand(context, 0);
		}
	}

	public static void disableBlockSms(Context context) {
        Log.d(LOG_TAG, "DisableBlockSMS()\n");
		MySMSContentObserver.setBlockEnabled(false);
		MyMMSContentObserver.setBlockEnabled(false);
	}

	public static void enableSmsAntiAnnoy(Context context) {
        Log.d(LOG_TAG, "EnableSMSAntiAnnoy()\n");
		MySMSContentObserver.setAnnoyCheckEnabled(true);
		if (!TmmsSuiteService.isSmsListening()) {
			startServiceCommand(context, 0);
		}
	}

	public static void disableSmsAntiAnnoy(Context context) {
        Log.d(LOG_TAG, "DisableSMSAntiAnnoy()\n");
		MySMSContentObserver.setAnnoyCheckEnabled(false);
	}

	/**
	 * Block type 0 means no call blocking, and any other value turns on auto-hangup. For example,
	 * block type 1 with anti-annoy off still sends command 2.
	 */
	private static void operatePhoneControl(Context context) {
		CallSmsSettings spSetting = new CallSmsSettings(context);
		int nBlockType = spSetting.getBlockPhoneType();

		MyPhoneStateListener.setAnnoyCheckEnabled(spSetting.isAntiAnnoyPhone());
		MyPhoneStateListener.setAutoHangupEnabled(nBlockType != 0);

        // The policy has to be loaded before getEnabled, so the listener flag reflects the stored
        // server setting.
        ServerCallFilteringPolicy.loadSettings(context);
		MyPhoneStateListener.setServerFilteringEnabled(ServerCallFilteringPolicy.getEnabled());

		if ((nBlockType != 0) || spSetting.isAntiAnnoyPhone()) {
			startServiceCommand(context, 2);
		}
	}

	private static void operateSmsControl(Context context) {
		CallSmsSettings spSetting = new CallSmsSettings(context);
		int nBlockType = spSetting.getBlockSmsType();

		MySMSContentObserver.setAnnoyCheckEnabled(spSetting.isAntiAnnoySms());
		MySMSContentObserver.setBlockEnabled(nBlockType != 0);
		MyMMSContentObserver.setBlockEnabled(nBlockType != 0);

		// Server message policy is loaded and applied only in default mode 2. In other modes the
		// MMS server flag keeps whatever value it had.
		if (2 == AppConfig.getDefaultMode()) {
			ServerMsgFilteringPolicy.loadPreferences(context);
			Log.d(LOG_TAG, "After loading msg policy, sms: "+ServerMsgFilteringPolicy.isSmsAntiSpamEnabled()
					+", mms: "+ServerMsgFilteringPolicy.isWapPushEnabled());
			MyMMSContentObserver.setServerFilteringEnabled(ServerMsgFilteringPolicy.isWapPushEnabled());
		}

		Log.d(LOG_TAG, "In OperateSMSControl, nBlockType: " + nBlockType + ", spSetting.annoyStatus: "
				+ spSetting.isAntiAnnoySms());

		// The service starts if any local filter is on, or, in mode 2, if either server option is
		// on. For example, block type 0, anti-annoy off and mode 2 with WAP push enabled still
		// sends command 0.
		if ((nBlockType != 0) || spSetting.isAntiAnnoySms()
				|| (2 == AppConfig.getDefaultMode()
				&& (ServerMsgFilteringPolicy.isSmsAntiSpamEnabled() || ServerMsgFilteringPolicy.isWapPushEnabled()))) {
			startServiceCommand(context, 0);
		}
	}

    /**
     * Each call delivers a new intent to TmmsSuiteService. The integer extra is the only data
     * passed.
     */
    private static void startServiceCommand(Context context, int cmd) {
        Intent tmpIntent = new Intent(context, TmmsSuiteService.class);
        tmpIntent.putExtra("AntiSpamCommand", cmd);
        context.startService(tmpIntent);
    }
}
