/*
 * Asks the user to satisfy one device requirement, chosen by the "EXTRA_REQ" extra: activating
 * device admin, setting or resetting a password, encryption, turning debug mode off, or granting
 * usage access. A dialog (mode 2) or a layout (mode 1) launches the "EXTAR_INTENT" intent for
 * result, and onActivityResult checks the requirement again, either showing the dialog again or
 * calling finishUnlocked. While a blocking request is pending, onStop starts the static
 * EnforcementMonitor thread, which relaunches a copy of this activity's intent whenever a
 * disallowed activity is on top. A receiver on the application context moves a finished password
 * step on to the encryption step.
 */
package com.pelsavio.tmmssuite.featurelocker.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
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
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.appcontrol.RegisterInfo;
import com.pelsavio.tmmssuite.featurelocker.FeatureLocker;
import com.pelsavio.tmmssuite.featurelocker.FeatureLockerException;
import com.pelsavio.tmmssuite.featurelocker.receiver.TMMSDeviceAdminReceiver;
import com.pelsavio.tmmssuite.systemsetting.MonitorSystemSettingApp;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Receives an Intent describing a request, shows a dialog for it and launches
 * the specified Activity for result when the user confirms.
 */

@SuppressLint("NewApi")
public class ForResultActivity extends Activity {
    private final static String LOG_TAG = LogTagUtil
            .getLogTag(ForResultActivity.class);
    /**
     * Intent launched for result when the user confirms; read from the "EXTAR_INTENT" extra, or
     * replaced by the start-encryption intent in setupEncryptionLock.
     */
    private Intent requestIntent = null;
    /**
     * Request being handled; defaults to 101 when the extra is absent. Dialog buttons pass it as
     * the result code, so onActivityResult switches on the same value.
     */
    private int requestCode;
    /**
     * Last app-op mode read for usage stats; only requests 108 set or compare it.
     */
    private int usageOpMode = AppOpsManager.MODE_DEFAULT;
    /**
     * Dialog currently shown, kept so each new dialog, finish() and onDestroy can dismiss the
     * previous one.
     */
    private AlertDialog dialog;
    /**
     * Source of admin, password and encryption state; set in initFromIntent, so any path that uses
     * it must come after that call.
     */
    private FeatureLocker lockPolicy = null;
    /**
     * Tells onStop whether to start the monitor (true) or stop it (false); showRequestDialog sets
     * it for blocking requests and finishUnlocked clears it.
     */
    private boolean lockOnStop = false;
    /**
     * Tracks whether passwordReceiver is registered, so it is registered at most once and
     * unregistered at most once.
     */
    private boolean receiverRegistered = false;

    /**
     * One polling thread shared by the whole process; all its state is static, so it outlives any
     * single instance of the activity.
     */
    private static class EnforcementMonitor {
        /**
         * Created on the first getInstance call and reused afterwards; the context passed then is
         * kept, and later contexts are ignored.
         */
        private static EnforcementMonitor instance;
        /**
         * Copy of the intent that relaunchLock restarts; onResume stores it before onStop can
         * start the monitor, and setupEncryptionLock updates it when the request changes.
         */
        private static Intent lockIntent;
        /**
         * Fully qualified class names that may sit on top without triggering a relaunch: this
         * activity and the uninstall-protection lock screen.
         */
        private static final Set<String> lockActivities = new HashSet<String>() {
            {
                add("com.pelsavio.tmmssuite.featurelocker.ui.ForResultActivity");
                add("com.pelsavio.tmmssuite.enterprise.uninstallprotection.LockScreenActivity");
            }
        };
        /**
         * True from start() until stop(); the loop checks it on every pass, and getInstance
         * refuses to hand out the monitor while it is set.
         */
        private static AtomicBoolean running = new AtomicBoolean(false);
        /**
         * Only the most recently started thread keeps looping. If the monitor is stopped and
         * started again within one 200 ms sleep, the older thread wakes, sees running still true
         * but is no longer activeThread, and exits, so two loops never run together.
         */
        private static volatile Thread activeThread;
        private Context context;

        /**
         * Throws IllegalStateException while the monitor is running, so callers that catch it skip
         * a second start; while it is stopped it returns the same instance again.
         */
        public static EnforcementMonitor getInstance(Context context) {
            if (running.get()) {
                throw new IllegalStateException(
                        "keep enforcer is already running");
            }
            if (instance == null) {
                instance = new EnforcementMonitor(context);
            }
            return instance;
        }

