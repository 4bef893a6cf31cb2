/*
 * Shows a full-screen overlay window that asks for a password before the device can be used, and
 * removes it once the password matches. onStartCommand sets the static locked flag, adds the
 * overlay through WindowManager and starts listening for call state. A ringing call or a tap on
 * the emergency-call label temporarily removes the overlay. A worker thread then polls the
 * foreground app every 100 ms and posts the re-add back to the main looper. unlockCurrent undoes
 * these steps in order and stops the service.
 */
package com.pelsavio.tmmssuite.enterprise.uninstallprotection;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.DeviceUtil;
import com.pelsavio.android.base.util.LogTag;
import com.pelsavio.tmmssuite.antitheft.logic.controller.AntiTheftLogic;
import com.pelsavio.tmmssuite.antitheft.logic.inter.AntiTheftState;
import com.pelsavio.tmmssuite.appcontrol.UsageStatistics;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.util.TmOsshMd5;
import com.pelsavio.tmmssuite.enterprise.uninstallprotection.jni.TmSHA256;
import com.pelsavio.tmmssuite.util.AppContextProvider;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A started-only service. Its view and window state is per instance, while the locked flag and the
 * current-instance pointer are static so that other components can query or trigger unlock.
 */
public class LockScreenUIService extends Service {

    private static final String LOG_TAG = LogTag.forClass(LockScreenUIService.class);

    /**
     * Obtained in onCreate and used by every add and remove of the overlay.
     */
    private WindowManager windowManager;
    /**
     * The root view that is actually added to and removed from the window. It comes from
     * LockScreenViewProvider, so the same layout is reused across shows.
     */
    private LinearLayout lockLayout;
    /**
     * Holds the password field, buttons and labels looked up by id. lockLayout is what gets
     * attached.
     */
    private View lockView;
    /**
     * Built once per showLockScreen and kept so that later re-adds from worker threads reuse
     * identical window settings.
     */
    private WindowManager.LayoutParams layoutParams;

    private EditText passwordField;
    private TextView emergencyCallView;
    private Button unlockButton;

    /**
     * Guards registerCallListener and unregisterCallListener so the listener is never registered
     * twice or removed when absent.
     */
    private boolean listening = false;
    /**
     * Package of the activity that handles the emergency-dial action. It stays null when nothing
     * resolves, and hideForEmergencyCall then re-adds the overlay at once.
     */
    private String emergencyDialerPackage = null;

    private enum CallState {
        Idle,
        Ringing,
        Offhook
    }

    /**
     * Volatile because the telephony callback writes it and the hideForPhoneCall worker thread
     * reads it in its loop condition.
     */
    private volatile CallState callState = CallState.Idle;

    /**
     * Worker threads post overlay changes here so WindowManager calls run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set at the end of onStartCommand and cleared in unlockCurrent. The static unlock() does
     * nothing while it is null.
     */
    private static LockScreenUIService sInstance = null;

    private static final ReentrantLock lock = new ReentrantLock();
    /**
     * Guarded by the ReentrantLock above and read or written only through isLocked and setLocked.
     */
    private static boolean locked = false;

    /**
     * Repeated reports of the same state are ignored. Only the transition into ringing hides the
     * overlay. Offhook and idle just record the state, which the hideForPhoneCall thread polls to
     * decide when to restore the overlay.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            if (state == TelephonyManager.CALL_STATE_RINGING) {
                AppLogger.debug(LOG_TAG, "CALL_STATE_RINGING received");

                if (callState == CallState.Ringing) {
                    return;
                }

                callState = CallState.Ringing;
                AppLogger.debug(LOG_TAG, "hide lock screen");
                hideForPhoneCall();
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                AppLogger.debug(LOG_TAG, "CALL_STATE_OFFHOOK received");

                if (callState == CallState.Offhook) {
                    return;
                }

                callState = CallState.Offhook;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                AppLogger.debug(LOG_TAG, "CALL_STATE_IDLE received");

                if (callState == CallState.Idle) {
                    return;
                }

                callState = CallState.Idle;
            } else {
                AppLogger.debug(LOG_TAG, "unknown call state");
            }
        }
    };

    /**
     * Passing LISTEN_NONE detaches the listener from all events.
     */
    private void unregisterCallListener() {

        if (!listening) {
            return;
        }

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        listening = false;

        AppLogger.debug(LOG_TAG, "PhoneStateListener.LISTEN_CALL_STATE unregistered");
    }

