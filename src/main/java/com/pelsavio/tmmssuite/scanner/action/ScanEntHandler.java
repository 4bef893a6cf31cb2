package com.pelsavio.tmmssuite.scanner.action;

import android.content.Context;
import android.util.Log;

import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.antimalware.ui.ScanNotifier;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antimalware.update.UpdatePatternService;
import com.pelsavio.tmmssuite.common.PatternServerConfig;
import com.pelsavio.tmmssuite.common.utils.Foreground;
import com.pelsavio.tmmssuite.scan.PatternStatus;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.ScanConfig;
import com.pelsavio.tmmssuite.scan.ScanHandler;
import com.pelsavio.tmmssuite.scan.UpdateResult2;
import com.pelsavio.tmmssuite.scan.core.AppInfo;
import com.pelsavio.tmmssuite.scan.core.ScanExecutor;
import com.pelsavio.tmmssuite.scan.core.ScanOutcome;
import com.pelsavio.tmmssuite.scan.gpblocker.GooglePlayAccessibility;
import com.pelsavio.tmmssuite.scan.repository.TrustRepositories;
import com.pelsavio.tmmssuite.scan.threat.ThreatTypeHelper;
import com.pelsavio.tmmssuite.scanner.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.scanner.utils.ScanResultMessages;
import com.pelsavio.tmmssuite.scanner.utils.UpdateUtils;

import framework.core.app.mars.events.MxsdkUpdatedEvent;
import module.scanner.core.event.scan.AppScanCompletedEvent;

/**
 * What the enterprise app does with the scan pipeline's events: it records each result (threats,
 * privacy findings, scan history, enterprise reports), alerts on real-time findings, hands the end
 * of the app stage to {@link ScanEntManager} and reports pattern updates.
 */
public class ScanEntHandler implements ScanHandler {
    private static final String LOG_TAG = "ScanEntHandler";
    /** Scan history values: app type 1 app, 2 package file; scan type 1 real-time, 2 manual. */
    private static final int APP_TYPE_APP = 1;
    private static final int APP_TYPE_PACKAGE = 2;
    private static final int SCAN_REALTIME = 1;
    private static final int SCAN_MANUAL = 2;
    /** Threat record types: 1 installed app, 2 file. */
    private static final int RECORD_APP = 1;
    private static final int RECORD_FILE = 2;
    /** The script the engine runs at start. */
    private static final String ENGINE_SCRIPT = "apkscan.ams";

    private static boolean initialized = false;
    private final Context context;