        /**
         * compareAndSet logs only on a real true-to-false change; the thread then exits at its
         * next check, at most about 200 ms later.
         */
        public static void stop() {
            if (running.compareAndSet(true, false)) {
                Log.d(LOG_TAG, "thread stop");
            }
        }

        /**
         * Stores a copy, so later putExtra calls on the activity's own intent do not reach the
         * monitor until setLockIntent is called again.
         */
        public static void setLockIntent(Intent intent) {
            lockIntent = new Intent(intent);
        }

        private EnforcementMonitor(Context context) {
            this.context = context;
        }

        /**
         * running is set before the thread starts, so the loop condition already holds on its
         * first check; the random suffix only tells threads apart in the log.
         */
        public void start() {
            running.set(true);
            Thread thread = new Thread(monitorLoop);
            thread.setName("EnforceMonitor#" + new Random().nextInt(10000));
            Log.d(LOG_TAG, "start thread: " + thread.getName());
            activeThread = thread;
            thread.start();
        }

        /**
         * FLAG_ACTIVITY_CLEAR_TOP is added to the stored copy each time; adding it twice has no
         * further effect.
         */
        private void relaunchLock() {
            context.startActivity(lockIntent
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }

        /**
         * Each pass reads the top task via getRunningTasks(1), relaunches the lock if its top
         * activity is not allowed, then sleeps 200 ms. An interrupt only prints a trace, and the
         * loop goes on while the flag and the thread identity both hold.
         */
        private Runnable monitorLoop = new Runnable() {
            public void run() {
                while (running.get() && Thread.currentThread() == activeThread) {
                    ActivityManager activityManager = (ActivityManager) context
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    List<RunningTaskInfo> taskInfos = activityManager
                            .getRunningTasks(1);
                    if (!taskInfos.isEmpty()
                            && !isAllowedActivity(taskInfos)) {
                        relaunchLock();
                    }
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        /**
         * The ternaries only ever set isAllowed to true, so any single match is enough. For
         * example, package "com.android.settings" with short name ".DeviceAdminAdd" lowercases to
         * a name containing "admin" and is allowed. "lock" and "admin" are matched without case,
         * while the other settings names must match case exactly.
         */
        private boolean isAllowedActivity(List<RunningTaskInfo> taskInfos) {
            ComponentName topActivity = taskInfos.get(0).topActivity;
            String shortClassName = topActivity.getShortClassName();
            String className = topActivity.getClassName();
            String packageName = topActivity.getPackageName();
            boolean isAllowed = lockActivities.contains(className);
            isAllowed = "com.android.settings".equals(packageName)
                    && (shortClassName.toLowerCase().contains("lock")
                            || shortClassName.toLowerCase().contains("admin")
                            || shortClassName
                                    .contains("DevelopmentSettings")
                            || shortClassName
                                    .contains("UsageAccessSettingsActivity")
                            || shortClassName.contains("SubSettings")
                            || shortClassName.contains("CryptKeeper")
                            || shortClassName.contains("Encryption")) ? true
                            : isAllowed;
            // vendor lock mode screen
            isAllowed = className
                    .equals("jp.co.sharp.android.securitylock.screen.ChangeLockModeActivity")
                    && packageName.equals("android") ? true : isAllowed;
            Log.v(LOG_TAG, "Current topActivity:" + shortClassName);
            return isAllowed;
        }
    }

    /**
     * Called with the code passed to startActivityForResult. Each case checks its requirement
     * again and either shows the dialog again for the field requestCode or ends through
     * finishUnlocked; codes with no case are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
        Log.d(LOG_TAG, "onActivityResult requestCode = " + requestCode
                + "resultCode = " + resultCode);
        switch (requestCode) {
        case 100: // set password
            Log.d(LOG_TAG, String.format("set password result: %d", resultCode));
            // When the password is sufficient, setupEncryptionLock returns true if it switched to
            // the encryption step, and the activity then stays open for it; false means nothing
            // remains, so the activity finishes.
            boolean isSufficient = lockPolicy.isPasswordSufficient();
            if (!isSufficient) {
                showRequestDialog(this.requestCode);
            } else {
                if (!setupEncryptionLock()) {
                    finishUnlocked();
                }
            }
            break;
        case 101: // enable device admin
            Log.d(LOG_TAG,
                    String.format("enable device admin result: %d", resultCode));
            try {
                // Once admin is active, the activation broadcast goes out only to receivers
                // holding the permission and matching the package category. In mode 1 a refusal
                // cancels and closes; in mode 2 the dialog is shown again. A
                // FeatureLockerException leaves the screen as it is.
                boolean isAdminActive = lockPolicy.isAdminActive();
                if (isAdminActive) {
                    Intent intent = new Intent(
                            "com.tmmssuite.broadcast.admin.activated");
                    intent.addCategory(this.getPackageName());
                    this.sendBroadcast(intent,
                            "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
                    finishUnlocked();
                } else {
                    if (AppConfig.getDefaultMode() == 1) {
                        handleCancel();
                        finish();
                    }
                    if (AppConfig.getDefaultMode() == 2) {
                        showRequestDialog(this.requestCode);
                    }
                }
            } catch (FeatureLockerException e) {
                e.printStackTrace();
            }
            break;
        case 104: // reset password
            Log.d(LOG_TAG, String.format("reset password result: %d", resultCode));
            // Both conditions must hold; a sufficient but expired password still shows the reset
            // dialog again.
            if (lockPolicy.isPasswordSufficient()
                    && !lockPolicy.isPasswordExpired()) {
                finishUnlocked();
            } else {
                showRequestDialog(this.requestCode);
            }
            break;
        case 106: // debug mode constraint
            // Only mode 2 acts. The lock is kept while the DEBUG_MODE_LOCK preference is true and
            // ADB_ENABLED reads non-zero; if either is false, the activity finishes. In mode 1
            // nothing happens here.
            boolean shouldLock = getSharedPreferences(
                    "POLICY_SHARED", Context.MODE_PRIVATE)
                    .getBoolean("DEBUG_MODE_LOCK", false);
            if (AppConfig.getDefaultMode() == 2) {
                if (shouldLock && Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.ADB_ENABLED, 0) != 0) {
                    showRequestDialog(this.requestCode);
                } else {
                    finishUnlocked();
                }
            }
            break;
        case 107: // encryption constraint
            try {
                boolean isRequireFromServer = getSharedPreferences(
                        "CompliancePolicy", Context.MODE_PRIVATE)
                        .getBoolean("ENABLE_ENCRYPTION", false);
                // The dialog comes back only while encryption is required, admin is active, the
                // status is still INACTIVE and SDK is at least 11; for example, a status of
                // ACTIVATING or ACTIVE ends the activity.
                if (isRequireFromServer && lockPolicy.isAdminActive()
                        && lockPolicy.getEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
                        && Build.VERSION.SDK_INT >= 11) {
                    showRequestDialog(this.requestCode);
                } else {
                    finishUnlocked();
                }
            } catch (FeatureLockerException e) {
                e.printStackTrace();
            }
            break;
        case 108: // usage access constraint
            if (AppConfig.getDefaultMode() == 2) {
                try {
                    ApplicationInfo appInfo = this.getPackageManager()
                            .getApplicationInfo(getPackageName(), 0);
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    // Same usage-stats check as in initFromIntent; any mode other than
                    // MODE_ALLOWED (including MODE_DEFAULT) shows the dialog again.
                    usageOpMode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid,
                            appInfo.packageName);
                    if (usageOpMode != AppOpsManager.MODE_ALLOWED) {
                        showRequestDialog(this.requestCode);
                    } else {
                        finishUnlocked();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            break;
        }
    }

    private void handleCancel() {
        // Reached from the back key and from the mode 1 cancel button; the extra defaults to true
        // when absent.
        Intent intent = this.getIntent();
        boolean isFromAntiTheft = intent.getBooleanExtra("isFromAntiTheft",
                true);
        if (isFromAntiTheft) {
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only the back key gets extra handling; it then falls through to the default handling,
        // which closes the activity.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            handleCancel();
            break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "ForResultActivity onCreate() ");
        // Must come before setContentView, which mode 1 calls below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // A device that is not registered gets no prompt at all.
        if (!RegisterInfo.isRegistered(this)) {
            finish();
            return;
        }
        // When the lock screen is already on top, only the monitor is started and no UI is set up
        // or intent read; an IllegalStateException just means a monitor is already running.
        if (isLockScreenOnTop()) {
            Log.d(LOG_TAG,
                    "already locked, stop show dialog and start thread");
            try {
                EnforcementMonitor monitor = EnforcementMonitor
                        .getInstance(this.getApplicationContext());
                monitor.start();
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
            return;
        }
        final Intent intent = getIntent();
        // Mode 1 uses a fixed layout instead of the per-request dialogs; its buttons read
        // requestIntent and requestCode at click time, after initFromIntent below has set them.
        if (AppConfig.getDefaultMode() == 1) {
            setContentView(R.layout.forresult);
            final boolean isFromAntiTheft = intent.getBooleanExtra(
                    "isFromAntiTheft", true);
            if (!isFromAntiTheft) {
                // With isFromAntiTheft false, the layout message is replaced by the enterprise
                // text.
                TextView msg = (TextView) findViewById(R.id.admin_msg);
                msg.setText(R.string.active_admin_msg_ent);
            }
            final Button okButton = (Button) findViewById(R.id.ok);
            final Button cancelButton = (Button) findViewById(R.id.cancel);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    startActivityForResult(requestIntent, requestCode);
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    handleCancel();
                    finish();
                }
            });
        }
        // Runs in both modes, but only mode 2 goes on to show a dialog.
        initFromIntent();
    }

    /**
     * Loads the request from the current intent and, in mode 2, decides whether to prompt.
     * Requests 102 and 105 prompt even without an intent; any other request without an intent
     * returns with nothing shown. onRestart calls it again when the request code changes.
     */
    private void initFromIntent() {
        lockPolicy = AppConfig.getFeatureLocker();
        final Intent mIntent = getIntent();
        requestIntent = mIntent.getParcelableExtra("EXTAR_INTENT");
        requestCode = mIntent.getIntExtra("EXTRA_REQ", 101);
        Log.d(LOG_TAG, "onCreate request = " + requestCode);
        if (AppConfig.getDefaultMode() == 2) {
            // GPS alert and remote password reset need no intent
            boolean shouldShowDialog = requestIntent != null
                    || requestCode == 102
                    || requestCode == 105;
            if (!shouldShowDialog) {
                return;
            }
            try {
                boolean isForReqEncrypt = 
                        (requestCode == 107);
                // Encryption cannot be requested until admin is active, so this request ends at
                // once instead of prompting.
                if ( isForReqEncrypt && !lockPolicy.isAdminActive()) {
                    Log.e(LOG_TAG, "Active device administrator first!");
                    finishUnlocked();
                    return;
                }
                // Usage access that is already granted needs no prompt. For example, MODE_ALLOWED
                // returned here finishes the activity before any dialog is built.
                if (requestCode == 108) {
                    ApplicationInfo appInfo = this.getPackageManager()
                            .getApplicationInfo(getPackageName(), 0);
                    AppOpsManager appOps = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
                    usageOpMode = appOps.checkOpNoThrow(
                            AppOpsManager.OPSTR_GET_USAGE_STATS, appInfo.uid,
                            appInfo.packageName);
                    if (usageOpMode == AppOpsManager.MODE_ALLOWED) {
                        finishUnlocked();
                        return;
                    }
                }
            } catch (FeatureLockerException e) {
                Log.e(LOG_TAG, "Feature Unsupport", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
            showRequestDialog(requestCode);
        }
    }

    /**
     * Sets lockOnStop for the request, replaces any open dialog, then builds the dialog for that
     * request; unknown codes change nothing past the first switch.
     */
    private void showRequestDialog(final int request) {
        Log.d(LOG_TAG, "myShowDialog request = " + request);
        MonitorSystemSettingApp.setUnlocked(true);
        // Codes 100, 101, 106 and 108 always lock on stop; 107 locks only when encryption is
        // required and SDK is at least 11; 102, 104 and 105 keep whatever value was already set.
        switch (request) {
        case 101:
        case 100:
        case 108:
        case 106:
            lockOnStop = true;
            break;
        case 107:
            SharedPreferences preferences = getSharedPreferences(
                    "CompliancePolicy", Context.MODE_PRIVATE);
            boolean isRequired = preferences.getBoolean(
                    "ENABLE_ENCRYPTION", false);
            lockOnStop = isRequired && Build.VERSION.SDK_INT >= 11;
            break;
        }

        // Dismissing first keeps a window from leaking when a prompt is shown again from
        // onActivityResult or the receiver.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        dialog = null;
        switch (request) {
        case 101:
            Log.d(LOG_TAG, "request = ENABLE_DEVICE_ADMIN");
            // Cannot be cancelled; OK launches requestIntent with the same code so
            // onActivityResult checks admin again. The key listener swallows SEARCH, so only OK
            // can leave the dialog.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.active_admin_title)
                    .setMessage(R.string.active_admin_msg_ent)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startActivityForResult(requestIntent,
                                            request);
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            return false;
                        }
                    }).create();
            dialog.show();
            if (dialog != null) {
                Window window = dialog.getWindow();
                // Below API 14 the dialog window is raised to the keyguard dialog type.
                applyOverlayWindowType(window);
            }
            break;
        case 100:
            Log.d(LOG_TAG, "request = SETTING_PASSWORD");
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_password_title)
                    .setMessage(R.string.set_password_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startActivityForResult(requestIntent,
                                            request);
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            return false;
                        }
                    }).create();
            dialog.show();
            if (dialog != null) {
                Window window = dialog.getWindow();
                applyOverlayWindowType(window);
            }
            break;
        case 104:
            Log.d(LOG_TAG, "request = RESET_PASSWORD");
            // Unlike the blocking prompts, this one has no key listener and no window type change,
            // and it leaves lockOnStop as it was.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.set_password_title)
                    .setMessage(R.string.reset_password_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    startActivityForResult(requestIntent,
                                            request);
                                    dialog.dismiss();
                                }
                            }).create();
            dialog.show();
            break;
        case 105:
            Log.d(LOG_TAG, "request = RESET_PASSWORD_REMOTELY");
            // Informational only and cancelable; OK closes through finish(), not finishUnlocked,
            // so the monitor state and the receiver are left untouched.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.reset_pwd_remotely_title)
                    .setMessage(R.string.reset_pwd_remotely_alert)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create();
            dialog.show();
            break;
        case 102:
            Log.d(LOG_TAG, "request = SHOW_GPS_ALERT_DIALOG");
            int title_id = R.string.GPS_Alert_title;
            int message_id = R.string.GPS_Alert;
            // Informational GPS alert; OK closes the activity the same way as request 105.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(title_id)
                    .setMessage(message_id)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            }).create();
            dialog.show();
            break;
        case 107:
            // Before encryption starts, OK makes sure the password quality is at least numeric and
            // the current password meets policy. If the password is insufficient, it launches
            // set-new-password under code 107 instead, so onActivityResult checks encryption again
            // and shows this dialog until encryption is under way.
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.enforce_encrypt_title)
                    .setMessage(R.string.enforce_encrypt_msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                                    ComponentName who = new ComponentName(
                                            ForResultActivity.this,
                                            TMMSDeviceAdminReceiver.class);
                                    // getPasswordQuality(null) returns the combined quality across
                                    // all admins. For example, UNSPECIFIED is below NUMERIC, so
                                    // this app's admin raises it to NUMERIC, which can make the
                                    // current password insufficient and send the user to set a new
                                    // one.
                                    if (dpm.getPasswordQuality(null) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC
                                            || !dpm.isActivePasswordSufficient()) {
                                        if (dpm.getPasswordQuality(null) < DevicePolicyManager.PASSWORD_QUALITY_NUMERIC) {
                                            dpm.setPasswordQuality(who,
                                                    DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
                                        }
                                        if (!dpm.isActivePasswordSufficient()) {
                                            Intent intentToSetNewPassword = new Intent();
                                            intentToSetNewPassword
                                                    .setAction(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
                                            startActivityForResult(intentToSetNewPassword, request);
                                            dialog.dismiss();
                                            return;
                                        }
                                    }
                                    startActivityForResult(requestIntent, request);
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            return false;
                        }
                    }).create();
            dialog.show();
            if (dialog != null) {
                Window window = dialog.getWindow();
                applyOverlayWindowType(window);
            }
            break;
        case 106:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.device_constraint))
                    .setMessage(getString(R.string.debug_mode_lock_msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // If no activity handles the supplied intent, the action is
                                    // replaced with the development-settings action and launched
                                    // once more; a second failure is not caught.
                                    try {
                                        startActivityForResult(requestIntent,
                                                request);
                                    } catch (ActivityNotFoundException e) {
                                        requestIntent
                                                .setAction("com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
                                        startActivityForResult(requestIntent,
                                                request);
                                        e.printStackTrace();

                                    }
                                    dialog.dismiss();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            return false;
                        }
                    }).create();
            dialog.show();
            if (dialog != null) {
                Window window = dialog.getWindow();
                applyOverlayWindowType(window);
            }
            break;
        case 108:
            dialog = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.device_constraint))
                    .setMessage(getString(R.string.usage_access_lock_msg))
                    .setCancelable(false)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Same fallback with the usage-access settings action. The
                                    // activity finishes right after launching; with lockOnStop
                                    // true, the following onStop starts the monitor, which
                                    // tolerates Settings screens whose names contain
                                    // "UsageAccessSettingsActivity".
                                    try {
                                        startActivityForResult(requestIntent,
                                                request);
                                    } catch (ActivityNotFoundException e) {
                                        requestIntent
                                                .setAction("com.android.settings.USAGE_ACCESS_SETTINGS");
                                        startActivityForResult(requestIntent,
                                                request);
                                        e.printStackTrace();

                                    }
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode,
                                KeyEvent event) {
                            if (keyCode == KeyEvent.KEYCODE_SEARCH)
                                return true;
                            return false;
                        }
                    }).create();
            dialog.show();
            if (dialog != null) {
                Window window = dialog.getWindow();
                applyOverlayWindowType(window);
            }
            break;
        }
    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "on start");
        // Runs on every start; the guard keeps a restart from registering a second time.
        super.onStart();
        // Registered on the application context so the receiver outlives any one configuration of
        // this screen. receiverRegistered guards against registering twice, and finishUnlocked()
        // or onDestroy() unregisters it.
        IntentFilter filter = new IntentFilter(
                "com.tmmssuite.broadcast.password.sufficient");
        filter.addCategory(getPackageName());
        if (!receiverRegistered) {
            this.getApplicationContext().registerReceiver(passwordReceiver,
                    filter, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER", null);
            receiverRegistered = true;
        }
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "on resume");
        // Stored on every resume, so the monitor relaunches the intent most recently delivered
        // through onNewIntent.
        EnforcementMonitor.setLockIntent(this.getIntent());
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(LOG_TAG, "on pause");
        super.onPause();
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Log.d(LOG_TAG, "on new intent");
        // getIntent() returns the new intent from now on, so onResume and onRestart read its
        // extras.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "on restart");
        Intent intent = getIntent();
        // In mode 2, a relaunch carrying a different EXTRA_REQ, for example 107 while 100 is open,
        // dismisses the old dialog and reinitialises; the same code keeps the current dialog.
        if (AppConfig.getDefaultMode() == 2) {
            int newRequestCode = intent.getIntExtra("EXTRA_REQ", 101);
            boolean requestDiffer = newRequestCode != requestCode;
            if (requestDiffer) {
                if (dialog != null) {
                    dialog.dismiss();
                    dialog = null;
                }

                initFromIntent();
            }
        }
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "on stop");
        // A pending blocking request starts the monitor as the screen leaves view; otherwise any
        // running monitor is stopped. An IllegalStateException here means a monitor is already
        // running.
        if (lockOnStop) {
            try {
                EnforcementMonitor monitor = EnforcementMonitor
                        .getInstance(this.getApplicationContext());
                monitor.start();
            } catch (IllegalStateException e){
                e.printStackTrace();
            }
        } else {
            EnforcementMonitor.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleans up the dialog and receiver only; the monitor is not stopped here, so a running
        // monitor keeps relaunching the lock intent after this instance is destroyed.
        Log.d(LOG_TAG, "on destory");
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(passwordReceiver);
            receiverRegistered = false;
        }
        super.onDestroy();
    }

    /**
     * The only path that both clears lockOnStop and stops the monitor, so the onStop that follows
     * finish() also stops rather than starts it.
     */
    private void finishUnlocked() {
        lockOnStop = false;
        EnforcementMonitor.stop();
        if (receiverRegistered) {
            getApplicationContext().unregisterReceiver(passwordReceiver);
            receiverRegistered = false;
        }
        this.finish();
    }

    /**
     * True only when the top activity of the top task belongs to this package and its class name
     * contains "LockScreenActivity"; an empty task list gives false.
     */
    private boolean isLockScreenOnTop() {
        boolean onTop = false;
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
        if (!taskInfos.isEmpty()) {
            ComponentName topActivity = taskInfos.get(0).topActivity;
            String packageName = topActivity.getPackageName();
            String className = topActivity.getClassName();
            if (packageName.equals(this.getPackageName())
                    && className.contains("LockScreenActivity")) {
                onTop = true;
            }
        }
        return onTop;
    }

    /**
     * Reports the shared running flag, which is true from start() until stop() even when no
     * instance of this activity exists.
     */
    public static boolean isMonitorRunning() {
        return EnforcementMonitor.running.get();
    }

    @Override
    public void finish() {
        // Every finish path, including the informational dialogs' OK buttons, dismisses the dialog
        // before the window goes away.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        super.finish();
    }

    /**
     * Acts only while the request is 100: a sufficient password either moves on to the encryption
     * step or, when none is needed, ends enforcement. Registered without a handler, so it runs on
     * the main thread alongside the lifecycle methods.
     */
    private BroadcastReceiver passwordReceiver = new BroadcastReceiver() {
        public void onReceive(Context ctx, Intent intent) {
            Log.d(LOG_TAG, "receive password sufficient command");
            if (requestCode == 100) {
                Log.d(LOG_TAG, "set password finish");
                if (!setupEncryptionLock()) {
                    finishUnlocked();
                }
            } else {
                Log.d(LOG_TAG, "no action taked: " + requestCode);
            }
        }
    };

    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void applyOverlayWindowType(Window window) {
        // From API 14 the window type is left unchanged; only older versions get the keyguard
        // dialog type.
        if (Build.VERSION.SDK_INT >= 14) {
            
        } else {
            window.setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        }
    }

    /**
     * Returns true only when it switches this screen to the encryption request. It returns false
     * below SDK 11, when encryption is not needed or is already under way, and after any
     * exception.
     */
    private boolean setupEncryptionLock() {
        try {
            if (Build.VERSION.SDK_INT < 11) {
                return false;
            }
            SharedPreferences compPolicyPrefs = getSharedPreferences(
                    "CompliancePolicy", MODE_PRIVATE);
            boolean needEncrypt = compPolicyPrefs.getBoolean(
                    "ENABLE_ENCRYPTION", false);
            if (needEncrypt
                    && lockPolicy.getEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE) {
                // The open password dialog is dismissed before the request changes.
                if (dialog != null) dialog.dismiss();
                Intent intentToStartEncrypt = new Intent();
                intentToStartEncrypt
                        .setAction(DevicePolicyManager.ACTION_START_ENCRYPTION);
                // Fields and intent extras are rewritten together, so a later onRestart finds the
                // same code 107 and keeps the dialog, and any rereading of the intent gets the
                // encryption request.
                requestIntent = intentToStartEncrypt;
                requestCode = 107;
                getIntent().putExtra("EXTRA_REQ", requestCode);
                getIntent().putExtra("isFromAntiTheft", false);
                getIntent().putExtra("EXTAR_INTENT", intentToStartEncrypt);
                // Update intent for next onStop
                EnforcementMonitor.setLockIntent(this.getIntent());
                // Only mode 2 shows the encryption dialog; mode 1 still returns true, leaving the
                // existing layout button to launch the new requestIntent with code 107.
                if (AppConfig.getDefaultMode() == 2) {
                    showRequestDialog(requestCode);
                }
                return true;
            }

            // Without an encryption requirement, the stored index chooses a quality from the
            // table, for example 2 gives NUMERIC; an index outside 0 to 5 throws, is caught, and
            // the method returns false.
            if (!needEncrypt) {

                int selectedIndex = getSharedPreferences(
                        "POLICY_SHARED", Context.MODE_PRIVATE)
                        .getInt("Password_Quality", 0);
                int[] passwordQualities = { DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED,
                        DevicePolicyManager.PASSWORD_QUALITY_SOMETHING,
                        DevicePolicyManager.PASSWORD_QUALITY_NUMERIC,
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC,
                        DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC,
                        DevicePolicyManager.PASSWORD_QUALITY_COMPLEX };
                DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                ComponentName deviceAdmin = new ComponentName(this,
                        TMMSDeviceAdminReceiver.class);
                dpm.setPasswordQuality(deviceAdmin,
                        passwordQualities[selectedIndex]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
