/*
 * Keeps one lazily started native scan engine shared by the whole process and offers blocking file
 * scans, pattern version lookup and pattern updates on top of it. getEngine builds the engine from
 * the static context field, which must be set before the first call, and from a ScanCtx assembled
 * by createScanCtx with pattern, update, query and proxy settings. queryScan, getPatternVersion
 * and updatePattern each go through getEngine, so whichever runs first pays the start-up cost.
 * stopEngine discards the instance so the next call starts a fresh one. Only getEngine and
 * stopEngine hold the class lock; scans and updates run outside it.
 */
package com.pelsavio.tmmssuite.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.mars.marssdk.scan.OnScanEventsListener;
import com.pelsavio.mars.marssdk.scan.ScanCtx;
import com.pelsavio.mars.marssdk.scan.ScanEngine;
import com.pelsavio.mars.marssdk.scan.ScanResult;
import com.pelsavio.mars.marssdk.update.UpdateResult;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.license.LicenseStatus;

public class MarsSdkEngineManager {
    private static final String TAG = "MarsSdkEngineManager";
    /**
     * Null until getEngine first builds it, and null again after stopEngine.
     */
    static private ScanEngine engine = null;
    /**
     * Replaced with a new listener each time getEngine builds a new engine.
     */
    public static ScanResultListener scanListener;
    /**
     * Holds the return value of engine.start and is volatile so other threads can read it without
     * the class lock. It can be false while engine is non-null, because getEngine keeps the
     * instance even when start reports failure.
     */
    public static volatile boolean engineStarted = false;
    /**
     * Passed as is to the engine and to createScanCtx, so it must be assigned before any engine
     * call.
     */
    public static Context context = null;

    // callback of when something happens during engine running
    public static class ScanResultListener implements
            OnScanEventsListener {

        private static final String TAG = "ScanResultListener";

        /**
         * Per-result callbacks do nothing here; queryScan takes its result from the return value
         * of scanFileBlocked.
         */
        @Override
        public void onReportResult(ScanResult result) {
        }

        @Override
        public void onPatternUpdated(String currentVersion) {
            Log.d(TAG, String.format("pattern is updated, version is %s.", currentVersion));
        }
    }

    /**
     * Builds and starts the engine on first use, holding the class lock so concurrent callers
     * cannot create two engines. An UnsatisfiedLinkError is logged and rethrown as
     * InstantiationError; if it comes from the constructor, engine stays null and the next call
     * tries again.
     */
    public static synchronized ScanEngine getEngine() {
        if (engine == null) {
            try {
                long start = System.currentTimeMillis();
                engine = new ScanEngine(context);
                // The script name is non-null, so createScanCtx always sets it on the context
                // here.
                ScanCtx scanCtx = createScanCtx("apkscan.ams", context);
                scanListener = new ScanResultListener();
                engineStarted = engine.start(scanCtx, scanListener);

                Log.i(TAG, "engine start: " + engineStarted + ", cost " + (System.currentTimeMillis() - start) + " ms");
            } catch (UnsatisfiedLinkError exception) {
                Log.e(TAG, "Failed to start MarsSdk engine");
                exception.printStackTrace();
                throw new InstantiationError(exception.getMessage());
            }
        }
        return engine;
    }

    /**
     * Blocks the calling thread inside scanFileBlocked, with timeoutMillis passed straight
     * through. Whatever the engine returns, null included, is only logged and handed back.
     */
    public static ScanResult queryScan(ScanEngine.ScanTaskInfo scanTaskInfo, int timeoutMillis) {
        ScanEngine engine = MarsSdkEngineManager.getEngine();
        if (engine == null) {
            return null;
        }
        ScanResult result = engine.scanFileBlocked(scanTaskInfo, 0, timeoutMillis);
        if (result != null) {
            Log.d(TAG, "query mars return " + result.toString());
        } else {
            Log.d(TAG, "query mars return null");
        }
        return result;
    }