    /**
     * Reads the flag under the same lock that setLocked uses, so callers on any thread see the
     * latest value.
     */
    public static boolean isLocked() {
        lock.lock();
        boolean value = locked;
        lock.unlock();
        return value;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        windowManager = (WindowManager)getSystemService(Service.WINDOW_SERVICE);

        // Resolves the emergency-dial action once at creation to learn which package shows the
        // dialer. The emergency-call poll compares foreground packages against this name.
        Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
        ResolveInfo ri = getPackageManager().resolveActivity(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        if (ri != null && ri.activityInfo != null) {
            emergencyDialerPackage = ri.activityInfo.packageName;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        AppLogger.debug(LOG_TAG, "onStartCommand");

        //already be enabled, don't need start lock screen
        if (AntiTheftState.enabled.get()) {
            AppLogger.debug(LOG_TAG, "onCreate, leave.");
            return super.onStartCommand(intent, flags, startId);
        }

        // The flag is set before the overlay is added. addLockView clears it again if
        // WindowManager rejects the view.
        setLocked(true);

        AppLogger.debug(LOG_TAG, "LockScreen UI Service start");

        showLockScreen();

        // Call monitoring starts after the overlay exists, because a ringing event removes that
        // overlay.
        registerCallListener();

        LockScreenUIService.sInstance = this;
        return super.onStartCommand(intent, flags, startId);
    }

    private void showLockScreen() {
        // MATCH_PARENT in both directions makes the overlay cover the whole screen.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
        );

        layoutParams.alpha = 1.0f;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                ;

        // These clears run after the assignment above, so the final flags leave the window
        // touchable, not fullscreen, and not forcing the screen on. SHOW_WHEN_LOCKED, INSET_DECOR,
        // NO_LIMITS, IN_SCREEN and TOUCHABLE_WHEN_WAKING remain set.
        layoutParams.flags &= ~(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        // A system-error window type layers the overlay above normal app windows. It has no token
        // because it is not tied to an activity.
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.format = PixelFormat.OPAQUE;
        layoutParams.token = null;

        //setup input method
        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

        //inflate lock view
        lockLayout = LockScreenViewProvider.getInstance(getApplicationContext()).getLockLayout();
        lockView = LockScreenViewProvider.getInstance(getApplicationContext()).getLockView();

        passwordField = (EditText) lockView.findViewById(R.id.password);
        // Clears any text left from a previous show, since the view provider hands back the same
        // views.
        passwordField.setText("");

        passwordField.clearFocus();

        emergencyCallView = (TextView) lockView.findViewById(R.id.emergency_call);
        unlockButton = (Button) lockView.findViewById(R.id.unlock);

        // The emergency-call label is shown and clickable only on devices with telephony.
        // Otherwise it is removed from the layout.
        if (DeviceUtil.hasTelephonyFeature(getApplicationContext())) {
            emergencyCallView.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent("com.android.phone.EmergencyDialer.DIAL");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            // Launches the dialer first, then removes the overlay so the dialer is
                            // visible. The poll started by hideForEmergencyCall decides when to
                            // put the overlay back.
                            startActivity(intent);
                            hideForEmergencyCall();
                        }
                    }
            );
            emergencyCallView.setVisibility(View.VISIBLE);
        } else {
            emergencyCallView.setVisibility(View.GONE);
        }

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLogger.debug(LOG_TAG, "Unlock key pressed.");

                String inputPWD = passwordField.getText().toString();

