/*
 * Keeps the web-protection state for the process in static fields and is the entry point for
 * checking URLs. initialize() stores the application context and delegate, sets up the SafeIm
 * settings and queues the list-cache prefetch. It then builds the _TMUF identity fragments from
 * the udid and registers the accessibility children and event listeners once. buildComKey() joins
 * those fragments into one DES-encrypted key, so it sees empty fragments until updateTmufInfo()
 * has run with a non-empty udid. The check methods normalize a URL, reduce it to a host, ask
 * UrlChecker for a verdict and post a UrlCheckEvent on the default EventBus.
 */
package com.pelsavio.tmmssuite.wtp;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.pelsavio.android.base.util.AppContextHolder;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.HashUtils;
import com.pelsavio.android.base.util.UrlNormalizer;
import com.pelsavio.android.base.accessibility.TmA11yService;
import com.pelsavio.tmmssuite.wtp.accessibility.BrowserAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.IMAccessibility;
import com.pelsavio.tmmssuite.wtp.accessibility.IMBlockAccessibility;
import com.pelsavio.tmmssuite.wtp.action.A11yStatusReceiver;
import com.pelsavio.tmmssuite.wtp.action.WtpDominator;
import com.pelsavio.tmmssuite.wtp.action.WtpEventObserver;
import com.pelsavio.tmmssuite.wtp.client.WtpBWListCache;
import com.pelsavio.tmmssuite.wtp.event.UrlCheckEvent;
import com.pelsavio.tmmssuite.wtp.settings.SafeImSettings;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlChecker;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlRecord;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpTmufEncryption;
import com.pelsavio.tmmssuite.wtp.util.UrlUtils;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class WtpHelper {
    private static final String TAG = "WtpHelper";
    /**
     * One pool of three threads runs the list prefetch, the config refresh and every async URL
     * report. Extra tasks wait in its queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    /**
     * With no delegate, isEnabled() returns true and getDelegateInfo() returns "".
     */
    private static WtpDelegate delegate;
    private static boolean registered = false;
    private static Context appContext = null;

    /**
     * These three fragments are written only by updateTmufInfo() and read by buildComKey(). All
     * stay "" until a non-empty udid is given.
     */
    private static String udidInfo = "";
    private static String tmufInfo = "";
    private static String cidInfo = "";

    /**
     * Used by checkUrl() and reportUrlAsync() and passed unchanged to UrlChecker.check.
     */
    public static int defaultTimeout = 10;

    /**
     * Calling this again replaces the context and delegate and repeats the prefetch, but
     * register() does its work only the first time. A null udid, as from initializeDefault(),
     * leaves the identity fragments as they were.
     */
    public static void initialize(Context context, WtpDelegate delegate, String udid) {
        appContext = context.getApplicationContext();
        WtpHelper.delegate = delegate;

        SafeImSettings.init(context);

        prefetchBwList(appContext);

        updateTmufInfo(udid);

        register(appContext);
    }

    /**
     * Hands the URL checks to the accessibility service, and the block handling and the
     * accessibility status to their listeners; done once per process.
     */
    private static synchronized void register(Context context) {
        // Because the method is synchronized, concurrent first calls still register the services
        // and the observer only once. Later calls with another context keep the first receiver and
        // observer.
        if (registered) {
            return;
        }
        registered = true;
        TmA11yService.registerService(BrowserAccessibility.class);
        TmA11yService.registerService(IMAccessibility.class);
        TmA11yService.registerService(IMBlockAccessibility.class);
        TmA11yService.registerStatusReceiver(context, new A11yStatusReceiver());
        EventBus.getDefault().register(new WtpEventObserver(context));
        // The config refresh runs on the shared pool, so initialize() does not wait for it.
        executor.execute(() -> WtpDominator.refreshConfig(context));
    }

    public static synchronized void updateTmufInfo(String udid) {
        AppLogger.info(TAG, "setTmufInfo");

        if (!TextUtils.isEmpty(udid)) {
            // nameUUIDFromBytes gives a name-based UUID, so the same udid always yields the same
            // SPNID. getBytes() uses the platform default charset.
            UUID spnId = UUID.nameUUIDFromBytes(udid.getBytes());
            // Plain assignment starts tmufInfo over, so encrypted fields from an earlier call do
            // not pile up.
            tmufInfo = "_TMUF_SPNID=" + Uri.encode(spnId.toString());

            String email = AppContextHolder.getEmail();
            String cid = AppContextHolder.getCid();
            // The encrypted fields are added only when both email and cid are set. Otherwise
            // tmufInfo holds just the SPNID.
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(cid)) {
                byte[] cidHash = HashUtils.digest(cid.getBytes(), "SHA-1");
                if (cidHash != null) {
                    // SHA-1 yields 20 bytes, and the loop keeps the first 16 as a 128-bit AES key
                    // shared by the three encrypted fields.
                    byte[] key = new byte[16];
                    for (int i = 0; i < cidHash.length && i < key.length; i++) {
                        key[i] = cidHash[i];
                    }

                    final String hostName = AppContextHolder.getHostName();
                    // With an empty host name the hostname field is left out, giving
                    // "_TMUF_SPNID=…,_TMUF_ENC_PRINCIPALNAME=…,_TMUF_ENC_EXTRAINFO=…".
                    if (!TextUtils.isEmpty(hostName)) {
                        String enc = WtpTmufEncryption.encryptAesBase64(hostName, key);
                        tmufInfo += ",_TMUF_ENC_HOSTNAME=" + Uri.encode(enc);
                        AppLogger.info(TAG, "TmufInfo HostName: " + hostName + ", encrypted: " + enc);
                    }

                    String enc = WtpTmufEncryption.encryptAesBase64(email, key);
                    tmufInfo += ",_TMUF_ENC_PRINCIPALNAME=" + Uri.encode(enc);
                    AppLogger.info(TAG, "TmufInfo email encrypted: " + enc);

                    // Builds a small JSON text such as {"os": "Android <release>"} from the device
                    // OS release.
                    String extraInfo = "{\"os\": \"Android " + Build.VERSION.RELEASE + "\"}";
                    enc = WtpTmufEncryption.encryptAesBase64(extraInfo, key);

                    tmufInfo += ",_TMUF_ENC_EXTRAINFO=" + Uri.encode(enc);
                    AppLogger.info(TAG, "TmufInfo extra: " + extraInfo + ", encrypted: " + enc);
                }
            }
            udidInfo = "udid:" + udid;

            // cidInfo is set only when cid is non-empty, so an earlier cid stays in place when a
            // later call has none.
            if (!TextUtils.isEmpty(cid)) {
                cidInfo = ";cid:" + cid;
            }
        }
    }

    public static void initializeDefault(Context context, WtpDelegate delegate) {
        initialize(context, delegate, null);
    }

    private static void prefetchBwList(final Context context) {
        executor.execute(() -> WtpBWListCache.initAll(context));
    }

    /**
     * Worked example: udidInfo "udid:a", cidInfo ";cid:7" and appInfo "x" give
     * "udid:a;cid:7;appinfo:x". That is URI-encoded behind ",COMKEY=" and placed after tmufInfo.
     * The whole text is DES-encrypted to Base64 and returned as "<length>/<cipher>", for example
     * "24/…" for a 24-character cipher.
     */
    public static String buildComKey(String appInfo) {
        String str = udidInfo;

        if (!TextUtils.isEmpty(cidInfo)) {
            str += cidInfo;
        }

        if (!TextUtils.isEmpty(appInfo)) {
            str += ";appinfo:" + appInfo;
        }

        str = ",COMKEY=" + Uri.encode(str);
        str = tmufInfo + str;
        AppLogger.info(TAG, "TmufInfo length before encryption: " + str.length());
        String enc = WtpTmufEncryption.encryptDesBase64(str);
        return enc.length() + "/" + enc;
    }

    public static boolean isEnabled() {
        return delegate != null ? delegate.isEnabled() : true;
    }

    public static String getDelegateInfo(boolean json) {
        return delegate != null ? delegate.getDelegateInfo(json) : "";
    }

    /**
     * Unlike checkUrlWithTimeout(), this does not skip block pages or convert the host. It uses
     * the check overload without a timeout, always asks for a toast, and posts the event only when
     * NotifyPolicy approves.
     */
    public static boolean checkAndReportUrl(String url, String source) {
        url = UrlNormalizer.normalize(url);
        HistoryItem item = new HistoryItem();
        item.packageName = source;
        // appInfo is taken from the URL itself instead of being supplied by the caller.
        item.appInfo = UrlUtils.getAppInfo(url);
        item.source = "Accessibility";

        String host = UrlUtils.strip(url);
        UrlRecord rs = UrlChecker.recordFor(host);
        boolean toast = true;
        boolean result = UrlChecker.getInstance().check(rs, item, false, host, toast);

        if (NotifyPolicy.shouldNotify(source, item)) {
            EventBus.getDefault().post(new UrlCheckEvent(source, host, item, toast));
        }

        return result;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Posts an event with a default history item and no notify flag, without checking the host.
     */
    public static void postUrlEvent(String packageName, String host) {
        EventBus.getDefault().post(new UrlCheckEvent(packageName, host, HistoryItem.createDefault(), false));
    }

    /**
     * Runs the check on the shared pool and discards the boolean result.
     */
    public static void reportUrlAsync(final String source, final String url, final String appInfo) {
        reportUrlAsyncWithTimeout(source, url, appInfo, defaultTimeout);
    }

    public static void reportUrlAsyncWithTimeout(final String source, final String url, final String appInfo, final int timeout) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                checkUrlWithTimeout(source, url, appInfo, timeout);
            }
        });
    }

    public static boolean checkUrl(String source, String url, String appInfo) {
        return checkUrlWithTimeout(source, url, appInfo, defaultTimeout);
    }

    /**
     * A null or empty URL returns false, and a block-page URL returns false without any event.
     * Otherwise the event is always posted, with its notify flag set by NotifyPolicy after the
     * check has filled the history item.
     */
    public static boolean checkUrlWithTimeout(String source, String url, String appInfo, int timeout) {
        AppLogger.debug("checkUrl : " + url);

        if (!TextUtils.isEmpty(url)) {
            url = UrlNormalizer.normalize(url);

            if (UrlUtils.isBlockPage(url)) {
                AppLogger.error("showing block page");
                return false;
            }

            String host = UrlUtils.strip(url);
            String strippedUrl = host;
            String orgHost = null;
            // For a messaging-app source the host comes from extractImUrl(). For any other source
            // it comes from convert(), and when that is empty the stripped URL is used.
            boolean toast = IMAccessibility.isIM(source);
            if (toast) {
                host = UrlUtils.extractImUrl(host);
            } else {
                host = UrlUtils.convert(host);
                AppLogger.debug("after converted: " + host);

                if (TextUtils.isEmpty(host)) {
                    host = strippedUrl;
                }

                // orgHost is set only when conversion changed the host. It is then the original
                // URL recorded for the stripped form, so the check can relate the two.
                if (!host.equals(strippedUrl)) {
                    orgHost = UrlChecker.recordFor(strippedUrl).originalUrl;
                }
            }
            AppLogger.error("check url by wrs server or cache: " + host);
            UrlRecord rs = UrlChecker.recordFor(host);
            HistoryItem item = new HistoryItem();
            item.packageName = source;
            item.appInfo = appInfo;
            item.source = "Accessibility";
            // The third argument is true only for non-messaging sources. A popup is requested for
            // every messaging source and, for others, only when the SafeIm popup setting is on.
            boolean result = UrlChecker.getInstance().check(rs, item, !toast, orgHost, toast || SafeImSettings.isPopupEnabled(), timeout);
            EventBus.getDefault().post(new UrlCheckEvent(source, host, item, NotifyPolicy.shouldNotify(source, item)));

            return result;
        }

        return false;
    }
}
