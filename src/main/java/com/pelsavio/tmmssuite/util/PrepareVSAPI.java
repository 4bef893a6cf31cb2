/*
 * Brings the native scan API up in a fixed order: init, set pattern path, delete unused patterns,
 * load patterns, then read the pattern version. prepare stops after a failed init or a failed
 * pattern path, through the prepareFailed flag those two steps set. The later steps only log their
 * failures, and a failed load quits the scan type without stopping the version check.
 */
package com.pelsavio.tmmssuite.util;

import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;

public class PrepareVSAPI {
    private static final String LOG_TAG = LogTagUtil.getLogTag(PrepareVSAPI.class);

    TmmsAntiMalwareJni vscApi = null;

    /**
     * Cleared at the start of each prepare, so one instance can be prepared again.
     */
    private boolean prepareFailed = false;

    public PrepareVSAPI(TmmsAntiMalwareJni vscApi) {
        this.vscApi = vscApi;
    }

    public void prepare() {
        prepareFailed = false;
        initEngine();
        if (prepareFailed) {
            return;
        }
        setPatternPath();
        if (prepareFailed) {
            return;
        }
        deleteUnusedPattern();
        loadPattern();
        checkVirusPatternVersion();
    }

    private void initEngine() {
        Log.d(LOG_TAG, "before tmmsAntiMalwareJni.init()!");

        int ret = vscApi.init();
        Log.d(LOG_TAG, "after tmmsAntiMalwareJni.init()!");

        if (ret != 0) {
            Log.e(LOG_TAG, "initVSAPI ERROR!");
            prepareFailed = true;
        }
    }

    private void setPatternPath() {
        String dir = AppConfig.getPatternPath2();
        // On failure the scan type is quit before the flag is set, so prepare ends with that type
        // shut down.
        int ret = vscApi.setPatternPath(vscApi.vscType, dir);

        if (ret != 0) {
            Log.e(LOG_TAG, "setPatternPath4VSAPI ERROR!");
            vscApi.quit(vscApi.vscType);
            prepareFailed = true;
        }
    }

    private void loadPattern() {
        int ret = vscApi.loadPattern(vscApi.vscType, AppConfig.getPatternPath2(), 0L);

        if (ret != 0) {
            Log.e(LOG_TAG, "loadPattern4VSAPI ERROR!");
            vscApi.quit(vscApi.vscType);
        }
    }

    private void deleteUnusedPattern() {
        // Runs before loadPattern; a failure here is only logged and loading still goes ahead.
        int ret = vscApi.deleteUnusedPattern(AppConfig.getPatternPath2(), vscApi.patternNum);

        if (ret != 0) {
            Log.e(LOG_TAG, "deleteUnusedPattern4VSAPI ERROR!");
        }
    }

    private void checkVirusPatternVersion() {
        int ret = vscApi.getVirusPatternVersion(vscApi.vscType);

        if (ret != 0) {
            Log.e(LOG_TAG, "getVirusPatternVersion4VSAPI ERROR!");
        }
    }

}
