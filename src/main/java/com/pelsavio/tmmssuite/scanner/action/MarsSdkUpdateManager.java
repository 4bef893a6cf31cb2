/*
 * Runs background pattern updates for the scan engine and turns their results into events, a saved
 * status and a broadcast. A single lazily created instance subscribes to engine-change and
 * SDK-update events when it is constructed. updatePatternVersionBackground checks preconditions
 * and picks the main or official server. It then either starts the update or switches the pattern
 * server and lets the engine-change handler start it. The force flag and main server are static,
 * shared by the method that starts an update and the handlers that finish it.
 */
package com.pelsavio.tmmssuite.scanner.action;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.tmmssuite.common.PatternServerConfig;
import com.pelsavio.tmmssuite.enterprise.updateproduct.CheckUpgrade;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.PatternStatus;
import com.pelsavio.tmmssuite.scan.UpdateResult2;
import com.pelsavio.tmmssuite.scan.ScanConfig;
import com.pelsavio.tmmssuite.scanner.info.ProxyInformation;
import com.pelsavio.tmmssuite.scanner.utils.ScanEntUtils;
import com.pelsavio.tmmssuite.scanner.utils.UpdateUtils;
import com.pelsavio.tmmssuite.scanner.utils.ScanResultMessages;
import com.pelsavio.tmmssuite.scanner.utils.PatternServerUtils;
import com.pelsavio.tmmssuite.util.SSLUtil;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import framework.core.app.mars.events.MarsEngineChangedEvent;
import framework.core.app.mars.events.MxsdkUpdatedEvent;
import framework.core.app.mars.events.UpdateResultEvent;

import kotlin.Unit;

public class MarsSdkUpdateManager {

    private static final String TAG = "MarsSdkUpdateManager";
    private static final String LOG_TAG = LogTagUtil.getTag(MarsSdkUpdateManager.class);
    private static MarsSdkUpdateManager mInstance = null;

    /**
     * Set by updatePatternVersionBackground and read again in onMarsEngineChangeCompleted, so an
     * update resumed after a server switch repeats the same forced or conditional choice.
     */
    private static boolean update_ByForce = false;

    /**
     * This is read when an instance is constructed and reloaded while it is still null, so a
     * change to the main server is picked up by the instance after the next update result.
     */
    private static String main_server = null;

    private Context mContext;

    /**
     * Address types passed to doMarsPatternUpdate; only the main type lets it switch the pattern
     * server.
     */
    private static final int MAIN_SERVER_ADDRESS_TYPE = 100;

    private static final int ALT_SERVER_ADDRESS_TYPE = 200;

    private static final int OFFICIAL_SERVER_ADDRESS_TYPE = 300;

    private static final String DEFAULT_VALUE = "N/A";

    /**
     * Only receivers holding this permission get the sync broadcast sent after each update result.
     */
    private static final String RECEIVER_PERMISSION =
            "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER";

    private static final String ACTION_POLICY_SYNC = "com.pelsavio.tmmssuite.SYNC";

    private static final String CCS_SERVER_ADDRESS = "ccs.pelsavio.com";

    /**
     * Reads the main server and subscribes before returning, so both handlers are live for any
     * update this instance starts.
     */
    private MarsSdkUpdateManager() {
        mContext = AppContextHolder.getAppContext();
        main_server = ProxyInformation.getMainServer();

        // Subscribe to the engine change and pattern update events
        EventDispatcher.getDefault().subscribe(this, MarsEngineChangedEvent.class,
                event -> {
                    onMarsEngineChangeCompleted(event.getSuccess());
                    return Unit.INSTANCE;
                });

        EventDispatcher.getDefault().subscribe(this, MxsdkUpdatedEvent.class,
                event -> {
                    onMxsdkUpdated(event.getPatternUpdated(), event.isOemServer(), event.getResult());
                    return Unit.INSTANCE;
                });
    }