    /**
     * engine is set to null even when stop throws, so the next getEngine builds a new one; on that
     * path engineStarted keeps its old value.
     */
    public static synchronized void stopEngine() {
        if (engine != null) {
            try {
                engine.stop();
                engineStarted = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            engine = null;
        }
    }

    /**
     * Builds the engine configuration from app config, the license device ID, string resources and
     * the current proxy settings. It uses 5 cloud threads, 1 local thread and an unzip level of 3,
     * and update requests time out after 30 000 ms with 2 retries.
     */
    public static ScanCtx createScanCtx(String scriptPath, Context context) {
        ScanCtx scanCtx = new ScanCtx();
        // scan setting
        scanCtx.setPatternFolder(AppConfig.getPatternPath());
        scanCtx.setDeviceID(LicenseStatus.getImei(context));
        scanCtx.setTempFolder(AppConfig.getMarsTempFolder());
        scanCtx.setUnzipLevel(3);
        scanCtx.setCloudThreadNum(5);
        scanCtx.setLocalThreadNum(1);
        if (scriptPath != null) {
            scanCtx.setScript(scriptPath);
        }

        // update setting
        scanCtx.setDomain(context.getString(R.string.mars_sdk_pattern_url));
        // The proxy is cleared first and is set below only when both host and port are usable, so
        // a missing proxy leaves it null.
        scanCtx.setProxy(null);
        scanCtx.setPath("/sdk/pattern/update");
        scanCtx.setUser(context.getString(R.string.mars_server_username));
        scanCtx.setPwd(context.getString(R.string.mars_server_pwd));
        scanCtx.setId(context.getString(R.string.mars_sdk_pattern_id));
        scanCtx.setTimeout(30 * 1000);
        scanCtx.setRetry(2);
        // query setting
        scanCtx.setQueryDomain(context.getString(R.string.mars_server_url));
        scanCtx.setQueryPath("/app/tmmi");
        scanCtx.setQueryUser(context.getString(R.string.mars_server_username));
        scanCtx.setQueryPwd(context.getString(R.string.mars_server_pwd));

        // proxy setting
        String hostname = ProxyInformation.getProxyHost();
        String port = ProxyInformation.getProxyPort();
        String proxyUsername = ProxyInformation.getProxyUsername();
        String proxyPassword = ProxyInformation.getProxyPassword();
        // The value "N/A" is treated the same as an empty host or port.
        if (!TextUtils.isEmpty(hostname) && !hostname.equals("N/A")) {
            if (!TextUtils.isEmpty(port) && !port.equals("N/A")) {
                hostname = hostname.replaceAll("https://", "").replaceAll("http://", "").replaceAll("/", "");
                String proxyUrl = "http://" + hostname + ":" + port;
                scanCtx.setProxy(proxyUrl);
            }
        }
        // Credentials are passed on even when no proxy URL was set above.
        scanCtx.setProxyAuth(proxyUsername, proxyPassword);
        // The pattern password is masked in the log and only the user, domain and ID are printed.
        Log.d(TAG, "sdk pattern: " + scanCtx.getUser() + ", " + "******" + ", " + scanCtx.getDomain() + ", " + scanCtx.getId());
        Log.d(TAG, "sdk query: " + scanCtx.getQueryDomain() + ", " +", " + scanCtx.getQueryPath());
        return scanCtx;
    }

    /**
     * Returns null when reading the version throws; the exception is printed and not rethrown.
     */
    public static String getPatternVersion() {
        String currentVersion = null;
        ScanEngine engine = MarsSdkEngineManager.getEngine();
        Log.i(TAG, "engine version: " + engine.getEngineVersion());
        if (engine != null) {
            try {
                currentVersion = engine.getPatternVersion();
                Log.i(TAG, "get pattern version: " + currentVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return currentVersion;
    }

    /**
     * Returns the engine's update result code, or 10 when getEngine hands back no engine. Code 5
     * additionally logs the network error message.
     */
    public static int updatePattern() {
        Log.d(TAG, "start update pattern");
        int errorCode;
        ScanEngine engine = MarsSdkEngineManager.getEngine();
        if (engine == null) {
            errorCode = 10;
        } else {
            UpdateResult ur = engine.updatePattern();
            errorCode = ur.getResultCode();
            // 5: network error
            if (errorCode == 5) {
                Log.d(TAG, "network error ,msg is " + ur.getNetworkErrorMsg());
            }
        }
        return errorCode;
    }
}