                // An empty entry is rejected with a toast before any stored password is read.
                if (inputPWD == null || inputPWD.length() == 0) {
                    showToast(R.string.invalid_password, Toast.LENGTH_SHORT);
                    return;
                }

                //compare inputed password with real password
                String password = PolicySharedPreference.getUninstallPassword(getApplicationContext());
                // When no password is stored, both strings become empty. The mismatch check below
                // is then skipped and the device unlocks.
                String encryptedPassword = "";

                if (password == null || password.length() == 0) {
                    AppLogger.error(LOG_TAG, "get null password:");
                    password = encryptedPassword;
                } else {
                    // The stored value's length chooses the digest routine. At 24 characters or
                    // fewer the input goes through TmOsshMd5.encrypt; for example, a 64-character
                    // stored value selects TmSHA256.sha256. The result is compared as a plain
                    // string.
                    if (password.length() <= 24) {
                        //short stored hash: md5
                        encryptedPassword = TmOsshMd5.encrypt(inputPWD);
                    } else {
                        encryptedPassword = TmSHA256.sha256(inputPWD);
                    }
                }

                // A mismatch blocks unlocking only while uninstall protection is enabled in the
                // policy preferences. With it disabled, any non-empty entry unlocks.
                if ((password != null) && (password.length() >= 1) && !password.equals(encryptedPassword)) {
                    if (PolicySharedPreference.isUninstallProtectionEnabled(getApplicationContext())) {
                        showToast(R.string.invalid_password, Toast.LENGTH_SHORT);
                        return;
                    }
                }

