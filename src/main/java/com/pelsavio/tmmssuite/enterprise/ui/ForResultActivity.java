/*
 * Shows a blocking dialog for the request code in the launching intent's "EXTRA_REQ" extra (101
 * when absent) and, when the user accepts, starts the intent from "EXTAR_INTENT" for a result. The
 * request can be device admin activation, a password set or reset, ADB or developer settings,
 * storage encryption, usage access, or a plain message. When the user comes back, whether through
 * onActivityResult, onResume or the password-sufficient broadcast, the code re-checks the real
 * device state and either shows the dialog again or calls releaseAndFinish. The fields
 * requestCode, requestIntent, currentDialog, needMonitor and receiverRegistered are shared across
 * the lifecycle callbacks. needMonitor is set by showRequestDialog and read in onStop to decide
 * whether KeepEnforcerForResult.EnforcerMonitor is started or stopped. A password that becomes
 * compliant can chain into the encryption request 107 through applyEncryptionPolicy.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.pelsavio.android.base.util.ActivityInitHelper;
import com.pelsavio.android.base.util.DeviceUtil;
import com.pelsavio.tmmssuite.antitheft.deviceadmin.DeviceAdmin;
import com.pelsavio.tmmssuite.appcontrol.ActivityGuard;
import com.pelsavio.tmmssuite.applock.AppLockManager;
import com.pelsavio.tmmssuite.deviceadmin.KeepEnforcerForResult;
import com.pelsavio.tmmssuite.deviceadmin.DeviceAdminChecker;
import com.pelsavio.tmmssuite.deviceadmin.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.util.AppContextProvider;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.List;

@SuppressLint("NewApi")
public class ForResultActivity extends Activity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(ForResultActivity.class);

    /**
     * Request being handled, read in processRequest, switched to 107 by applyEncryptionPolicy, and
     * compared by onRestart against the current intent to spot a new request.
     */
    private int requestCode;
    /**
     * Intent launched for result when the user accepts the dialog; processRequest lets it be null
     * only for 102 and 105, whose dialogs just finish.
     */
    private Intent requestIntent = null;
    /**
     * Usage-stats app-op mode last read for request 108; MODE_ALLOWED means usage access is
     * already granted.
     */
    private int appOpsMode = AppOpsManager.MODE_DEFAULT;
    /**
     * Chosen per request by showRequestDialog; onStop starts the enforcer monitor only while this
     * is true.
     */
    private boolean needMonitor = false;
    /**
     * Keeps onStart from registering the receiver twice and releaseAndFinish from unregistering it
     * twice.
     */
    private boolean receiverRegistered = false;

    /**
     * Dialog on screen, if any; it is dismissed before a new one replaces it and in
     * finish/onDestroy so its window does not outlive the activity.
     */
    private AlertDialog currentDialog;
    // set once the user cancels the password dialog; the dialog is not shown again after that
    private static boolean passwordDialogCancelled = false;


    /**
     * Reads the "isFromAntiTheft" extra, true when absent; called only from the Back key handler.
     */
    private void readAntiTheftExtra() {
        getIntent().getBooleanExtra("isFromAntiTheft", true);
    }

    /**
     * Reads the request from the current intent, which onNewIntent may have replaced. For 107 it
     * finishes when no device admin is active, and for 108 it finishes when usage access is
     * already allowed; otherwise it ends in showRequestDialog.
     */
    private void processRequest() {
        Intent callingIntent = getIntent();
        // Key spelled as it stands; applyEncryptionPolicy writes under the same key, so both must
        // stay in step.
        requestIntent = callingIntent.getParcelableExtra("EXTAR_INTENT");
        requestCode = callingIntent.getIntExtra("EXTRA_REQ", 101);
        Log.d(LOG_TAG, "onCreate request = " + requestCode);
        // Without an action intent only 102 and 105 can go on, since their dialogs launch nothing;
        // any other code returns here without a dialog and without finishing.
        if ((requestIntent == null)
                && (requestCode != 102) && (requestCode != 105)) {
            return;
        }
        try {
            if (requestCode == 107
                    && !DeviceAdminChecker.isAdminActive(AppContextProvider.getContext())) {
                Log.e(LOG_TAG, "Active device administrator first!");
                releaseAndFinish();
                return;
            }
            if (requestCode == 108) {
                ApplicationInfo appInfo;
                appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
                AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                // checkOpNoThrow reports the mode instead of throwing, for example MODE_IGNORED or
                // MODE_DEFAULT while the user has not granted usage access.
                appOpsMode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                        appInfo.uid, appInfo.packageName);
                if (AppOpsManager.MODE_ALLOWED == appOpsMode) {
                    releaseAndFinish();
                    return;
                }
            }

        } catch (Exception e) {
            // A failure above, such as a package lookup error, is only printed, and control still
            // reaches showRequestDialog below.
            e.printStackTrace();
        }
        showRequestDialog(requestCode);
    }

    /**
     * Dismisses the dialog before finishing so its window is not leaked; a failure while
     * dismissing is swallowed so super.finish() always runs.
     */
    @Override
    public void finish() {
        try {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.finish();
    }

    /**
     * resultCode is only logged, because each branch re-checks the actual device state. The
     * parameter hides the field, so re-shown dialogs use this.requestCode, the request being
     * handled, and not the code of the launched screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult, requestCode: " + requestCode
                + ", resultCode: " + resultCode);
        Context mycontext = AppContextProvider.getContext();
        switch (requestCode) {
            case 100:
                Log.d(LOG_TAG, String.format(
                        "set password result: %d", resultCode));

                // Still non-compliant shows the password dialog again. When compliant,
                // applyEncryptionPolicy returns true if it has switched to encryption request 107
                // and shown that dialog, so the activity stays open; false finishes it.
                if (!DeviceAdmin.isPasswordCompliant(mycontext)) {
                    showRequestDialog(this.requestCode);
                } else if (!applyEncryptionPolicy()) {
                    releaseAndFinish();
                }
                break;
            case 104:
                Log.d(LOG_TAG, String.format(
                        "reset password result: %d", resultCode));

                // A reset has no encryption follow-up, so compliance alone finishes the activity.
                if (!DeviceAdmin.isPasswordCompliant(mycontext)) {
                    showRequestDialog(this.requestCode);
                } else {
                    releaseAndFinish();
                }
                break;
            case 101:
                Log.d(LOG_TAG, String.format(
                        "enable device admin result: %d", resultCode));
                try {
                    // Once admin is active, tells receivers holding the enterprise RECEIVER
                    // permission and declaring this package as a category, then finishes; the
                    // break inside the if skips the re-show below.
                    if (DeviceAdminChecker.isAdminActive(mycontext)) {
                        Intent newIntent = new Intent(
                                "com.tmmssuite.broadcast.admin.activated");
                        newIntent.addCategory(getPackageName());

                        sendBroadcast(newIntent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                        releaseAndFinish();
                        break;
                    }
                    showRequestDialog(this.requestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 106:
                // Asks again only while the debug-mode lock policy is on and ADB is still enabled;
                // if either is off, the request is done.
                if (PolicySharedPreference.getDebugModeLock(getApplicationContext()) && DeviceUtil.isAdbEnabled(getApplicationContext())) {
                    showRequestDialog(this.requestCode);
                } else
                    releaseAndFinish();
                break;
            case 116:
                // Same rule as 106, but checks whether developer settings are still enabled.
                if (PolicySharedPreference.getDebugModeLock(getApplicationContext()) && DeviceUtil.isDevelopmentSettingsEnabled(getApplicationContext()))
                    showRequestDialog(this.requestCode);
                else
                    releaseAndFinish();
                break;
            case 107:
                try {
                    // The dialog comes back only while the encryption policy is on, an admin is
                    // active and storage is still unencrypted. The ACTION_SET_NEW_PASSWORD screen
                    // started from the 107 dialog also reports here, so after a password is set
                    // the encryption dialog shows again.
                    SharedPreferences pref =
                            getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
                    boolean enable_encrypt = pref.getBoolean("ENABLE_ENCRYPTION", false);
                    DevicePolicyManager myDevPolicyManager = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (enable_encrypt && DeviceAdminChecker.isAdminActive(mycontext)
                            && myDevPolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                        showRequestDialog(this.requestCode);
                    } else
                        releaseAndFinish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 108:
                try {
                    ApplicationInfo appInfo;
                    appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
                    AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    appOpsMode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                            appInfo.uid, appInfo.packageName);
                    // Any mode other than MODE_ALLOWED, such as MODE_DEFAULT, keeps asking for
                    // usage access.
                    if (AppOpsManager.MODE_ALLOWED != appOpsMode) {
                        showRequestDialog(this.requestCode);
                    } else
                        releaseAndFinish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ActivityInitHelper.init(this);
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "ForResultActivity onCreate() ");
        // Must run before any content is set; the activity never sets a layout and only shows
        // dialogs.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Finishes at once, before any request is handled, when ActivityGuard.isAllowed returns
        // false.
        if (!ActivityGuard.isAllowed(this)) {
            finish();
            return;
        }
        boolean topActivityIsLocked;
        topActivityIsLocked = isLockScreenOnTop();

        // With this package's LockScreenActivity on top no dialog is stacked over it; only the
        // enforcer monitor is started, and an IllegalStateException from start is printed and
        // ignored.
        if (topActivityIsLocked) {
            // if the lock screen is currently on top, stop
            // showing more dialogs
            Log.d(LOG_TAG, "already locked, stop show dialog and start thread");
            try {
                KeepEnforcerForResult.EnforcerMonitor.getInstance(getApplicationContext()).start();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            return;
        }

        // check if the flag for cve is set.
        boolean is_cve = getIntent().getBooleanExtra("is_cve", false);
        // The CVE warning replaces request handling entirely, so requestCode keeps its default of
        // 0 in that case.
        if (is_cve) {
            showCveWarning();
        } else
            processRequest();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        if (currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
        }
        // Unregisters unconditionally; if releaseAndFinish already unregistered it, the resulting
        // exception is swallowed by the empty catch.
        try {
            Log.d(LOG_TAG, "unregisterReceiver passwordSufficient");
            getApplicationContext().unregisterReceiver(passwordSufficientReceiver);
            receiverRegistered = false;
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back only reads the extra, then falls through to the default key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            readAntiTheftExtra();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent i) {
        Log.d(LOG_TAG, "on new intent");
        // Stores the new intent so later getIntent calls see it; onRestart then compares its
        // "EXTRA_REQ" with requestCode and reprocesses when they differ.
        this.setIntent(i);
        super.onNewIntent(i);
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "on pause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        // A different code means a new request arrived while the activity was stopped, so the old
        // dialog is dropped and the request is processed again; the same code keeps the existing
        // dialog.
        if (getIntent().getIntExtra("EXTRA_REQ", 101) != this.requestCode) {
            if (currentDialog != null) {
                currentDialog.dismiss();
                currentDialog = null;
            }
            processRequest();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "on resume");
        // For 108, 101, or SDK versions above 32, the monitor is stopped and needMonitor cleared,
        // so onStop will not restart it. Otherwise the current intent becomes the monitor's
        // restart intent. On first launch processRequest has already set requestCode by the time
        // this runs.
        if (108 == requestCode || 101 == requestCode || Build.VERSION.SDK_INT > 32) {
            needMonitor = false;
            KeepEnforcerForResult.EnforcerMonitor.stop();
        } else
            KeepEnforcerForResult.EnforcerMonitor.setRestartIntent(getIntent());
        super.onResume();

        // Coming back to the front with a compliant password ends a set or reset request without
        // waiting for a result.
        if (requestCode == 100 || requestCode == 104) {
            if (DeviceAdmin.isPasswordCompliant(this)) {
                releaseAndFinish();
            }

        }

        // Same shortcut for admin activation: an active admin ends request 101 on resume.
        if (requestCode == 101) {
            if (DeviceAdminChecker.isAdminActive(getApplicationContext())) {
                Log.d(LOG_TAG, "password device admin enabled, finish");
                releaseAndFinish();
            }
        }
    }

    /**
     * Acts only while a password set (100) is pending. applyEncryptionPolicy either switches to
     * request 107, returning true and leaving the activity open, or returns false and the activity
     * finishes.
     */
    private final BroadcastReceiver passwordSufficientReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(LOG_TAG, "receive password sufficient command");
            if (requestCode == 100) {
                Log.d(LOG_TAG, "set password finish");
                if(false == applyEncryptionPolicy())
                    releaseAndFinish();
            } else {
                Log.d(LOG_TAG, "no action taken: " + requestCode);
            }
        }

    };

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "on start");
        super.onStart();
        // Matches only the broadcast action carrying this package's name as a category. The
        // permission argument limits senders to those holding the enterprise RECEIVER permission.
        IntentFilter filter = new IntentFilter(
                "com.tmmssuite.broadcast.password.sufficient");
        filter.addCategory(this.getPackageName());
        if (!receiverRegistered) {
            try {
                Log.d(LOG_TAG, "registerReceiver passwordSufficient");
                // Registered on the application context, so each unregister call in this class
                // also uses the application context.
                getApplicationContext().registerReceiver(passwordSufficientReceiver, filter,
                        "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER", null);
                receiverRegistered = true;
            } catch (Exception e) {
				e.printStackTrace();
			}
        }
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "on stop");
        // While a request still needs enforcing, leaving the foreground starts the monitor, and an
        // IllegalStateException from it is only logged. Otherwise the monitor is stopped.
        if (needMonitor) {
            try {
                KeepEnforcerForResult.EnforcerMonitor.getInstance(getApplicationContext()).start();
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, e.getMessage());
            }
        } else
            KeepEnforcerForResult.EnforcerMonitor.stop();
        super.onStop();
    }

    /**
     * Sets the lock mode for the settings package, picks needMonitor for the request and dismisses
     * any previous dialog. It then returns for unknown codes or builds the request's dialog. Most
     * dialogs are non-cancelable, and their key listener consumes only the search key.
     */
    private void showRequestDialog(final int request) {
        try {
            Log.i(LOG_TAG, "myShowDialog request: " + request);
            AppLockManager.setLockMode("com.android.settings", 2);
            // The monitor stays on for admin, password set or reset, and ADB requests, and for 107
            // only while the encryption policy is enabled; 116, 108, 102, 105 and 200 never use
            // it.
            if (request==101 || request==100
                 || request==104 || request==106) {
                needMonitor = true;
            } else if (request == 107) {
                SharedPreferences pref = getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
                needMonitor = pref.getBoolean("ENABLE_ENCRYPTION", false);
            } else {
                needMonitor = false;
            }
            Log.w(LOG_TAG,"myShowDialog request: "+request+", needMonitor: "+needMonitor);
            // close the current dialog first
            if(currentDialog != null){
                currentDialog.dismiss();
            }
            currentDialog = null;

            // Only listed codes get a dialog; any other code returns here with the old dialog
            // already dismissed and needMonitor already cleared.
            switch (request) {
                case 100:
                case 104:
                case 101:
                case 102:
                case 105:
                case 200:
                case 106:
                case 116:
                case 107:
                case 108:
                    break;
                default:
                    return;
            }

            if (request == 101) {
                Log.d(LOG_TAG, "request = ENABLE_DEVICE_ADMIN");
                // Non-cancelable, so Back cannot close it, and the only way out is OK, which
                // starts the admin intent with code 101 for onActivityResult.
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.active_admin_title)
                        .setMessage(R.string.active_admin_msg_ent)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    startActivityForResult(requestIntent, request);
                                    dialog.dismiss();
                                }).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH).create();
                currentDialog.show();

            } else if (request == 102) {
                Log.d(LOG_TAG, "request = SHOW_GPS_ALERT_DIALOG");
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.GPS_Alert_title)
                        .setMessage(R.string.GPS_Alert)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                }).create();
                currentDialog.show();
            } else if (request == 105) {
                Log.d(LOG_TAG, "request = RESET_PASSWORD_REMOTELY");
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.reset_pwd_remotely_title)
                        .setMessage(R.string.reset_pwd_remotely_alert)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                }).create();
                currentDialog.show();
            } else if (request == 200) {
                // Reminder dialog; the day count comes from "EXTRA_REMINDER_DAYS", 0 when absent.
                // Both buttons end in releaseAndFinish, and onActivityResult has no branch for
                // 200.
                int remindDays = getIntent().getIntExtra("EXTRA_REMINDER_DAYS",0);
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.set_password_title)
                        .setMessage(getString(R.string.remind_password_msg,remindDays))
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    startActivityForResult(requestIntent, request);
                                    dialog.dismiss();
                                    releaseAndFinish();
                                })
                        .setNegativeButton(R.string.cancel, (dialog, which) -> {
                            dialog.dismiss();
                            releaseAndFinish();
                        }).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH).create();
                currentDialog.show();
            } else if (request == 100
                    || request == 104) {
                // The flag is static, so once the user cancels, no later instance in this process
                // shows the password dialog again; this returns without finishing.
                if (passwordDialogCancelled) {
                    return;
                }
                // the password already meets the policy
                if(DeviceAdmin.isPasswordCompliant(this)) {
                    releaseAndFinish();
                    return;
                }
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.set_password_title)
                        .setMessage(DeviceAdmin.isPasswordNotExpired(this) ? R.string.set_password_msg : R.string.reset_password_msg)
                        .setCancelable(true)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    startActivityForResult(requestIntent,
                                            request);
                                    dialog.dismiss();
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                if(currentDialog != null){
                                    currentDialog.dismiss();
                                }
                                finish();
                                passwordDialogCancelled = true;
                            }

                        }).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH).create();
                currentDialog.show();
            } else if (request == 106) {
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(
                                getString(R.string.device_constraint))
                        .setMessage(getString(R.string.debug_mode_lock_msg))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    try {
                                        // If no activity handles the given intent, the same
                                        // requestIntent is switched to the development-settings
                                        // action and retried, so later retries also use that
                                        // action.
                                        startActivityForResult(requestIntent, request);
                                    } catch (ActivityNotFoundException e) {
                                        requestIntent.setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                                        startActivityForResult(requestIntent, request);
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH).create();
                currentDialog.show();
            } else if (request == 116) {
                currentDialog = new AlertDialog.Builder(this)
                        .setTitle(
                                getString(R.string.device_constraint))
                        .setMessage(getString(R.string.develop_mode_lock_msg))
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> {
                                    try {
                                        // Same fallback as 106, but with the fixed code 116.
                                        startActivityForResult(requestIntent, 116);
                                    } catch (ActivityNotFoundException e) {
                                        requestIntent.setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                                        startActivityForResult(requestIntent, 116);
                                        e.printStackTrace();
                                    }
                                    dialog.dismiss();
                                }).setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH).create();
                currentDialog.show();
            } else if (request == 107) {
                // Encryption needs at least a numeric password. The overall quality, read with a
                // null admin across all admins, is raised to numeric through this app's admin if
                // it is lower. If the active password still falls short, the set-password screen
                // is launched under code 107, and its result brings this dialog back.
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(this).setTitle(R.string.enforce_encrypt_title)
                                .setMessage(getString(R.string.enforce_encrypt_msg))
                                .setCancelable(false).setPositiveButton(R.string.ok, (dialogInterface, id) -> {
                                    final DevicePolicyManager devicePolicyManager =
                                            (DevicePolicyManager) getSystemService(
                                                    Context.DEVICE_POLICY_SERVICE);
                                    ComponentName tmmsAdmin =
                                            new ComponentName(ForResultActivity.this,
                                                    TMMSDeviceAdminReceiver.class);
                                    if (devicePolicyManager.getPasswordQuality(null) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                                            || !devicePolicyManager.isActivePasswordSufficient()) {
                                        if (devicePolicyManager.getPasswordQuality(null) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                                            devicePolicyManager.setPasswordQuality(tmmsAdmin,
                                                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                                        }

                                        if (!devicePolicyManager.isActivePasswordSufficient()) {
                                            Intent enp = new Intent();
                                            enp.setAction(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                                            startActivityForResult(enp,
                                                    request);
                                            dialogInterface.dismiss();
                                            return;
                                        }
                                    }
                                    // The password already qualifies, so the encryption intent
                                    // itself is started.
                                    startActivityForResult(requestIntent,
                                            request);
                                    dialogInterface.dismiss();
                                }).setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH);

                currentDialog = dialog.create();
                currentDialog.show();
            } else if (request == 108) {
                // Cancelable usage-access dialog. OK tries the given intent, then the usage-access
                // settings action, and calls releaseAndFinish if both fail. finish() then runs in
                // every case, so the activity closes once settings opens. Cancel ends the request
                // through releaseAndFinish.
                AlertDialog.Builder dialog =
                        new AlertDialog.Builder(this).setTitle(getString(R.string.device_constraint))
                                .setMessage(getString(R.string.usage_access_lock_msg))
                                .setCancelable(true).setPositiveButton(R.string.ok, (dialogInterface, id) -> {
                                    try {
                                        startActivityForResult(requestIntent, request);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        try {
                                            requestIntent.setAction("com.android.settings.USAGE_ACCESS_SETTINGS");
                                            startActivityForResult(requestIntent,request);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            releaseAndFinish();
                                        }
                                    }
                                    dialogInterface.dismiss();
                                    finish();
                                }).setNegativeButton(R.string.cancel,(dialogInterface, i) -> {
                                    dialogInterface.dismiss();
                                    releaseAndFinish();
                                }).setOnKeyListener((dialogInterface, keyCode, event) -> keyCode == KeyEvent.KEYCODE_SEARCH);

                currentDialog = dialog.create();
                currentDialog.show();
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }

    /**
     * Made non-cancelable after create, so only OK closes it, and OK also finishes the activity.
     */
    public void showCveWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(R.string.cve_warning)
                .setMessage(R.string.cve_warning_content)
                .setPositiveButton(R.string.ok, (dialog, id) -> {
                    dialog.dismiss();
                    finish();
                });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Returns true only when it has switched the activity to encryption request 107 and shown that
     * dialog. With the encryption policy off it applies the stored password quality. With the
     * policy on and storage not inactive it does nothing. Exceptions are printed and yield false.
     */
    private boolean applyEncryptionPolicy() {
        try {
            SharedPreferences pref =
                    getSharedPreferences("CompliancePolicy", Context.MODE_PRIVATE);
            boolean enable_encrypt = pref.getBoolean("ENABLE_ENCRYPTION", false);
            // turn on device encryption
            DevicePolicyManager mDPM = (DevicePolicyManager) getApplicationContext().getSystemService(Context.DEVICE_POLICY_SERVICE);

            if (enable_encrypt && mDPM.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                if (currentDialog != null) currentDialog.dismiss();
                Intent encryptIntent = new Intent();
                encryptIntent.setAction(DevicePolicyManager.ACTION_START_ENCRYPTION);
                requestIntent = encryptIntent;
                requestCode = 107;
                // Writing the new request into the current intent keeps onRestart's comparison
                // equal to 107, so the old request is not reprocessed. It also gives the monitor a
                // restart intent that reopens the encryption request.
                getIntent().putExtra("EXTRA_REQ", 107);
                getIntent().putExtra("isFromAntiTheft", false);
                getIntent().putExtra("EXTAR_INTENT", encryptIntent);
                KeepEnforcerForResult.EnforcerMonitor.setRestartIntent(getIntent());
                showRequestDialog(requestCode);
                return true;
            } else if(!enable_encrypt) {
                // the selected password quality is only applied here when encryption is disabled
                SharedPreferences itemSp = getSharedPreferences("POLICY_SHARED", Context.MODE_PRIVATE);
                // Stored index into the table below; for example 0 gives UNSPECIFIED, 2 gives
                // NUMERIC and 5 gives COMPLEX. An index outside 0..5 throws, the catch below
                // prints it, and no quality is set.
                int selected = itemSp.getInt("Password_Quality", 0);
                DevicePolicyManager mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName mDeviceAdmin = new ComponentName(this, TMMSDeviceAdminReceiver.class);
                final int[] password_quality_valuelist = {
                        DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                        DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
                        DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
                        DevicePolicyManager.PASSWORD_QUALITY_COMPLEX};
                int password_quality_value = password_quality_valuelist[selected];
                mDevicePolicyManager.setPasswordQuality(mDeviceAdmin, password_quality_value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * needMonitor is cleared before finish so the onStop that follows stops the monitor instead of
     * restarting it; the receiver is unregistered only if registered.
     */
    private void releaseAndFinish() {
        needMonitor = false;
        KeepEnforcerForResult.EnforcerMonitor.stop();
        if (receiverRegistered) {
            try {
                getApplicationContext().unregisterReceiver(passwordSufficientReceiver);
                receiverRegistered = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        finish();
    }

    /**
     * Looks at the first task getRunningTasks(1) returns and reports true only when its top
     * activity is in this package and its class name contains "LockScreenActivity"; an empty list
     * gives false.
     */
    private boolean isLockScreenOnTop() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        if (!taskInfo.isEmpty()) {
            ComponentName topActivity = taskInfo.get(0).topActivity;
            String packageName = topActivity.getPackageName();
            String className = topActivity.getClassName();
            if (packageName.equals(getPackageName()) && className.contains("LockScreenActivity")) {
                return true;
            }
        }
        return false;
    }
}
