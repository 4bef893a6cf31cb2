/*
 * Runs a full device scan as a singleton. RunScanBackground prepares state, holds a partial wake
 * lock and resets the scan engine, and oneMarsReturned buffers each app result. An
 * AppScanCompletedEvent starts the Wi-Fi network checks, and each ScanResultEvent counts one
 * finished check. When all checks are counted, the behavior checks run. postScan closes the scan:
 * it writes the buffered results, delivers reports and uploads, then reports a finished or stopped
 * outcome based on the cancel flag. Progress and status go to registered ScanUIInterface listeners
 * while holding the lock on the listener list.
 */
package com.pelsavio.tmmssuite.scanner.action;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.util.Log;

import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.scan.PatternStatus;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.ScanStatus;
import com.pelsavio.tmmssuite.scan.pipeline.process.BehaviorCheckCallback;
import com.pelsavio.tmmssuite.scan.pipeline.process.ScanCallback;
import com.pelsavio.tmmssuite.scanner.broadcast.MalwareReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.PrivacyScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.RepackScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.ScanResultReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.broadcast.VulnerabilityScanReportBroadcaster;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.scanner.security.AppScanInfo;
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.scanner.utils.SecurityUtil;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;
import com.pelsavio.tmmssuite.wifisecurity.utils.WifiProtectionHelper;
import com.pelsavio.tmmssuite.wtp.wifisecurity.WifiRealTimeScan;

import com.pelsavio.tmmssuite.enterprise.R;
import feature.config.app.flags.FeatureSwitch;
import module.scanner.core.event.scan.AppScanCompletedEvent;
import module.scanner.core.event.scan.ScanEvent;
import module.scanner.core.event.scan.ScanResultEvent;

import kotlin.Unit;

import java.util.ArrayList;

public class ScanEntManager {
    /**
     * Sent as the scan type in every ScanEvent that setScanNotification posts.
     */
    public static final int SCAN_TYPE_THREAT = 1;
    public static final int SCAN_TYPE_PRIVACY = 2;
    /**
     * Tag given to the partial wake lock that preScan creates.
     */
    private static final String WAKELOCK_KEY = "MANUAL_SCAN";

    private static final String LOG_TAG = LogTagUtil.getTag(ScanEntManager.class);
    /**
     * Created on the first getInstance call and never cleared, so getCurrentInstance returns null
     * until then.
     */
    private static ScanEntManager mInstance = null;

    /**
     * Both callbacks are rebuilt each time startBehaviorCheck reaches the behavior stage and are
     * kept in these fields while that stage runs.
     */
    private BehaviorCheckCallback healthCheckModelCallback;
    private ScanCallback healthCheckProcessCallback;

    private ArrayList<ScanUIInterface> uiInterfaces = null;

    private Context mContext;

    /**
     * Label of the item being checked, sent to listeners by publishProgress.
     */
    private String scanningFileName = "";

    /**
     * Label of the current stage (application risk, network or behavior), sent with each progress
     * update.
     */
    private String scanningType = "";

    /**
     * Percentage given to listeners; set to MAX_PROGRESS once the app stage completes and again in
     * postScan.
     */
    private int curProgress = 0;
    /**
     * Set by cancelScan and cleared only by resetDataPreScan. It is checked at each stage boundary
     * and in postScan to choose between the finished and stopped outcomes.
     */
    private boolean isCancelled = false;
    /**
     * Running item count across all stages. Example: the app stage event sets 40, two network
     * checks raise it to 42, and three handled behavior models raise it to 45.
     */
    private int scannedFileNum = 0;
    /**
     * totalNetworkNum counts the checks started in startNetworkCheck and checkNum counts their
     * completions. The network stage ends when the two become equal.
     */
    private int totalNetworkNum = 0;
    private int checkNum = 0;
    /**
     * Guarded by synchronized(this) in oneMarsReturned and addScanResultRecord, and replaced with
     * a new list before each scan.
     */
    private ArrayList<ScanResultParam> mScanResultParamList = new ArrayList<ScanResultParam>();

    /**
     * Static so that one wake lock is reused across scans: created once, acquired in preScan and
     * released in postScan.
     */
    private static PowerManager.WakeLock mWakeLock = null;

    public static int cupScanType = 12;

    private static final int MAX_PROGRESS = 100;