    private ScanEntHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts the scan pipeline for the app: engine, real-time scan of new packages, the scan
     * notification and the Play Store page check.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        ScanEntHandler handler = new ScanEntHandler(context);
        ManualScanNotification.register(handler.context);
        Scan.initialize(handler.context, handler, new com.pelsavio.tmmssuite.scan.marssdk.ScanConfig(
                PatternServerConfig.getMarsPatternServer(), PatternServerConfig.getAuPatternServer(), ENGINE_SCRIPT));
        TmA11yService.registerService(GooglePlayAccessibility.class);
    }

    @Override
    public void onReady() {
        Log.d(LOG_TAG, "scan pipeline ready");
        // A scan an update asked for while the app was in the background runs now.
        if (ScanConfig.isPendingScan()) {
            ScanConfig.setPendingScan(false);
            startScan();
        }
    }

    @Override
    public void onStart() {
        ScanEntUtils.markScanRunning();
    }

    @Override
    public void onFinished(int scannedCount) {
        EventDispatcher.getInstance().post(new AppScanCompletedEvent(scannedCount));
    }

    @Override
    public void onSessionDone(String packageName) {
        ScanResultDatabaseHelper.getInstance(context).deleteInstalledApp(packageName);
        ScanNotifier.cancelScanNotification(context);
    }

    @Override
    public void onPrivacySessionDone(String packageName) {
        ScanResultDatabaseHelper.getInstance(context).deleteInstalledApp(packageName);
    }

    @Override
    public void onUpdateResult(boolean reportOta, boolean isSucceed, UpdateResult2 errCode, boolean withUI) {
        updateStatus(true, withUI, errCode, withUI);
    }

    @Override
    public void updateStatus(boolean finished, boolean visible, UpdateResult2 status, boolean withUI) {
        if (!finished) {
            return;
        }
        UpdatePatternService.updateRunning = false;
        UpdateUtils.markUpdateQuit();
        if (status == UpdateResult2.SUCCESS) {
            PatternStatus.setLastUpdate(System.currentTimeMillis());
        }
        if (visible) {
            UpdateNotifier.showUpdateNotification(context, notifierState(status));
        } else {
            UpdateNotifier.cancelUpdateNotification(context);
        }
        // The result dialog only opens over the app itself.
        Foreground foreground = Foreground.getInstance();
        if (withUI && visible && foreground != null && foreground.isForeground()) {
            UpdateUtils.showUpdateResult(context, status == UpdateResult2.NETWORK_ERROR, describe(status));
        }
        EventDispatcher.getInstance().post(new MxsdkUpdatedEvent(status == UpdateResult2.SUCCESS, false, status));
    }

    private static int notifierState(UpdateResult2 status) {
        switch (status) {
            case SUCCESS:
                return UpdateNotifier.STATE_SUCCESS;
            case NETWORK_ERROR:
            case NETWORK_NOT_SUITABLE:
                return UpdateNotifier.STATE_NETWORK_ERROR;
            case INSUFFICIENT_MEMORY:
                return UpdateNotifier.STATE_NO_SPACE;
            default:
                return UpdateNotifier.STATE_FAILED;
        }
    }

    @Override
    public void notifyUpdateStart(boolean withUI, boolean scanAfterUpdate) {
        UpdatePatternService.updateRunning = true;
        UpdateUtils.markUpdateRunning();
        if (withUI) {
            UpdateNotifier.showUpdateNotification(context, UpdateNotifier.STATE_UPDATING);
        }
    }

    @Override
    public String describe(UpdateResult2 status) {
        return ScanResultMessages.getMessage(context, status);
    }

    @Override
    public void scanAfterUpdate() {
        startScan();
    }

    /** A manual security scan, unless one runs already. */
    @Override
    public void startScan() {
        if (Scan.isBusy() || ScanEntUtils.isScanActive()) {
            return;
        }
        ScanEntManager.setCupScanType(13);
        ScanEntManager.getInstance().RunScanBackground();
    }

    @Override
    public void handleCloud(AppInfo appInfo) {
        record(appInfo, true);
    }

    @Override
    public void handleLocal(AppInfo appInfo) {
        record(appInfo, true);
    }

    @Override
    public void handleDefault(AppInfo appInfo) {
        record(appInfo, true);
    }

    @Override
    public void queueClean(AppInfo appInfo, int notifyMode) {
        queueThreat(appInfo, ThreatTypeHelper.isMalware(appInfo.virusName),
                ThreatTypeHelper.getThreatType(appInfo), notifyMode);
    }

    @Override
    public void queueThreat(AppInfo appInfo, boolean isMalware, int threatType, int notifyMode) {
        record(appInfo, true);
        if (notifyMode == ScanOutcome.NOTIFY_ALERT) {
            String name = appInfo.appName != null ? appInfo.appName : appInfo.filePath;
            ScanEntUtils.showRealtimeAlert(context, isMalware ? 0 : 1, name, appInfo.virusName, appInfo.packageName);
            ScanNotifier.showScanNotification(context, name, appInfo.virusName);
        }
    }

    @Override
    public boolean tryQueue(AppInfo appInfo, int privacyLevel, boolean queued, int notifyMode) {
        record(appInfo, true);
        if (queued) {
            return false;
        }
        if (notifyMode == ScanOutcome.NOTIFY_ALERT) {
            String historyId = lastHistoryId;
            if (historyId != null) {
                ScanEntUtils.showPrivacyAlert(context, historyId);
            }
        }
        return true;
    }

    /** Records the results of a manual scan; real-time results come through the queue methods. */
    @Override
    public void onScanFinished(AppInfo appInfo, boolean auto) {
        if (!auto) {
            record(appInfo, false);
        }
    }

    private volatile String lastHistoryId;

    /**
     * Stores one result: a threat in the threat records, a privacy finding in the privacy records,
     * either of them in the scan history, and hands it to the enterprise reports.
     */
    private void record(AppInfo appInfo, boolean realtime) {
        appInfo.source = realtime ? "RealTimeScan" : "ManualScan";
        appInfo.completeResults();
        String target = appInfo.isExternal ? appInfo.filePath : appInfo.packageName;
        boolean threat = appInfo.virusName != null && !appInfo.virusName.isEmpty();
        int privacyLevel = appInfo.marsResult.marsPrivacyRiskLevel;
        if (threat && target != null) {
            TrustRepositories.virusRepository().insert(threatKind(appInfo), target,
                    appInfo.isExternal ? RECORD_FILE : RECORD_APP, appInfo.virusName);
        }
        if (privacyLevel > 0 && !appInfo.skipScan) {
            TrustRepositories.privacyRepository().insert(appInfo);
        }
        if (threat || (privacyLevel > 0 && !appInfo.skipScan)) {
            lastHistoryId = TrustRepositories.historyRepository().insertHistory(appInfo.packageName, appInfo.appName,
                    appInfo.filePath, System.currentTimeMillis(), appInfo.isExternal ? APP_TYPE_PACKAGE : APP_TYPE_APP,
                    realtime ? SCAN_REALTIME : SCAN_MANUAL, appInfo.marsResult.privacyInfo, privacyLevel,
                    appInfo.virusName, null, 0);
        }
        ScanExecutor.getInstance().submit(new ResultHandleTask(appInfo, realtime));
    }

    private static String threatKind(AppInfo appInfo) {
        switch (ThreatTypeHelper.getThreatType(appInfo)) {
            case ThreatTypeHelper.TYPE_PRIVACY:
                return DetectedVirusDateHelper.KIND_PRIVACY;
            case ThreatTypeHelper.TYPE_POTENTIAL:
                return DetectedVirusDateHelper.KIND_PUA;
            default:
                return DetectedVirusDateHelper.KIND_MALWARE;
        }
    }
}
