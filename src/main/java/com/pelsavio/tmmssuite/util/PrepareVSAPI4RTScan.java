/*
 * Readies the real-time scan API with the same steps as the on-demand preparation, but can tie its
 * pattern load to an already prepared scan API. An init failure is only logged and does not stop
 * the sequence. A failed pattern path quits the real-time type and ends prepare after
 * deleteUnusedPattern, which still runs. Load and version failures are logged, and a failed load
 * also quits the type.
 */
package com.pelsavio.tmmssuite.util;

import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni4RTScan;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class PrepareVSAPI4RTScan {

    private static String LOG_TAG = PrepareVSAPI4RTScan.class.getSimpleName();

    TmmsAntiMalwareJni4RTScan rtScanApi = null;
    TmmsAntiMalwareJni scanApi = null;

    /**
     * Rewritten by every setPatternPath call, so a later successful prepare clears it.
     */
    private boolean patternPathFailed = false;

    public PrepareVSAPI4RTScan(TmmsAntiMalwareJni4RTScan rtScanApi, TmmsAntiMalwareJni scanApi) {
        this.rtScanApi = rtScanApi;
        this.scanApi = scanApi;
    }

    public void prepare() {
        initEngine();
        setPatternPath();
        deleteUnusedPattern();
        // The check comes after deleteUnusedPattern, so pattern cleanup is attempted even when the
        // path could not be set.
        if (patternPathFailed) {
            return;
        }
        loadPattern();
        checkVirusPatternVersion();
    }

    private void initEngine() {
        Log.d(LOG_TAG, "before tmmsAntiMalwareJni4RTScan.init()!");

        int ret = rtScanApi.init();
        Log.d(LOG_TAG, "after tmmsAntiMalwareJni4RTScan.init()!");

        if (ret != 0) {
            Log.e(LOG_TAG, "initVSAPI ERROR!");
        }
    }

    private void setPatternPath() {
        String dir = AppConfig.getPatternPath2();
        int ret = rtScanApi.setPatternPath(rtScanApi.vscType, dir);
        patternPathFailed = ret != 0;

        if (ret != 0) {
            Log.e(LOG_TAG, "setPatternPath4VSAPI ERROR!");
            rtScanApi.quit(rtScanApi.vscType);
        }
    }

    private void loadPattern() {
        int ret;
        // The last argument is 0 when scanApi's type is 0 and that type otherwise; getVscType is
        // read a second time in the else branch.
        if (scanApi.getVscType() == 0L) {
            ret = rtScanApi.loadPattern(rtScanApi.vscType, AppConfig.getPatternPath2(), 0L);
        } else {
            ret = rtScanApi.loadPattern(rtScanApi.vscType, AppConfig.getPatternPath2(),
                    scanApi.getVscType());
        }

        if (ret != 0) {
            Log.e(LOG_TAG, "loadPattern4VSAPI ERROR!");
            rtScanApi.quit(rtScanApi.vscType);
        }
    }

    private void deleteUnusedPattern() {
        // patternNum from the real-time API decides how many pattern files are kept, and a failure
        // is only logged.
        int ret = rtScanApi.deleteUnusedPattern(AppConfig.getPatternPath2(), rtScanApi.patternNum);

        if (ret != 0) {
            Log.e(LOG_TAG, "deleteUnusedPattern4VSAPI ERROR!");
        }
    }

    private void checkVirusPatternVersion() {
        int ret = rtScanApi.getVirusPatternVersion(rtScanApi.vscType);

        if (ret != 0) {
            Log.e(LOG_TAG, "getVirusPatternVersion4VSAPI ERROR!");
        }
    }

}