    /**
     * Subscribes with this instance as subscriber; the two events drive the move from the app
     * stage to the network stage, and from the network stage onward.
     */
    private ScanEntManager() {
        mContext = AppContextHolder.getContext();
        uiInterfaces = new ArrayList<>();
        EventDispatcher.getInstance().subscribe(this, AppScanCompletedEvent.class, appScanCompletedEvent -> {
            onAppScanCompleted(appScanCompletedEvent.getScannedFileNum());
            return Unit.INSTANCE;
        });
        EventDispatcher.getInstance().subscribe(this, ScanResultEvent.class, scanResultEvent -> {
            onNetworkCheckCompleted(scanResultEvent.getScanningType(), scanResultEvent.getScanningFileName());
            return Unit.INSTANCE;
        });
    }

    public static ScanEntManager getCurrentInstance() {
        return mInstance;
    }

    /**
     * The check and the creation both happen inside the class lock, so concurrent first callers
     * get the same instance.
     */
    public static ScanEntManager getInstance() {
        synchronized (ScanEntManager.class) {
            if (mInstance == null) {
                synchronized (ScanEntManager.class) {
                    if (mInstance == null) {
                        mInstance = new ScanEntManager();
                    }
                }
            }
            return mInstance;
        }
    }

    /**
     * Skipped entirely when the scan was cancelled. Cached entries only refresh pattern status, by
     * file path for external apps or by package otherwise, and only for each risk that is present.
     * Uncached entries are saved to the database with their requested permission IDs and type
     * code.
     */
    private void addScanResultRecord() {
        Log.e(LOG_TAG, "addScanResultRecord, isCancelled: " + isCancelled);
        if (isCancelled) {
            Log.d(LOG_TAG, "scan cancelled, do not add scan result record to database.");
            return;
        }

        synchronized (this) {
            if (mScanResultParamList == null || mScanResultParamList.isEmpty()) {
                return;
            }
            for (ScanResultParam param : mScanResultParamList) {
                if (param.mAppInfo.isCached) {
                    if (param.mAppInfo.privacyRisk != null) {
                        if (param.mAppInfo.isExternal) {
                            PatternStatus.updatePrivacyRiskByPath(param.mAppInfo.filePath);
                        } else {
                            PatternStatus.updatePrivacyRiskByPackage(param.mAppInfo.packageName);
                        }
                    }
                    if (param.mAppInfo.malwareRisk != null) {
                        if (param.mAppInfo.isExternal) {
                            PatternStatus.updateMalwareRiskByPath(param.mAppInfo.filePath);
                        } else {
                            PatternStatus.updateMalwareRiskByPackage(param.mAppInfo.packageName);
                        }
                    }
                } else {
                    ScanResultDatabaseHelper.getInstance(mContext).saveScanResult(
                            param.mAppInfo, ScanEntUtils.getRequestedPermissionIds(mContext,
                                    param.mAppInfo.packageName, param.mAppInfo.packageInfo), param.mType);
                }

            }

        }
    }

    /**
     * When cancelled, the scan ends here with postScan and network checks do not start; otherwise
     * the cancel flag is checked again when they finish.
     */
    private void onAppScanCompleted(int scannedFileNum) {
        // The count from the completion event replaces the per-app count built up by
        // oneMarsReturned.
        this.scannedFileNum = scannedFileNum;
        this.curProgress = 100;
        if (isCancelled) {
            postScan();
            return;
        }
        startNetworkCheck();
    }

    /**
     * Each network check counts as one scanned item and triggers a progress update before the
     * stage-end test.
     */
    private void onNetworkCheckCompleted(String scanningType, String scanningFileName) {
        this.scanningFileName = scanningFileName;
        this.scanningType = scanningType;
        checkNum++;
        scannedFileNum++;
        publishProgress();
        // Example: with both MITM and rogue-access checks on, totalNetworkNum is 2. The second
        // event makes checkNum 2, which ends the stage.
        if (checkNum == totalNetworkNum) {
            if (isCancelled) {
                postScan();
            } else {
                startBehaviorCheck();
            }
        }
    }