                unlock();
            }
        });

        AppLogger.debug(LOG_TAG, "windowManager.addView");
        // Attaching the view also launches the home screen when it succeeds. Labels are set
        // afterward, on the views looked up in lockView.
        addLockView(windowManager, lockLayout, layoutParams);
        setupLabels();

    }

    private void hideForEmergencyCall() {
        AppLogger.debug(LOG_TAG, "hideUIForEmergencyCall");

        // Runs on the main thread from the click handler. The re-add below is posted from the
        // worker thread instead.
        removeLockView(windowManager, lockLayout);

        // The poll works in two phases. First it waits for the dialer to reach the foreground, and
        // gives up if a different package replaces the first one seen. Then it waits for the
        // dialer to leave. Any poll that cannot name the foreground app, or has no known dialer
        // package, restores the overlay immediately.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean addBack = true;
                boolean emerDialerDetected = false;
                String lastPackage = null;
                int lastPackageSeenCount = 0;

                while (addBack) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    String foreground = getForegroundPackage(getApplicationContext());

                    if (foreground == null || emergencyDialerPackage == null) {
                        //can't determine, add back
                        postAddLockView();
                        break;
                    }

                    // In the first phase, lastPackage records the first foreground seen. If the
                    // foreground changes to something other than the dialer, the call is treated
                    // as cancelled.
                    if (!emerDialerDetected) {
                        if (foreground.equals(emergencyDialerPackage)) {
                            //emer dialer detected now
                            emerDialerDetected = true;
                        } else {
                            if (lastPackage != null && !foreground.equals(lastPackage)) {
                                //some other package is in forground, must be cancelled
                                postAddLockView();
                                break;
                            }
                        }

                        lastPackage = foreground;
                        continue;
                    }

                    //emer dialer is showing
                    if (foreground.equals(emergencyDialerPackage)) {
                        // Any poll that still sees the dialer resets the miss counter, so only
                        // consecutive misses count.
                        lastPackageSeenCount = 0;
                        continue;
                    }

                    lastPackageSeenCount += 1;

                    // The overlay returns only after six consecutive polls without the dialer,
                    // about 600 ms. This tolerates brief focus changes while a call is placed.
                    if (lastPackageSeenCount <= 5) {
                        continue;
                    }

                    //emer dialer not showing for a while now, seems it was cancelled
                    AppLogger.debug(LOG_TAG, "LockScreen tryAddView");
                    postAddLockView();
                    break;
                }
            }
        }).start();
    }

    /**
     * Waits 2 s before removing the overlay so the phone app can come up. It then polls every 100
     * ms while the call state is not idle, and restores the overlay as soon as the top task
     * belongs to another package or the call ends.
     */
    private void hideForPhoneCall(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                AppLogger.debug(LOG_TAG, "hideUIForPhoneCall");

                postRemoveLockView();

                boolean addBack = true;
                ActivityManager am = (ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

                do {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // getRunningTasks(1) returns at most the single top task. If the list is
                    // empty, no check happens and the loop continues on call state alone.
                    for (ActivityManager.RunningTaskInfo runningTaskInfo : am.getRunningTasks(1)) {
                        String topPackageName = runningTaskInfo.topActivity.getPackageName();

                        AppLogger.debug(LOG_TAG, "Checking call: " + topPackageName);

                        if (!topPackageName.equals("com.android.phone")) {
                            postAddLockView();
                            addBack = false;
                            break;
                        }
                    }
                } while (addBack && (callState != CallState.Idle));

                // Reached when the loop ended because the call went idle. The branch that found
                // another package has already posted the re-add and cleared addBack.
                if (addBack) {
                    postAddLockView();
                }
            }
        }).start();
    }

    /**
     * Each label is set only if its id exists in the inflated layout, so layouts lacking an
     * element are tolerated.
     */
    private void setupLabels() {

        TextView tvLockTitle = (TextView) lockView.findViewById(R.id.lock_title);

        if (tvLockTitle != null) {
            tvLockTitle.setText(R.string.lock_title);
        }

        TextView tvGetPwdForUnlock = (TextView) lockView.findViewById(R.id.note);

        if (tvGetPwdForUnlock != null) {
            tvGetPwdForUnlock.setText(R.string.get_password_unlock);
        }

        TextView tvEmergencyCall = (TextView) lockView.findViewById(R.id.emergency_call);

        if (tvEmergencyCall != null) {
            tvEmergencyCall.setText(R.string.emergency_call);
        }

        Button btnLock = (Button) lockView.findViewById(R.id.unlock);

        if (btnLock != null) {
            btnLock.setText(R.string.unlock);
        }

    }

    private void registerCallListener() {
        if (listening) {
            return;
        }

        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        telManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        listening = true;

        AppLogger.debug(LOG_TAG, "PhoneStateListener.LISTEN_CALL_STATE registered");
    }


    /**
     * Static entry point for other components. It unlocks only the instance recorded by
     * onStartCommand.
     */
    public static void  unlock() {
        if (LockScreenUIService.sInstance != null) {
            LockScreenUIService.sInstance.unlockCurrent();
        }
    }

    @SuppressLint("HandlerLeak")
    private void unlockCurrent() {
        AppLogger.debug(LOG_TAG, "In unLockCurrent");
        // Teardown order: remove the overlay, notify AntiTheftLogic, clear the flag, stop the
        // service, stop listening, and finally drop the static pointer so later unlock() calls do
        // nothing.
        removeLockView(windowManager, lockLayout);

        AntiTheftLogic.instance.onUnlocked();

        setLocked(false);

        stopService(new Intent(this, LockScreenUIService.class));

        unregisterCallListener();

        LockScreenUIService.sInstance = null;
    }

    /**
     * Package-visible wrapper over the version-dependent lookup.
     */
    static String getForegroundPackage(Context context) {
        return queryForegroundPackage(context);
    }

    public static void setLocked(boolean locked) {
        lock.lock();
        LockScreenUIService.locked = locked;
        lock.unlock();
    }

    /**
     * Synchronized with removeLockView on the service instance so adds and removes do not
     * interleave. If adding fails, the locked flag is cleared and the home screen is not launched.
     */
    private synchronized void addLockView(WindowManager wm, View lv, WindowManager.LayoutParams lp) {
        try {
            wm.addView(lv, lp);
        } catch (Exception e) {
            AppLogger.debug(LOG_TAG,"it is not normal exception to add view.");
            setLocked(false);
            return;
        }
        AppLogger.debug(LOG_TAG, "add view success.");

        // After the overlay is attached, the home activity is brought to the front behind it.
        Intent intent=new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Exceptions, such as removing a view that is not attached, are only logged. The success
     * message is logged in either case.
     */
    private synchronized void removeLockView(WindowManager wm, View lv) {
        try {
            wm.removeView(lv);
        } catch (Exception e) {
            AppLogger.debug(LOG_TAG,"it is not normal exception to remove view.");
        }
        AppLogger.debug(LOG_TAG, "remove view success.");
    }

    /**
     * Used from worker threads so the WindowManager call runs on the main looper with the saved
     * layoutParams.
     */
    private void postAddLockView() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                addLockView(windowManager, lockLayout, layoutParams);
            }
        });
    }

    /**
     * Same pattern as postAddLockView, for removal from the phone-call thread.
     */
    private void postRemoveLockView() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeLockView(windowManager, lockLayout);
            }
        });
    }

    private void showToast(int resId, int duration) {
        Toast.makeText(getApplicationContext(), getString(resId), duration).show();
    }


    /**
     * Chooses a lookup strategy by SDK level. The result may be null when the data is unavailable,
     * and callers treat null as a reason to show the overlay again.
     */
    @SuppressWarnings({"deprecation", "ResultOfMethodCallIgnored"})
    private static String queryForegroundPackage(Context context) {
        String currentApp = null;
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        
        Context gctx = AppContextProvider.getContext();
        
        // Above API 21, usage statistics are read only if this app holds the usage-stats app-op.
        // Otherwise the method logs the need for usage access and returns null.
        if (Build.VERSION.SDK_INT > 21) {
            UsageStats recentStats = null;

            try {
                ApplicationInfo appInfo = gctx.getPackageManager().getApplicationInfo(gctx.getPackageName(), 0);
                AppOpsManager AppOpsMan = (AppOpsManager)gctx.getSystemService(Context.APP_OPS_SERVICE);
                int mode = AppOpsMan.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                    appInfo.uid, appInfo.packageName);

                if (mode != AppOpsManager.MODE_ALLOWED) {
                    AppLogger.debug(LOG_TAG, "need USAGE_ACCESS");
                } else {
                    List<UsageStats> recentStatsList = UsageStatistics.queryRecentUsage(gctx);

                    if (recentStatsList != null) {
                        // Keys entries by last-used time so that lastKey gives the most recently
                        // used package. Entries with equal times overwrite each other, and the
                        // later one in the list wins.
                        SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();

                        for (UsageStats recentStat : recentStatsList) {
                            sortedMap.put(recentStat.getLastTimeUsed(), recentStat);
                        }

                        if (!sortedMap.isEmpty()) {
                            Long key = sortedMap.lastKey();
                            recentStats = sortedMap.get(key);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (recentStats != null) {
                currentApp = recentStats.getPackageName();
            }
        } else if (Build.VERSION.SDK_INT > 19) {
            // On API 20 and 21 the running process list is used, and any exception or null list
            // yields null.
            List<ActivityManager.RunningAppProcessInfo> appList = null;

            try {
                appList = am.getRunningAppProcesses();
            } catch (Exception e) {
                return null;
            }

            if (appList == null) {
                return null;
            }

            for (ActivityManager.RunningAppProcessInfo returnPkg : appList) {
                // Takes the first process with foreground importance. The value returned is the
                // process name, not a package name.
                if (returnPkg != null && returnPkg.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    currentApp = returnPkg.processName;
                    break;
                }
            }
        } else {
            // On older releases, the top activity of the single most recent task gives the
            // package.
            List<ActivityManager.RunningTaskInfo> appList = am.getRunningTasks(1);

            for (ActivityManager.RunningTaskInfo runningTaskInfo : appList) {
                currentApp = runningTaskInfo.topActivity.getPackageName();
            }
        }

        return currentApp;
    }
}
