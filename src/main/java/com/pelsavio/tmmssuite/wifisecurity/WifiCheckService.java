/*
 * Runs one Wi-Fi safety check per start, as a chain of steps linked by events on EventBus2; each
 * event is also posted to EventDispatcher. startNetworkCheck resets state and measures
 * connectivity and encryption on a background executor. It then either posts the encryption
 * outcome or starts two reachability pings. A successful ping leads on to the DNS, SSL strip,
 * certificate, karma and ARP steps, and the WifiCheckEvent each step posts decides the next step
 * in the handler registered in onCreate. In full-scan mode findings are recorded and a
 * WifiCheckResult is posted at the end; otherwise the check ends in a WifiAlertEvent. The fields
 * are shared by the handlers and the background threads, and are reset at every start.
 */
package com.pelsavio.tmmssuite.wifisecurity;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.DeviceUtil;
import com.pelsavio.android.base.util.ForegroundUtil;
import com.pelsavio.tmmssuite.wifisecurity.arp.ArpDetect;
import com.pelsavio.tmmssuite.wifisecurity.dns.CheckDNS;
import com.pelsavio.tmmssuite.wifisecurity.event.PingResultEvent;
import com.pelsavio.tmmssuite.wifisecurity.event.WifiCheckEvent;
import com.pelsavio.tmmssuite.wifisecurity.model.WifiCheckResult;
import com.pelsavio.tmmssuite.wifisecurity.pincert.CertificatePin;
import com.pelsavio.tmmssuite.wifisecurity.pincert.CustomTrustManager;
import com.pelsavio.tmmssuite.wifisecurity.rougeaccess.KarmaDetectService;
import com.pelsavio.tmmssuite.wifisecurity.sslstrip.CheckSslStrip;
import com.pelsavio.tmmssuite.wifisecurity.utils.AppExecutor;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;
import com.pelsavio.tmmssuite.wifisecurity.utils.NetworkUtils;

import java.lang.reflect.Method;

import kotlin.Unit;
import kotlinx.coroutines.Job;

import org.greenrobot.eventbus.EventBus;

public class WifiCheckService extends Service {
    private final static String TAG = "WifiCheckService";

    /**
     * Each flag is set for its own ping source when that ping fails, or when it succeeds after
     * access was already confirmed. Both flags set together with a failed result end the check as
     * unreachable.
     */
    private boolean googlePingFailed, bingPingFailed;
    private boolean noInternetAccess = false;
    private boolean encrypted = false;
    private boolean weakPassword = false;
    /**
     * Becomes true once any ping succeeds, and false when both pings fail or there is no internet
     * access. It is passed on in both the alert and the result.
     */
    private boolean wifiSafe;
    private boolean shouldCheckCertificate;
    private String certResult;
    /**
     * Kept so that onDestroy can stop the karma detection service if it was started.
     */
    private Intent karmaIntent;

    /**
     * Makes sure only the first successful ping continues the chain.
     */
    private boolean accessChecked;
    private boolean threatFound;
    /**
     * Names the step that found a threat, or is empty when none did. When a full scan finds
     * several threats, the last one found is kept.
     */
    private String pendingCheck;
    private boolean sslStripFound;
    private boolean certFound;
    private boolean karmaFound;

