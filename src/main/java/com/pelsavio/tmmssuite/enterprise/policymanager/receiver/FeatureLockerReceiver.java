/*
 * Receives enterprise policy commands as broadcasts, or through handleAction, and sends each
 * action string to a handler. The handlers lock or restore device features, start sync and report
 * workers, wipe accounts, lock or unlock the screen, or manage a Knox container. The FeatureLocker
 * comes from AppConfig when the receiver is built; if it is still null on receipt,
 * FeatureLockerFactory creates one and stores it back in AppConfig. Every SyncWorker goes to one
 * static WorkThread that is started when the class loads, while the other workers get a new Thread
 * each. Most remote commands return early when LicenseStatus reports the licence expired, and wipe
 * results leave as an UNREG broadcast carrying a RemoteCommand code.
 */
package com.pelsavio.tmmssuite.enterprise.policymanager.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.policymanager.enforcechecker.wifichecker.WifiEnforceChecker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.ReportAdminWorker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.ReportLocationWorker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.ResetPwdWorker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.SelectiveWipeWorker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.SyncWorker;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.Util;
import com.pelsavio.tmmssuite.enterprise.policymanager.worker.WorkThread;
import com.pelsavio.tmmssuite.enterprise.register.Register;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.service.KnoxService;
import com.pelsavio.tmmssuite.enterprise.notification.message.MessageNotifier;
import com.pelsavio.tmmssuite.enterprise.ui.security.TmmsUpdateActivity;
import com.pelsavio.tmmssuite.enterprise.util.DeviceInfoHelper;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenUIService;
import com.pelsavio.tmmssuite.enterprise.util.RemoteCommand;
import com.pelsavio.tmmssuite.enterprise.util.UIRefreshBroadcaster;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerFactory;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.sdcardmonitor.SDCardStatusController;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.Utils;

/**
 * Instances are made per broadcast by the system or per call by handleAction, so the static
 * workThread is the only state this class itself keeps between them; the locker is shared through
 * AppConfig instead.
 */
public class FeatureLockerReceiver extends BroadcastReceiver {
    private static final String TAG = "FeatureLockerReceiver";
    /**
     * Per-instance reference to the shared locker; the feature, lock and reset handlers check it
     * for null and skip their device changes when it is missing.
     */
    private FeatureLocker featureLocker;
    /**
     * One thread shared by all instances, so sync work submitted by any broadcast lands in the
     * same place and cancelAll reaches work queued by earlier broadcasts.
     */
    private static WorkThread workThread = new WorkThread();

    static {
        // Runs once at class load, before any constructor, so no instance can submit to a thread
        // that has not been started.
        workThread.start();
    }

    public FeatureLockerReceiver() {
        // May be null if nothing has created a locker yet; onReceive fills it in before
        // dispatching.
        featureLocker = AppConfig.getFeatureLocker();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "onReceive, action is " + action);
        // Null or whitespace-only actions, e.g. "  ", are dropped before a locker is created or
        // any handler runs.
        if (action == null || action.trim().length() == 0) {
            Log.d("feature_locker", "onReceive, invalid action");
            return;
        }

        if (featureLocker == null) {
            Log.d(TAG, "FeatureLocker is null");
            // The application context is used because the locker stays in AppConfig after this
            // broadcast ends; storing it there lets the next instance pick it up in its
            // constructor.
            featureLocker = FeatureLockerFactory.create(context.getApplicationContext());
            AppConfig.setFeatureLocker(featureLocker);
        }

