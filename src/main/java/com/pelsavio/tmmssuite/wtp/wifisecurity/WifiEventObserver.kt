/*
 * Turns each Wi-Fi check result from the event bus into saved findings, optional connection
 * blocking and scan notifications. A man-in-the-middle pass and a rogue access pass run in turn,
 * each only when its feature switch is on. Each pass builds a bit-flag status and then branches on
 * the shared real-time scan flag. Real-time results go to preferences and the realtime handler,
 * while others are saved and announced with a ScanResultEvent.
 */
package com.pelsavio.tmmssuite.wtp.wifisecurity

import android.content.Context
import com.pelsavio.android.base.bus.EventDispatcher
import com.pelsavio.android.base.util.AppLogger
import com.pelsavio.tmmssuite.scanner.security.SecurityInfo
import com.pelsavio.tmmssuite.scanner.utils.SecurityUtil
import com.pelsavio.tmmssuite.wifisecurity.model.WifiCheckResult
import com.pelsavio.tmmssuite.R
import module.scanner.core.event.scan.ScanResultEvent
import wifi.checker.core.config.FeatureSwitch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class WifiEventObserver(private val appContext: Context ) {

    /**
     * EventBus delivers this off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onMessageEvent(event: WifiCheckResult) {

        AppLogger.debug(LOG_TAG, "onMessageEvent WifiCheckResultForMDM: " + event);

        // Cleared as soon as any result arrives, before either feature switch is checked.
        WifiRealTimeScan.setRealTimeScanPending(false)
        if (FeatureSwitch.isMitmScanEnabled()) {
            AppLogger.debug(LOG_TAG, "Scan MITM result in.")

            // Flags are or-ed into one int, so a MITM result that is also risky carries both
            // STATUS_UNSAFE and STATUS_RISK.
            var status = 0
            if(event.isMitm()){
                status = status or SecurityInfo.STATUS_UNSAFE

                // Both branches store the certificate result; only the state differs, STATE_ON on
                // detection and STATE_OFF otherwise.
                WifiCheckerResultHandler.saveMaliciousCertResult(appContext,
                    SecurityInfo.STATE_ON,
                    event.ssid(),
                    event.bssid(),
                    event.certHash(),
                    event.timestamp())

            } else{

                status = status or SecurityInfo.TYPE_UNKNOWN

                WifiCheckerResultHandler.saveMaliciousCertResult(appContext,
                    SecurityInfo.STATE_OFF,
                    event.ssid(),
                    event.bssid(),
                    event.certHash(),
                    event.timestamp())
            }
            if (event.isRisk()) {
                status = status or SecurityInfo.STATUS_RISK
            }
            AppLogger.debug(LOG_TAG, "MITM info.status: " + status)

            // Connections close only when some flag bit is set and blocking is switched on.
            if(status >0 && FeatureSwitch.isMitmBlockEnabled()){
                SecurityUtil.closeNetworkConnections(appContext, SecurityInfo.MITM_BLOCK_KEY)
            }

            // The status is written even when zero; the realtime handler runs only when some flag
            // is set.
            if(WifiRealTimeScan.isRealTimeScan()) {
                AppLogger.debug(LOG_TAG, "RealTime Scan MITM.");
                WifiCheckerResultHandler.putIntPreference(appContext, "mitm", status)

                if(status > 0) WifiCheckerResultHandler.handleRealtimeScan(appContext)
            } else{
                AppLogger.debug(LOG_TAG, "Not RealTime Scan MITM.");
                // Saved and announced whatever the status, so every non-real-time MITM pass posts
                // a ScanResultEvent.
                SecurityUtil.saveSecurityInt(appContext,
                    "mitm",
                    status)

                EventDispatcher.getInstance().post(ScanResultEvent(
                    appContext.getString(R.string.scan_network),
                    appContext.getString(R.string.mitm_attack)))
            }
        }

        if (FeatureSwitch.isRogueAccessScanEnabled()) {
            AppLogger.debug(LOG_TAG, "Scan RogueAccess result in.")

            var status = 0
            if(event.isRogueAccessDetected()){
                // Detection sets exactly one level; no detection leaves 0, so blocking and the
                // realtime handler are skipped.
                status = status or if(event.isHighLevel()) SecurityInfo.LEVEL_HIGH else SecurityInfo.LEVEL_MEDIUM
            }
            AppLogger.debug(LOG_TAG, "Karma info.status: " + status)

            if(status >0 && FeatureSwitch.isRogueAccessBlockEnabled()){
                SecurityUtil.closeNetworkConnections(appContext, SecurityInfo.ROGUE_ACCESS_BLOCK_KEY)
            }

            if(WifiRealTimeScan.isRealTimeScan()) {
                AppLogger.debug(LOG_TAG, "RealTime Scan RogueAccess.");
                WifiCheckerResultHandler.putIntPreference(appContext, "rogue_access", status)

                if(status > 0) WifiCheckerResultHandler.handleRealtimeScan(appContext)
            } else{
                AppLogger.debug(LOG_TAG, "Not RealTime Scan RogueAccess.");

                SecurityUtil.saveSecurityInt(appContext,
                    "rogue_access",
                    status)

                EventDispatcher.getInstance().post(ScanResultEvent(
                    appContext.getString(R.string.scan_network),
                    appContext.getString(R.string.rogue_access)))
            }
        }

        // Cleared only after both passes, since each reads the flag; clearing it earlier would
        // send the rogue access result down the non-real-time path.
        if( WifiRealTimeScan.isRealTimeScan()){
            WifiRealTimeScan.setRealTimeScan(false)
        }
    }

    companion object {
        private const val LOG_TAG = "WifiEventObserver"
    }
}