    private ArpDetect arpDetect;
    /**
     * Scope for both EventBus2 subscriptions; cancelling it in onDestroy ends them along with the
     * service.
     */
    private final Job scopeJob = EventBus2.createJob();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used by starting it only; binding returns no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.info(TAG, "onCreate");
        registerEventHandlers();
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");
        super.onDestroy();
        if (karmaIntent != null) {
            this.stopService(karmaIntent);
        }
        if (arpDetect != null) {
            arpDetect.stopDetect();
        }
        EventBus2.cancel(scopeJob);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppLogger.info(TAG, "onStartCommand: " + startId);
        // Each start reruns the whole check from fresh state. START_NOT_STICKY means the system
        // does not recreate the service after killing it.
        startNetworkCheck();
        return START_NOT_STICKY;
    }

    private void registerEventHandlers() {
        // Both reachability results arrive here: the first success continues the chain, and two
        // failures end it.
        EventBus2.getInstance().subscribe(scopeJob, PingResultEvent.class, (PingResultEvent event) -> {
            AppLogger.info(TAG, "onInterAccessEvent: " + event.getType() + " result:" + event.getResult() + ";wifiName:" + NetworkUtils.getConnectedWifiName(WifiCheckService.this));
            final boolean result = event.getResult();
            final String source = event.getType();
            // Example: a ping_google failure sets googlePingFailed, and a later ping_bing success
            // still continues here because accessChecked is false. A success that arrives after
            // accessChecked is set falls into the else branch, but !result stops it from posting
            // encrypt_detect.
            if (result && !accessChecked) {
                accessChecked = true;
                wifiSafe = true;
                // A successful ping starts the DNS check and posts ssl_strip_detect, the next
                // step.
                checkDns(WifiCheckService.this);
                WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("ssl_strip_detect", "wifi_safe");
                EventBus2.getInstance().post(wifiCheckEvent);
                EventDispatcher.getInstance().post(wifiCheckEvent);
            } else {
                if (source.equals("ping_google")) {
                    googlePingFailed = true;
                } else if (source.equals("ping_bing")) {
                    bingPingFailed = true;
                }
                if (bingPingFailed && googlePingFailed && (!result)) {
                    wifiSafe = false;
                    WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("encrypt_detect", "wifi_safe");
                    EventBus2.getInstance().post(wifiCheckEvent);
                    EventDispatcher.getInstance().post(wifiCheckEvent);
                }
            }
            return Unit.INSTANCE;
        });

        // Each step posts a WifiCheckEvent whose type names the step just reached, and this
        // handler picks the next step. In a full scan the SSL strip, certificate and karma steps
        // run if enabled, threats are only recorded, and the scan ends in postResult. Otherwise a
        // step that finds a threat goes to showWifiAlert with its step name in pendingCheck.
        EventBus2.getInstance().subscribe(scopeJob, WifiCheckEvent.class, (WifiCheckEvent event) -> {
            AppLogger.info(TAG, "WifiCheckEvent: " + event.getResult() + ";" + event.getType() + ";wifiName:" + NetworkUtils.getConnectedWifiName(WifiCheckService.this));
            final String result = event.getResult();
            final String source = event.getType();
            if (source.equals("internet_access")) {
                pingGoogle();
            } else if (source.equals("ssl_strip_detect")) {
                if (ArpAttackHelper.isFullScan()) {
                    // When SSL strip checking is turned off in a full scan, a safe
                    // ssl_strip_result is posted so the chain moves on as if the check had passed.
                    if (ArpAttackHelper.isSslStripCheckEnabled()) {
                        checkSslStrip();
                    } else {
                        WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("ssl_strip_result", "wifi_safe");
                        EventBus2.getInstance().post(wifiCheckEvent);
                        EventDispatcher.getInstance().post(wifiCheckEvent);
                    }
                } else {
                    checkSslStrip();
                }
            } else if (source.equals("ssl_strip_result")) {
                // The SSL strip outcome is read from ArpAttackHelper's attacked flag, which
                // resetState cleared at the start of the run.
                if (ArpAttackHelper.isFullScan()) {
                    if (ArpAttackHelper.isAttacked()) {
                        sslStripFound = true;
                        markThreat("ssl_strip_detect");
                    }
                    if (ArpAttackHelper.isCertCheckEnabled()) {
                        checkMalwareCertificate();
                    } else {
                        WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("cert_detect", "wifi_safe");
                        EventBus2.getInstance().post(wifiCheckEvent);
                        EventDispatcher.getInstance().post(wifiCheckEvent);
                    }
                } else {
                    if (ArpAttackHelper.isAttacked()) {
                        pendingCheck = "ssl_strip_detect";
                        showWifiAlert(true);
                    } else if (shouldCheckCertificate) {
                        checkMalwareCertificate();
                    } else {
                        startKarmaDetect();
                    }
                }
            } else if (source.equals("cert_detect")) {
                if (ArpAttackHelper.isFullScan()) {
                    // Any non-empty certificate result other than wifi_safe counts as a finding.
                    // It is kept in certResult for the alert or the result.
                    if (!TextUtils.isEmpty(result) && !result.equals("wifi_safe")) {
                        AppLogger.info(TAG, "certificate pin detect found issue");
                        certResult = result;
                        certFound = true;
                        markThreat("cert_detect");
                    }
                    if (ArpAttackHelper.isKarmaCheckEnabled()) {
                        startKarmaDetect();
                    } else {
                        postResult();
                    }
                } else {
                    if (!TextUtils.isEmpty(result) && !result.equals("wifi_safe")) {
                        AppLogger.info(TAG, "certificate pin detect found issue");
                        certResult = result;
                        if (shouldCheckCertificate) {
                            pendingCheck = "cert_detect";
                            finishWithUnsafe();
                        }
                    } else if (shouldCheckCertificate) {
                        startKarmaDetect();
                    }
                }
            } else if (source.equals("karma_detect")) {
                if (ArpAttackHelper.isFullScan()) {
                    if (!TextUtils.isEmpty(result) && result.equals("wifi_unsafe")) {
                        AppLogger.info(TAG, "karma detect found issue");
                        karmaFound = true;
                        markThreat("karma_detect");
                    }
                    postResult();
                } else {
                    if (!TextUtils.isEmpty(result) && result.equals("wifi_unsafe")) {
                        AppLogger.info(TAG, "karma detect found issue");
                        pendingCheck = "karma_detect";
                        finishWithUnsafe();
                    } else {
                        // ARP detection runs only with internet access and when the device
                        // supports it; otherwise the check ends with an alert straight away.
                        if (!noInternetAccess && !DeviceUtil.isArpUnavailable()) {
                            AppLogger.debug(TAG, "checkArp");
                            startArpDetect();
                        } else {
                            showWifiAlert(true);
                        }
                    }
                }
            } else if (source.equals("arp_detect")) {
                // showWifiAlert is called with true in both cases. An ARP finding is carried by
                // pendingCheck and by ArpAttackHelper's attacked flag.
                if (!TextUtils.isEmpty(result) && result.equals("wifi_unsafe")) {
                    pendingCheck = "arp_detect";
                    ArpAttackHelper.setAttacked(true);
                }
                showWifiAlert(true);
            } else if (source.equals("encrypt_detect")) {
                // a full scan ends in its result, as after its other checks
                if (ArpAttackHelper.isFullScan()) {
                    postResult();
                } else if (!encrypted) {
                    showWifiAlert(true);
                } else {
                    showWifiAlert(false);
                }
            }
            return Unit.INSTANCE;
        });
    }

    /**
     * Bundles the run's flags with the certificate details captured by CustomTrustManager. The
     * bundle is posted on the greenrobot default EventBus, not on EventBus2, so the final
     * full-scan result reaches only that bus's subscribers.
     */
    private void postResult() {
        WifiCheckResult wifiCheckResult = new WifiCheckResult(threatFound, pendingCheck, noInternetAccess, encrypted, wifiSafe, certResult,
                sslStripFound, certFound, karmaFound, CustomTrustManager.issuerName, CustomTrustManager.subjectName, CustomTrustManager.certExpiry,
                CustomTrustManager.certId);
        EventBus.getDefault().post(wifiCheckResult);
    }

    // Reads the A/B test flag by reflection; defaults to true when it is unavailable
    private boolean shouldCheckCertificate() {
        // invoke ignores the receiver when the method is static. Any failure, including a null
        // result that cannot be unboxed, is swallowed and leaves the value true.
        boolean shouldCheckCertificate = true;
        try {
            Class<?> abTest = Class.forName("com.pelsavio.tmmssuite.tracker.ABTest");
            Method method = abTest.getDeclaredMethod("shouldCheckCertificate");
            if (method != null) {
                shouldCheckCertificate = (boolean) method.invoke(abTest);
                AppLogger.debug(TAG, "should cerficate pin:" + shouldCheckCertificate);
            }
        } catch (Exception e) {
            /*NO-OP*/
        }
        return shouldCheckCertificate;
    }

    /**
     * Checks reachability of the bing URL on the executor and posts the outcome as a ping_google
     * result. It runs alongside the ping_bing check in startNetworkCheck, and the PingResultEvent
     * handler combines the two.
     */
    private void pingGoogle() {
        AppExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                boolean result = NetworkUtils.canReachUrl(WifiCheckService.this, "https://www.bing.com");
                PingResultEvent pingResultEvent = new PingResultEvent("ping_google", result);
                EventBus2.getInstance().post(pingResultEvent);
                EventDispatcher.getInstance().post(pingResultEvent);
            }
        });
    }

    /**
     * KarmaDetectService is started only while the app is in the foreground, because from API 26 a
     * background start can be refused with IllegalStateException. When the service cannot start, a
     * safe karma_detect event is posted so the chain still reaches its end.
     */
    @TargetApi(26)
    private void startKarmaDetect() {
        AppLogger.debug(TAG, "Karma detect service start.");
        if (ForegroundUtil.isInForeground(this)) {
            try {
                karmaIntent = new Intent(this, KarmaDetectService.class);
                this.startService(karmaIntent);
            } catch (IllegalStateException e) {
                AppLogger.error(TAG, "Not allowed to start karma service Intent");
                WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("karma_detect", "wifi_safe");
                EventBus2.getInstance().post(wifiCheckEvent);
                EventDispatcher.getInstance().post(wifiCheckEvent);
            }
            AppLogger.debug(TAG, "Karma detect service start successfully.");
        } else {
            AppLogger.debug(TAG, "Karma detect service start failure.");
            WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("karma_detect", "wifi_safe");
            EventBus2.getInstance().post(wifiCheckEvent);
            EventDispatcher.getInstance().post(wifiCheckEvent);
        }
    }

    private void startNetworkCheck() {
        // resetState runs on the calling thread, before the background work, so no event from this
        // run sees the previous run's flags.
        resetState();
        AppExecutor.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (!NetworkUtils.isWifiConnected(WifiCheckService.this)) {
                    noInternetAccess = true;
                } else {
                    // On Wi-Fi, an unreachable probe URL or a captive portal also counts as no
                    // internet access.
                    if ((!NetworkUtils.canReachUrl(WifiCheckService.this, "https://probe.connectivity.example")) || NetworkUtils.isCaptivePortal()) {
                        noInternetAccess = true;
                    }
                }
                encrypted = NetworkUtils.isWifiSafe(WifiCheckService.this);
                weakPassword = NetworkUtils.isWifiWeak(WifiCheckService.this);
                AppLogger.debug(TAG, "isEncrypt:" + encrypted);
                AppLogger.debug(TAG, "isWeakPassword:" + weakPassword);
                ArpAttackHelper.setEncrypted(encrypted);
                ArpAttackHelper.setWeakPassword(weakPassword);
                ArpAttackHelper.setWifiName(NetworkUtils.getConnectedWifiName(WifiCheckService.this));
                // Without internet access the pings are skipped and the chain goes straight to the
                // encryption outcome.
                if (noInternetAccess) {
                    wifiSafe = false;
                    WifiCheckEvent wifiCheckEvent = new WifiCheckEvent("encrypt_detect", "wifi_safe");
                    EventBus2.getInstance().post(wifiCheckEvent);
                    EventDispatcher.getInstance().post(wifiCheckEvent);
                } else {
                    // internet_access makes the handler start pingGoogle while this thread runs
                    // the second reachability check itself, so the two results can arrive in
                    // either order.
                    WifiCheckEvent internetAccess = new WifiCheckEvent("internet_access", "wifi_safe");
                    EventBus2.getInstance().post(internetAccess);
                    EventDispatcher.getInstance().post(internetAccess);
                    boolean result = NetworkUtils.canReachUrl(WifiCheckService.this, "https://www.google.com");
                    PingResultEvent pingResultEvent = new PingResultEvent("ping_bing", result);
                    EventBus2.getInstance().post(pingResultEvent);
                    EventDispatcher.getInstance().post(pingResultEvent);
                }
            }

        });
    }

    private void finishWithUnsafe() {
        // The shared attacked flag is set before the alert, so readers of ArpAttackHelper see the
        // threat.
        ArpAttackHelper.setAttacked(true);
        showWifiAlert(true);
    }

    /**
     * Clears the static ArpAttackHelper state and the per-run fields. encrypted and weakPassword
     * are not cleared here, because startNetworkCheck overwrites them before any event is posted.
     * shouldCheckCertificate is read once per run, so every step of the run uses the same value.
     */
    private void resetState() {
        ArpAttackHelper.setAttacked(false);
        // Encryption is assumed until the background check measures it.
        ArpAttackHelper.setEncrypted(true);
        ArpAttackHelper.setWeakPassword(false);
        ArpAttackHelper.setStatus(0);

        googlePingFailed = false;
        bingPingFailed = false;
        accessChecked = false;

        noInternetAccess = false;
        wifiSafe = false;

        pendingCheck = "";
        certResult = "";
        shouldCheckCertificate = shouldCheckCertificate();

        threatFound = false;
        sslStripFound = false;
        certFound = false;
        karmaFound = false;
        CustomTrustManager.resetCertInfo();
    }

    private void checkMalwareCertificate() {
        AppLogger.debug(TAG, "check malware certificate");
        CertificatePin.checkCertificatePin(this);
    }

    private void checkSslStrip() {
        CheckSslStrip.checkSslStripAsync(this, noInternetAccess);
    }

    private void startArpDetect() {
        arpDetect = new ArpDetect();
        arpDetect.startDetect(this);
    }

    private void checkDns(Context context) {
        CheckDNS.checkDnsSpoofing(context);
    }

    /**
     * Example: if the SSL strip step and then karma detection both find threats, threatFound stays
     * true and pendingCheck ends as karma_detect.
     */
    private void markThreat(String startCheck) {
        threatFound = true;
        ArpAttackHelper.setAttacked(true);
        pendingCheck = startCheck;
    }

    /**
     * The argument, not the threatFound field, sets the event's threat flag; the other values come
     * from the run's fields.
     */
    private void showWifiAlert(boolean threatFound) {
        AppLogger.debug(TAG, "showWifiAlertInfo; " + ArpAttackHelper.isAttacked());
        WifiAlertEvent wifiAlertEvent = new WifiAlertEvent(threatFound, pendingCheck, certResult, noInternetAccess, wifiSafe, encrypted);
        EventBus2.getInstance().post(wifiAlertEvent);
        EventDispatcher.getInstance().post(wifiAlertEvent);
    }
}