        dispatchAction(action, context, intent);
    }

    /**
     * Runs one action outside a broadcast, for callers that already hold the command (push
     * messages, scheduled jobs). The intent keeps its extras; the action given here is the one
     * dispatched.
     */
    public static void handleAction(String action, Context context, Intent intent) {
        if (context == null) {
            Log.d(TAG, "handleAction, no context for " + action);
            return;
        }
        // Copies the caller's intent so setting the action leaves the caller's object unchanged; a
        // null intent becomes an empty one, so extras read later fall back to their defaults, e.g.
        // SYNC_PARAM becomes 1.
        Intent command = (intent == null) ? new Intent() : new Intent(intent);
        command.setAction(action);
        // A fresh instance runs the full onReceive path, so the blank-action check and lazy locker
        // creation apply here just as for a real broadcast.
        new FeatureLockerReceiver().onReceive(context, command);
    }

    private void dispatchAction(String action, Context context, Intent intent) {
        // Matches the action exactly; any unlisted action reaches default, which tries the Knox
        // actions only when KnoxManager reports Knox enabled and otherwise ignores it.
        switch (action) {
            case "com.pelsavio.tmmssuite.SERVER_TRIGGER_SCAN":
                handleServerTriggerScan(context);
                break;
            case "com.pelsavio.tmmssuite.DISABLE_FEATURELOCK":
                disableFeatureLock(context);
                break;
            case "com.pelsavio.tmmssuite.ENABLE_FEATURELOCK":
                enableFeatureLock(context);
                break;
            case "com.pelsavio.tmmssuite.ADMIN_ACTIVE":
                handleAdminActive(context);
                break;
            case "com.pelsavio.tmmssuite.ADMIN_DEACTIVE":
                handleAdminDeactive(context);
                break;
            case "com.pelsavio.tmmssuite.UPDATE":
                launchUpdateActivity(context);
                break;
            case "com.pelsavio.tmmssuite.UNREGSUCCESS":
                handleUnregSuccess(context);
                break;
            case "com.pelsavio.tmmssuite.REGSUCCESS":
                handleRegSuccess(context);
                break;
            case "com.pelsavio.tmmssuite.SYNC":
                handleSync(context, intent);
                break;
            case "com.pelsavio.tmmssuite.RESET_PWD_REMOTELY":
                handleResetPwdRemotely(context, intent);
                break;
            case "com.pelsavio.tmmssuite.DISABLE_SECURITY_MODE":
                handleDisableSecurityMode(context, intent);
                break;
            case "com.pelsavio.tmmssuite.ENABLE_SECURITY_MODE":
                handleEnableSecurityMode(context, intent);
                break;
            case "com.pelsavio.tmmssuite.REMOTE_NOTIFY_MESSAGE":
                handleRemoteNotifyMessage(context, intent);
                break;
            case "com.pelsavio.tmmssuite.SELECTIVE_AND_FULL_WIPE":
                handleSelectiveAndFullWipe(context);
                break;
            case "com.pelsavio.tmmssuite.SELECTIVE_WIPE":
                handleSelectiveWipe(context);
                break;
            case "com.pelsavio.tmmssuite.WIPE":
                handleWipe(context);
                break;
            case "com.pelsavio.tmmssuite.GPS":
                handleGps(context);
                break;
            case "com.pelsavio.tmmssuite.LOCK":
                handleLock(context);
                break;
            case "com.pelsavio.tmmssuite.UNLOCK":
                // Takes no context because it only calls a static method on LockScreenUIService.
                handleUnlock();
                break;
            default:
                if (KnoxManager.isEnabled()) {
                    handleKnoxAction(context, action);
                }
                break;
        }
    }

    private void handleServerTriggerScan(Context context) {
        Log.d(TAG, "enter handleServerTriggerScan()");
        Intent scanIntent = new Intent(context, TmmsSuiteService.class);
        // TmmsSuiteService reads what to do from the cmd extra; this handler sends 1 and no other
        // parameters.
        scanIntent.putExtra("cmd", 1);
        context.startService(scanIntent);
    }

    private void handleKnoxAction(Context context, String action) {
        // Lock, unlock and password reset first check isContainerValid, so on a device without a
        // valid container they do nothing; an unknown Knox action matches no case and is dropped
        // silently.
        switch (action){
            case "com.pelsavio.tmmssuite.Knox.CreateContainer":
                Log.d(TAG, "ACTION_KNOX_CREATE_CONTAINER received.");
                KnoxService.createContainer(context);
                break;
            case "com.pelsavio.tmmssuite.Knox.DisableContainer":
                Log.d(TAG, "ACTION_KNOX_DISABLE_CONTAINER received.");
                if (KnoxManager.isContainerValid(context)) {
                    KnoxManager.getPolicy().lockContainer(context, KnoxManager.getContainerId(context));
                }
                break;
            case "com.pelsavio.tmmssuite.Knox.EnableContainer":
                Log.d(TAG, "ACTION_KNOX_ENABLE_CONTAINER received.");
                if (KnoxManager.isContainerValid(context)) {
                    KnoxManager.getPolicy().unlockContainer(context, KnoxManager.getContainerId(context));
                }
                break;
            case "com.pelsavio.tmmssuite.Knox.ResetContainerPassword":
                Log.d(TAG, "ACTION_KNOX_RESET_CONTAINER_PASSWORD received.");
                if (KnoxManager.isContainerValid(context)) {
                    KnoxManager.getPolicy().resetPassword(context, KnoxManager.getContainerId(context));
                }
                break;
            case "com.pelsavio.tmmssuite.Knox.RemoveContainer":
                Log.d(TAG, "ACTION_KNOX_REMOVE_CONTAINER received.");
                KnoxService.removeContainer(context);
                break;
            case "com.pelsavio.tmmssuite.Knox.UpdateLicense":
                Log.d(TAG, "ACTION_KNOX_UPDATE_LICENSE received.");
                // KnoxService.updateLicense is called only when KnoxManager.getLicense returns
                // true.
                boolean getLicenseStatus = KnoxManager.getLicense(context);
                if (getLicenseStatus) {
                    KnoxService.updateLicense(context);
                }
                break;
        }
    }

    /**
     * Records the switch as on, then applies the stored flags from PolicySharedPreference. Camera
     * and Bluetooth receive the stored value whether it is true or false, while mobile data, Wi-Fi
     * and tethering are only turned off when their flag is set and are left untouched otherwise.
     */
    private void enableFeatureLock(Context context) {
        if (featureLocker != null) {
            PolicySharedPreference.setFeatureLockerSwitch(context, true);
            // enable camera
            boolean isCameraLock = PolicySharedPreference.getCameraLock(context);
            featureLocker.lockCamera(isCameraLock);

            // enable bluetooth
            boolean bluetoothLock = PolicySharedPreference.getBluetoothLock(context);
            featureLocker.lockBluetooth(bluetoothLock);

            // Read up front but used only in the final step.
            boolean sdcardLock = PolicySharedPreference.isSdcardLock(context);
            // enable mobile data
            try {
                // Inside try because setMobileDataEnabled can throw FeatureLockerException; the
                // failure is printed and the remaining locks are still applied.
                boolean mobileDataLock = PolicySharedPreference.getMobileDataLock(context);
                if (mobileDataLock) {
                    featureLocker.setMobileDataEnabled(false);
                }
            } catch (FeatureLockerException e) {
                e.printStackTrace();
            }

            //enable wifi and wifi hotspot
            boolean wifiLock = PolicySharedPreference.getWifiLock(context);
            if (wifiLock) {
                featureLocker.setWifiEnabled(false);
            }

            //enable debug mode
            boolean debugMode = PolicySharedPreference.getDebugModeLock(context);
            if (debugMode) {
                featureLocker.clearLock();
            }

            //enable tethering
            boolean tetheringLock = PolicySharedPreference.getTetheringLock(context);
            // Each tethering type is switched off only if it is on now, e.g. with just the hotspot
            // running only setWifiApEnabled(false) is called; the results are logged, not checked.
            if (tetheringLock) {
                Log.d(TAG, "enable Tethering lock setting");
                if (DeviceInfoHelper.isBluetoothTetheringOn(context)) {
                    Log.d(TAG, "before setBluetoothTethering false");
                    DeviceInfoHelper.setBluetoothTethering(false);
                    Log.d(TAG, "after setBluetoothTethering false");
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
            // first enable others, and then enable sd card
            try {
                // Catches any Exception so a mount failure cannot escape onReceive and abort the
                // broadcast.
                SDCardStatusController.applyMountPolicy(sdcardLock);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Records the switch as off and releases the camera and SD card every time; Bluetooth, mobile
     * data, Wi-Fi and tethering are restored from saved status values only while
     * WifiEnforceChecker reports a policy applied.
     */
    private void disableFeatureLock(Context context) {
        if (featureLocker != null) {
            PolicySharedPreference.setFeatureLockerSwitch(context, false);
            // disable camera
            featureLocker.lockCamera(false);

            if (WifiEnforceChecker.isPolicyApplied()) {
                // disable phone and bluetooth
                if (PolicySharedPreference.getBluetoothLockStatus(context)) {
                    featureLocker.lockBluetooth(false);
                } else {
                    featureLocker.lockBluetooth(true);
                }

                // enable mobile data
                try {
                    // The saved mobile-data status is passed straight through as the enabled
                    // value.
                    featureLocker.setMobileDataEnabled(PolicySharedPreference.getMobileDataLockStatus(context));
                } catch (FeatureLockerException e) {
                    e.printStackTrace();
                }

                //enable wifi and wifi hotspot
                featureLocker.setWifiEnabled(PolicySharedPreference.getWifiLockStatus(context));

                //disable tethering
                Log.d(TAG, "before setBluetoothTethering restore");
                // Unlike enableFeatureLock, which only touches tethering that is on, each
                // tethering type is set to its saved value here unconditionally.
                DeviceInfoHelper.setBluetoothTethering(PolicySharedPreference.getBluetoothTetheringStatus(context));
                Log.d(TAG, "after setBluetoothTethering restore");
                DeviceInfoHelper.setWifiApEnabled(context, PolicySharedPreference.getWifiApStatus(context));
                DeviceInfoHelper.setUsbTethering(context, PolicySharedPreference.getUsbTetheringStatus(context));

                // Cleared after restoring, so a second disable without a new enforcement skips the
                // restore block.
                WifiEnforceChecker.setPolicyApplied(false);
            }
            // enable sd card
            try {
                // Released even when no policy was applied, so the SD card mount policy is always
                // reset on disable.
                SDCardStatusController.applyMountPolicy(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes onFirst as true only when the admin-deactive flag is not set; handleAdminDeactive
     * sets that flag and this handler does not clear it. The sync runs on the shared work thread
     * with type 1.
     */
    private void handleAdminActive(Context context) {
        boolean onFirst = false;
        if (!PolicySharedPreference.isAdminDeactive(context)) {
            onFirst = true;
        }
        SyncWorker syncWorker = new SyncWorker(context, featureLocker, 1, onFirst, false);
        workThread.submit(syncWorker);

    }

    private void handleAdminDeactive(Context context) {
        ReportAdminWorker reportWorker = new ReportAdminWorker(context, "1");
        // The report runs on its own new thread and the flag is set at once without waiting for
        // it; handleAdminActive reads this flag.
        new Thread(reportWorker).start();
        PolicySharedPreference.setAdminDeactive(context, true);
    }

    /**
     * Resets features to defaults when a locker exists, then clears certificates, verification
     * settings, the schema, the scan database and the engine before reopening enrolment.
     */
    private void handleUnregSuccess(Context context) {
        if (featureLocker != null) {
            Util.resetToDefaults(featureLocker, context);
        }
        SSLUtil.clearRootCert(context);
        SSLUtil.resetCertVerifyLevel(context);
        Register.resetSchema(context);
        SSLUtil.resetNeedDownloadCa(context);
        SSLUtil.resetHostnameVerifyStatus(context);
        clearDatabase(context);
        MarsSdkEngineManager.stopEngine();

        final Intent eIntent = new Intent();
        // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK removes the
        // task's existing activities so enrolment is left on its own.
        eIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        eIntent.setClass(context, EnrolmentActivity.class);
        context.startActivity(eIntent);
    }

    private void clearDatabase(Context context) {
        Log.d(TAG, "clear database.");
        // Empties every table of the scan result database so results from the unregistered device
        // do not carry over.
        ScanResultDatabaseHelper.getInstance(context).clearAllTables();
    }

    private void handleRegSuccess(Context context) {
        // Drops queued work and the stored policy first, so work and policy from the old
        // registration cannot run against the new one.
        workThread.cancelAll();
        PolicySharedPreference.clearPolicy(context);
        ScanSettings scanSetting = new ScanSettings(context);
        scanSetting.setLastScanTime("");
        scanSetting.setLastScanSuccess(true);
        try{
            // With admin inactive and the device not in security-only mode, admin is requested and
            // no sync is submitted here; the ADMIN_ACTIVE handler submits its own sync. If
            // isAdminActive throws, the exception is printed and the sync proceeds.
            if (featureLocker != null && !featureLocker.isAdminActive()) {
                if (!Utils.isSecurityOnly(context)) {
                    Log.d(TAG, "device admin deactive, return");
                    featureLocker.requestAdmin();
                    return;
                }
            }
        } catch (FeatureLockerException e) {
            e.printStackTrace();
        }
        // Type 1 with onFirst true marks this as the first sync after registration.
        SyncWorker syncWorker = new SyncWorker(context, featureLocker, 1, true, false);
        workThread.submit(syncWorker);
    }

    private void handleSync(Context context, Intent intent) {
        try{
            // Same admin gate as handleRegSuccess: only security-only devices sync without an
            // active admin.
            if (featureLocker != null && !featureLocker.isAdminActive()) {
                if (!Utils.isSecurityOnly(context)) {
                    Log.d(TAG, "device admin deactive, return");
                    featureLocker.requestAdmin();
                    return;
                }
            }
        } catch (FeatureLockerException e) {
            e.printStackTrace();
        }
        // SYNC_PARAM defaults to 1 when the extra is absent, e.g. for a command sent through
        // handleAction with a null intent.
        int type = intent.getIntExtra("SYNC_PARAM", 1);
        Log.d(TAG, String.format("get sync param %d", type));
        int syncFrom = intent.getIntExtra("SYNC_FROM", 0);
        // A SYNC_FROM of 1 marks a user-started sync, which cancels queued work first; the default
        // 0 lets earlier work stay queued.
        if (syncFrom == 1) {
            Log.d(TAG, "User clicked sync button, previous sync task will be aborted.");
            workThread.cancelAll();
        }
        SyncWorker syncWorker = new SyncWorker(context, featureLocker, type, false, false);
        syncWorker.setReportOnly(true);
        workThread.submit(syncWorker);
    }

    private void handleResetPwdRemotely(Context context, Intent intent) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_RESET_PWD_REMOTELY received.");
        String password = intent.getStringExtra("PARAM_PASSWORD_STR");
        // A missing password extra skips the reset; otherwise the worker runs on its own thread,
        // not on the shared work thread.
        if (password != null) {
            ResetPwdWorker resetPwdWorker = new ResetPwdWorker(password, featureLocker, context);
            new Thread(resetPwdWorker).start();
        } else {
            Log.d(TAG, "Don't do reset pwd as param is null");
        }
    }

    private void handleDisableSecurityMode(Context context, Intent intent) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_DISABLE_SECURITY_MODE received.");
        // Marks the device as not security-only and refreshes the UI before the sync is queued.
        RegisterSharedPreferencesHandler.setSecurityOnlyFlag(context, "0");
        UIRefreshBroadcaster.sendUIUpdateBroadcast(context);
        try{
            // Admin is requested if inactive, but unlike handleSync the sync below is submitted
            // either way.
            if (featureLocker != null && !featureLocker.isAdminActive()) {
                Log.d(TAG, "start to enable admin activity when receive disable security mode.");
                featureLocker.requestAdmin();
            }
        } catch (FeatureLockerException e) {
            e.printStackTrace();
        }
        int type = intent.getIntExtra("SYNC_PARAM", 1);
        SyncWorker syncWorker = new SyncWorker(context, featureLocker, type, false, false);
        syncWorker.setReportOnly(true);
        workThread.submit(syncWorker);
    }

    private void handleEnableSecurityMode(Context context, Intent intent) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_ENABLE_SECURITY_MODE received.");
        // set securityOnly flag to sharedpreferences
        RegisterSharedPreferencesHandler.setSecurityOnlyFlag(context, "1");
        int type = intent.getIntExtra("SYNC_PARAM", 1);
        // Differs from handleDisableSecurityMode only in the last constructor argument being true;
        // the UI refresh here is sent after the sync is queued.
        SyncWorker syncWorker = new SyncWorker(context, featureLocker, type, false, true);
        syncWorker.setReportOnly(true);
        workThread.submit(syncWorker);
        UIRefreshBroadcaster.sendUIUpdateBroadcast(context);
    }

    private void handleRemoteNotifyMessage(Context context, Intent intent) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_REMOTE_NOTIFY_MESSAGE received.");
        String message = intent.getStringExtra("PARAM_NOTIFY_MESSAGE");
        // A missing message extra shows nothing; otherwise MessageNotifier is given the text with
        // a fixed third argument of 0.
        if (message != null) {
            MessageNotifier.showNotification(context, message, 0);
        } else {
            Log.d(TAG, "Don't do notify message as param is null");
        }
    }

    /**
     * Tries a selective wipe of accounts and escalates on failure: if wipeAccounts returns false,
     * the FULL_WIPE_CMD code is broadcast instead of a failure code.
     */
    private void handleSelectiveAndFullWipe(Context context) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_SELECTIVE_AND_FULL_WIPE received.");
        SelectiveWipeWorker wiperWorker = new SelectiveWipeWorker();
        boolean isClearSuccess = wiperWorker.wipeAccounts(context);
        // NO_CMD is only a starting value; both branches below replace it.
        RemoteCommand cmd = RemoteCommand.NO_CMD;
        if (isClearSuccess) {
            cmd = RemoteCommand.SELECTIVE_WIPE_SUCCESS_CMD;
        } else {
            cmd = RemoteCommand.FULL_WIPE_CMD;
        }
        sendUnregisterBroadcast(cmd, context);
    }

    private void handleSelectiveWipe(Context context) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_SELECTIVE_WIPE received.");
        // The Knox container is removed before the accounts are wiped, and only when Knox is
        // enabled.
        if (KnoxManager.isEnabled()) {
            // remove knox container when selective wiped
            KnoxService.removeContainer(context);
        }
        SelectiveWipeWorker wiperWorker = new SelectiveWipeWorker();
        boolean isClearSuccess = wiperWorker.wipeAccounts(context);
        RemoteCommand remoteCmd = RemoteCommand.NO_CMD;
        // Unlike the combined wipe, a failed account wipe here reports SELECTIVE_WIPE_FAIL_CMD and
        // does not escalate.
        if (isClearSuccess) {
            remoteCmd = RemoteCommand.SELECTIVE_WIPE_SUCCESS_CMD;
        } else {
            remoteCmd = RemoteCommand.SELECTIVE_WIPE_FAIL_CMD;
        }
        sendUnregisterBroadcast(remoteCmd, context);
    }

    private void handleWipe(Context context) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        Log.d(TAG, "ACTION_WIPE received.");
        // Full wipe is refused in security-only mode and no broadcast is sent, so listeners on
        // UNREG hear nothing for this command.
        if (Utils.isSecurityOnly(context)) {
            Log.d(TAG, "security mode, cann't support full wipe!");
            return;
        }
        sendUnregisterBroadcast(RemoteCommand.FULL_WIPE_CMD, context);
    }

    private void handleGps(Context context) {
        if (LicenseStatus.isLicenseExpired(context)){
            Log.i(TAG, "product is expired");
            return;
        }
        ReportLocationWorker reportLocationWorker =
                new ReportLocationWorker(context);
        // Called directly on this thread, not through a new Thread or the shared work thread.
        reportLocationWorker.requestLocation();

    }

    private void handleLock(Context context) {
        // The licence is checked only once a locker exists; with a null locker the command does
        // nothing.
        if (featureLocker != null) {
            if (LicenseStatus.isLicenseExpired(context)){
                Log.i(TAG, "product is expired");
                return;
            }
            try {
                // A FeatureLockerException from lockScreen is logged and printed, and the
                // broadcast finishes normally.
                featureLocker.lockScreen();
            } catch (FeatureLockerException fe) {
                Log.d(TAG, fe.toString());
                fe.printStackTrace();
            }
        }
    }

    /**
     * Closes the lock screen that a lock left on the device. Unlocking is not held back by an
     * expired licence.
     */
    private void handleUnlock() {
        Log.d(TAG, "ACTION_UNLOCK received.");
        LockScreenUIService.unlock();
    }

    private void launchUpdateActivity(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, TmmsUpdateActivity.class);
        // NEW_TASK is required to start an activity from a receiver context, and
        // EXCLUDE_FROM_RECENTS keeps the update screen out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        // Marks the update as started by this server command.
        intent.putExtra("UPDATE_DRIVEN_BY_SERVER", true);
        context.startActivity(intent);
    }

    private void sendUnregisterBroadcast(RemoteCommand command, Context context) {
        if (context == null) {
            return;
        }
        // Only the RemoteCommand's integer code is sent, e.g. the code of FULL_WIPE_CMD when a
        // combined wipe fails.
        int state = command.getCode();
        Intent intent = new Intent();
        intent.setAction("com.pelsavio.tmmssuite.UNREG");
        intent.putExtra("unreigsterType", state);
        // Only receivers holding this permission get the broadcast; they read the code from the
        // "unreigsterType" extra, so that key must match on both sides.
        context.sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
        Log.d(TAG, "send unregister broadcast with " + state);
    }
}