    public static synchronized MarsSdkUpdateManager getInstance() {
        if (mInstance == null) {
            synchronized (MarsSdkUpdateManager.class) {
                if (mInstance == null) {
                    mInstance = new MarsSdkUpdateManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * Finishes an update that needed a server switch: on success it starts the update with the
     * force flag stored earlier. On failure no update starts and no result event or saved status
     * is produced.
     */
    private void onMarsEngineChangeCompleted(Boolean isSuccess) {
        Log.d(LOG_TAG, "onMarsEngineChangeCompleted, success is " + isSuccess);
        if (isSuccess) {
            if (update_ByForce) {
                Log.d(TAG, "onMarsEngineChangeCompleted: byForce");
                Scan.runPatternUpdate(1, true);
            } else {
                Log.d(TAG, "onMarsEngineChangeCompleted: not byForce");
                Scan.updatePatternIfNeeded(mContext);
            }
        } else {
            Log.d(LOG_TAG, "onMarsEngineChangeCompleted, fail to change mars engine.");
        }
    }

    /**
     * After the first update result arrives, the manager unsubscribes from every event and drops
     * the instance, so the next getInstance creates one that subscribes again.
     */
    private void onMxsdkUpdated(Boolean patternUpdated, boolean oemServer, UpdateResult2 resultCode) {
        Log.i(LOG_TAG, "onMxsdkUpdated, patternUpdated is " + patternUpdated + ", resultCode is " + resultCode.getCode());

        if (patternUpdated) {
            Log.i(TAG, "update complete, last pattern version is " + PatternStatus.getPatternVersion());
        }
        UpdateUtils.checkEngineVersions();

        // A successful update starts a background scan when scan-after-update is on; the scan type
        // is set even when no ScanEntManager is returned.
        if (resultCode == UpdateResult2.SUCCESS && ScanConfig.isScanAfterUpdateEnabled()) {
            ScanEntManager scanEntManager = ScanEntManager.getInstance();
            ScanEntManager.setCupScanType(13);
            if (scanEntManager != null) {
                scanEntManager.RunScanBackground();
            }
        }
        resolveUpdateReturn(resultCode);

        EventDispatcher.getDefault().unsubscribe(this);
        mInstance = null;
    }

    /**
     * Maps the result to one UpdateResultEvent, saves a status with its message and sends the sync
     * broadcast. SUCCESS posts (true, 0); NO_UPDATE_NEEDED and CANCELED post (false, 0);
     * NETWORK_ERROR posts (true, 3); INSUFFICIENT_MEMORY posts (true, 4); any other result posts
     * (true, 1). The saved flag is true for every result except NETWORK_ERROR, which leaves it
     * false.
     */
    private void resolveUpdateReturn(UpdateResult2 resultCode) {
        String resultMessage;
        boolean result = false;

        if (resultCode == UpdateResult2.SUCCESS) {
            Log.d(TAG, "result: Update successful!");
            EventDispatcher.getDefault().post(new UpdateResultEvent(true, 0));
            result = true;
        } else if (resultCode == UpdateResult2.NO_UPDATE_NEEDED) {
            Log.d(TAG, "result: NO_UPDATE_NEEDED");
            result = true;
            EventDispatcher.getDefault().post(new UpdateResultEvent(false, 0));

        } else if (resultCode == UpdateResult2.CANCELED) {
            result = true;
            EventDispatcher.getDefault().post(new UpdateResultEvent(false, 0));

        } else if (resultCode == UpdateResult2.NETWORK_ERROR) {
            Log.d(TAG, "result: NETWORK_ERROR");
            // report error code 3: network error
            EventDispatcher.getDefault().post(new UpdateResultEvent(true, 3));
        } else if (resultCode == UpdateResult2.INSUFFICIENT_MEMORY) {
            Log.d(TAG, "result: UPDATE_NOT_MEMORY");
            // report error code 4: memory not enough
            EventDispatcher.getDefault().post(new UpdateResultEvent(true, 4));
            result = true;
        } else {
            Log.d(TAG, "UPDATE_FAILED, error code:" + resultCode.getCode());
            // report error code 1: update failed
            EventDispatcher.getDefault().post(new UpdateResultEvent(true, 1));
            result = true;
        }
        
        // The message and flag are saved for every result, network errors included, before the
        // broadcast goes out.
        resultMessage = ScanResultMessages.getMessage(mContext, resultCode);
        UpdateUtils.saveUpdateResult(mContext, result, resultMessage);

        sendUpdateResultBroadcast(mContext);
    }

    private static void sendUpdateResultBroadcast(Context c) {
        c.sendBroadcast(new Intent().setAction(ACTION_POLICY_SYNC),
                RECEIVER_PERMISSION);
    }

    /*
     * Downloads the pattern from the server in the background.
     */
    public void updatePatternVersionBackground(boolean ByForce) {

        // Stored before the early returns below, so the value is kept even when this call starts
        // no update.
        update_ByForce = ByForce;

        if (main_server == null) {
            Log.d(TAG, "updatePatternVersionBackground: tmms server url is not loaded yet.");
            // Reload the server settings and reset main server.
            CheckUpgrade.applyProxySettings(mContext);
            main_server = ProxyInformation.getMainServer();
            Log.w(TAG, "updatePatternVersionBackground: reset tmms server url: " + main_server);
        }

        // Check the pattern update status first
        if (!UpdateUtils.checkPatternUpdateStatus(mContext)) {
            Log.d(TAG, "checkPatternUpdateStatus is false, return");
            return;
        }

        // if scan conflicts with update
        if (ScanEntUtils.isScanActive()) {
            Log.d(TAG, "Update conflict with scan, return");
            return;
        }

        // Pattern age is updated only after both checks pass, just before a server is chosen.
        UpdateUtils.updatePatternAge();

        // Use the main server when it is valid and is not the CCS server.
        if (ProxyInformation.isMainServerValid() && !CCS_SERVER_ADDRESS.equals(SSLUtil.getServerHost(mContext))) {
            doMarsPatternUpdate(MAIN_SERVER_ADDRESS_TYPE);
        } else {
            doMarsPatternUpdate(OFFICIAL_SERVER_ADDRESS_TYPE);
        }
    }

    /**
     * Starts the update directly unless the pattern server must be switched first. With the main
     * type, a non-empty main_server and an au server that differs from it, the server is set and
     * no update starts here. In that case onMarsEngineChangeCompleted starts it once a successful
     * MarsEngineChangedEvent arrives. For example, if the au server already equals main_server, or
     * the type is the official one, the update starts at once.
     */
    private void doMarsPatternUpdate(int addressType) {
        boolean isServerChanged = false;
        Log.w(LOG_TAG, "doMarsPatternUpdate, addressType: " + addressType);

        Log.i(LOG_TAG, "mars pattern server: " + PatternServerConfig.getMarsPatternServer());
        Log.i(LOG_TAG, "au pattern server:   " + PatternServerConfig.getAuPatternServer());

        if (addressType == MAIN_SERVER_ADDRESS_TYPE
                && !TextUtils.isEmpty(main_server)
                && !PatternServerConfig.getAuPatternServer().equals(main_server)) {
            PatternServerUtils.setPatternServer(main_server);
            isServerChanged = true;
            Log.i(LOG_TAG, "au pattern server changed to: " + main_server);

        }

        if (!isServerChanged) {
            if (update_ByForce) {
                Scan.runPatternUpdate(1, true);
            } else {
                Scan.updatePatternIfNeeded(mContext);
            }
        }
    }
}