    /**
     * Runs once per scan, from one of: a cancelled app stage, a cancelled network stage, the
     * early exit in startBehaviorCheck, and the behavior onComplete callback.
     */
    private void postScan() {
        Log.d(LOG_TAG, "Scan Finished.");
        this.curProgress = MAX_PROGRESS;
        // Listeners get 100 percent before results are written and reports are sent.
        publishProgress();

        addScanResultRecord();

        if (FeatureSwitch.isPrivacyScanEnabled()) {
            PrivacyScanReportBroadcaster.deliverPrivacyScanReport(mContext);
        }

        if (FeatureSwitch.isVulnerabilityScanEnabled()) {
            VulnerabilityScanReportBroadcaster.deliverVulnerabilityScanReport(mContext);
        }

        if (FeatureSwitch.isRepackScanEnabled()) {
            RepackScanReportBroadcaster.deliverRepackScanReport(mContext);
        }
        // Unlike the three reports above, the malware report is not behind a feature switch.
        MalwareReportBroadcaster.deliverMalwareReport(mContext);

        NetworkJobManager scanjob = NetworkJobManager.getInstance(mContext);

        // Both uploads are passed the current time in milliseconds as a string.
        scanjob.uploadAppScanResult(false, String.valueOf(System.currentTimeMillis()));
        scanjob.uploadScanResultLog(false, String.valueOf(System.currentTimeMillis()));

        // The device info reporter is loaded by name, as it may not be part of every build
        new Thread() {
            @Override
            public void run() {
                try {
                    // Any failure while loading the class, finding the constructor or method, or
                    // invoking it is caught and printed. It runs on its own thread, so postScan
                    // continues without waiting for it.
                    Class<?> reporterClass = Class.forName("com.pelsavio.tmmssuite.enterprise.systeminfo.DeviceInfoReporter");
                    reporterClass.getMethod("sendReport", Context.class)
                            .invoke(reporterClass.getConstructor(boolean.class).newInstance(false), mContext);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        // A completed scan records the last scan time and posts notification flag 1 with FINISHED.
        // A cancelled one undoes the all-deleted flag that runScan set and posts flag 2 with
        // ERROR_STOPPED.
        if (!isCancelled) {
            ScanResultReportBroadcaster.deliverScanResultReport(mContext);

            FeatureSwitch.setLastScanCompleted(true);
            new ScanSettings(mContext).setLastScanTime(String.valueOf(System.currentTimeMillis()));

            setScanNotification(1);

            this.refreshUI(ScanStatus.FINISHED);
        } else {
            ScanResultDatabaseHelper.getInstance(mContext).setAllAppsDeleted(false);

            setScanNotification(2);

            this.refreshUI(ScanStatus.ERROR_STOPPED);
        }

        if (null == mWakeLock) {
            return;
        }

        // Release is attempted only while the lock is held; an exception from release is logged
        // and the method goes on.
        if (mWakeLock.isHeld()) {
            try {
                mWakeLock.release();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Try to release empty wakeLock!!");
                e.printStackTrace();
            }
        } else {
            Log.w(LOG_TAG, "Try to release empty wakeLock!");
        }

        // Pairs with markScanRunning in preScan.
        ScanEntUtils.markScanQuit();
    }

    /**
     * Resets counters, clears security prefs, marks the scan running and posts a starting
     * ScanEvent, then obtains the wake lock. It returns false only when no wake lock can be
     * created, and in that case RunScanBackground stops without scanning.
     */
    @SuppressLint("InvalidWakeLockTag")
    private boolean preScan() {
        resetDataPreScan();

        SecurityUtil.clearSecurityPrefs(mContext);

        ScanEntUtils.markScanRunning();

        EventDispatcher.getInstance().post(new ScanEvent(false, 0, 0, 0));

        if (mWakeLock == null) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
        }

        if (null == mWakeLock) {
            return false;
        }

        // Acquired without a timeout, so it stays held until postScan releases it.
        mWakeLock.acquire();

        this.refreshUI(ScanStatus.INIT);

        setScanNotification(0);

        // Each check turned off by its switch is stored as STATUS_DISABLED. The behavior callbacks
        // save results only for enabled checks, so these keys keep that value.
        SharedPreferences pref = mContext.getSharedPreferences(SecurityInfo.PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        if (!FeatureSwitch.isUsbDebugCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning usb_debug");
            editor.putInt("usb_debug", SecurityInfo.STATUS_DISABLED);
        }
        if (!FeatureSwitch.isDevelopModeCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning develop_mode");
            editor.putInt("develop_mode", SecurityInfo.STATUS_DISABLED);
        }
        if (!FeatureSwitch.isRootCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning rooted");
            editor.putInt("rooted", SecurityInfo.STATUS_DISABLED);
        }
        if (!FeatureSwitch.isMitmCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning mitm");
            editor.putInt("mitm", SecurityInfo.STATUS_DISABLED);
        }
        if (!FeatureSwitch.isMaliciousCertCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning malicious_cert");
            editor.putInt("malicious_cert", SecurityInfo.STATUS_DISABLED);
        }
        if (!FeatureSwitch.isRogueAccessCheckEnabled()) {
            Log.d(LOG_TAG, "disabled scanning rogue_access");
            editor.putInt("rogue_access", SecurityInfo.STATUS_DISABLED);
        }
        // apply writes the preferences asynchronously, so the scan start does not wait on disk.
        editor.apply();

        return true;
    }

    private void resetDataPreScan() {
        isCancelled = false;
        scannedFileNum = 0;
        totalNetworkNum = 0;
        checkNum = 0;
        mScanResultParamList = new ArrayList<ScanResultParam>();
    }

    /**
     * Before the engine is reset, the database change lists are cleared and every app is marked
     * deleted. The reset is skipped if the engine is busy or the scan was already cancelled.
     */
    private void runScan() {
        Log.d(LOG_TAG, "Run scan.");

        ScanResultDatabaseHelper.getInstance(mContext).clearAddUpdateDeleteLists();
        ScanResultDatabaseHelper.getInstance(mContext).setAllAppsDeleted(true);

        if (!Scan.isBusy() && !isCancelled) {
            Scan.resetScanState();
        }
    }

    public static void setCupScanType(int type) {
        cupScanType = type;
    }

    /**
     * quitFlag is 0 when the scan starts, 1 when it finishes and 2 when it is cancelled; the
     * current scannedFileNum is sent along with it.
     */
    private void setScanNotification(int quitFlag) {
        EventDispatcher.getInstance().post(new ScanEvent(true, scannedFileNum, quitFlag, SCAN_TYPE_THREAT));
    }

    private void startBehaviorCheck() {
        Log.d(LOG_TAG,"-------startBehaviorCheck()");
        // With none of the three device checks enabled, the scan ends here and the behavior
        // process below does not start.
        if (!FeatureSwitch.isUsbDebugCheckEnabled() && !FeatureSwitch.isDevelopModeCheckEnabled()
                && !FeatureSwitch.isRootCheckEnabled()) {
            this.postScan();
            return;
        }

        // Each finished health-check model stores its result and advances the progress
        healthCheckModelCallback = (scanModelName, isScanning, maliceNum, totalItemNum, modelStatus) -> {
            // Only model status 1 is handled. A handled model advances the count and progress even
            // when its name is unknown or its check is disabled.
            if (modelStatus == 1) {
                switch (scanModelName) {
                    case "AdbDebugClosedModel":
                        if (FeatureSwitch.isUsbDebugCheckEnabled()) {
                            scanningFileName = mContext.getString(R.string.usb_debug);
                            SecurityUtil.saveSecurityInt(mContext, "usb_debug",
                                    isScanning ? SecurityInfo.STATUS_SAFE : SecurityInfo.STATUS_UNSAFE);
                        }
                        break;
                    case "DeviceNotRootModel":
                        if (FeatureSwitch.isRootCheckEnabled()) {
                            scanningFileName = mContext.getString(R.string.rooted);
                            SecurityUtil.saveSecurityInt(mContext, "rooted",
                                    isScanning ? SecurityInfo.STATUS_NOT_ROOTED : SecurityInfo.STATUS_ROOTED);
                        }
                        break;
                    case "DeveloperModeModel":
                        if (FeatureSwitch.isDevelopModeCheckEnabled()) {
                            scanningFileName = mContext.getString(R.string.develop_mode);
                            SecurityUtil.saveSecurityInt(mContext, "develop_mode",
                                    isScanning ? SecurityInfo.STATUS_UNSAFE : SecurityInfo.STATUS_SAFE);
                        }
                        break;

                    default:
                        break;
                }
                scanningType = mContext.getString(R.string.scan_behavior);
                scannedFileNum++;
                publishProgress();
            }
        };

        healthCheckProcessCallback = new ScanCallback() {
            @Override
            public void onStart(int arg0) {
            }

            @Override
            public void onComplete(int maliceNum) {
                postScan();
            }
        };

        BehaviorCheckProcess behaviorProcess = new BehaviorCheckProcess(
                healthCheckModelCallback, healthCheckProcessCallback);
        Scan.scanProcesses(behaviorProcess);
    }

    /**
     * Starts one check per enabled switch (MITM, rogue access), but only when the real-time Wi-Fi
     * scan is not already running. Otherwise it moves straight to the behavior stage.
     */
    private void startNetworkCheck() {
        Log.d(LOG_TAG,"-------startNetworkCheck()");
        boolean needNetworkCheck = false;

        if (!WifiRealTimeScan.isRunning()) {
            if (FeatureSwitch.isMitmCheckEnabled()) {
                totalNetworkNum++;
                needNetworkCheck = true;
            }
            if (FeatureSwitch.isRogueAccessCheckEnabled()) {
                totalNetworkNum++;
                needNetworkCheck = true;
            }
        }

        if (needNetworkCheck) {
            ArpAttackHelper.setRogueAccessCheckEnabled(FeatureSwitch.isRogueAccessCheckEnabled());
            ArpAttackHelper.setMitmCheckEnabled(FeatureSwitch.isMitmCheckEnabled());
            // The certificate check follows the MITM switch rather than a switch of its own.
            ArpAttackHelper.setCertificateCheckEnabled(FeatureSwitch.isMitmCheckEnabled());
            // Marks the Wi-Fi scan as running in non-real-time mode before starting it; each
            // finished check then comes back as a ScanResultEvent.
            WifiRealTimeScan.setRunning(true);
            WifiRealTimeScan.setRealTimeMode(false);
            WifiProtectionHelper.startCheck(mContext);
        } else {
            startBehaviorCheck();
        }
    }

    /**
     * Entry point for a scan. After runScan returns, the remaining stages are driven by events and
     * callbacks.
     */
    public void RunScanBackground() {
        Log.d(LOG_TAG,"--------preScan()");
        if (!preScan()) {
            return;
        }
        Log.d(LOG_TAG,"--------begin runScan()");
        runScan();
    }

    /**
     * Only sets the flag and stops a busy engine; the stage in progress sees the flag at its
     * boundary and calls postScan with the stopped outcome.
     */
    public void cancelScan() {
        isCancelled = true;

        if (Scan.isBusy()) {
            Scan.finishScanAgent();
        }
        Log.d(LOG_TAG, "Scan cancelled.");

        FeatureSwitch.setLastScanCompleted(false);
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    /**
     * Per-app result. Only non-external apps are buffered, with type 400, or 401 when a repack
     * result exists and the app is repacked. Example: an installed app with isRepacked true is
     * stored with type 401.
     */
    public void oneMarsReturned(AppScanInfo appInfo) {
        scannedFileNum++;
        scanningFileName = appInfo.appName;
        scanningType = mContext.getString(R.string.scan_application_risk);

        Log.e(LOG_TAG, "oneMarsReturned, appInfo.isExternal : " + appInfo.isExternal + ", file: "
                + appInfo.filePath + ", pkg: " + appInfo.packageName);
        if (!appInfo.isExternal) {
            int type = 400;

            if (appInfo.repackResult != null) {
                if (appInfo.isRepacked) {
                    type = 401;
                }
            }

            synchronized (this) {
                mScanResultParamList.add(new ScanResultParam(appInfo, type));
            }
        }

    }

    public void publishProgress() {
        // Listeners are called while the list is locked, so registering or removing one waits
        // until the updates finish.
        synchronized (uiInterfaces) {
            for (ScanUIInterface suii : uiInterfaces) {
                suii.refreshProgress(curProgress, scanningFileName, scannedFileNum, scanningType);
            }
        }
    }

    public void refreshUI(ScanStatus status) {
        synchronized (uiInterfaces) {
            for (ScanUIInterface suii : uiInterfaces) {
                suii.refreshUI(status, scannedFileNum);
            }
        }
    }

    /**
     * A listener already in the list is not added again.
     */
    public void regUIInterface(ScanUIInterface suii) {

        synchronized (uiInterfaces) {
            if (null == uiInterfaces) {
                return;
            }
            if (!uiInterfaces.contains(suii)) {
                uiInterfaces.add(suii);
            }
        }
    }

    public void unregUIInterface(ScanUIInterface suii) {
        synchronized (uiInterfaces) {
            if (null == uiInterfaces) {
                return;
            }
            if (uiInterfaces.contains(suii)) {
                uiInterfaces.remove(suii);
            }
        }
    }

    /**
     * Pairs an app result with its type code until addScanResultRecord writes it.
     */
    class ScanResultParam {
        public AppScanInfo mAppInfo;
        public int mType;

        public ScanResultParam(AppScanInfo appInfo, int type) {
            mAppInfo = appInfo;
            mType = type;
        }
    }
}
