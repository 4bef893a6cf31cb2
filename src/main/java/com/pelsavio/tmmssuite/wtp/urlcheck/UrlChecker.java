package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.status.LockOption;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.accessibility.BaseAccessibility;
import com.pelsavio.tmmssuite.wtp.action.WtpDominator;
import com.pelsavio.tmmssuite.wtp.blocklogic.WtpBlockCheckerImpl;
import com.pelsavio.tmmssuite.wtp.store.BwListStore;
import com.pelsavio.tmmssuite.wtp.urlcheck.jni.TmmsJni;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Checks one URL for the accessibility path: the URL lists first (the server's lists under a
 * server policy, then the local ones, in the other order when the lock option is on), then the
 * rating cache, then the rating server through the tmwtp library. A rating blocks by the same
 * parental control and web reputation rules as WtpBlockCheckerImpl. Ratings that do not block are
 * cached; blocked URLs are rated again each time.
 */
public class UrlChecker {
    private static final String TAG = "UrlChecker";
    private static UrlChecker instance;

    private final WtpUrlCacher cacher = new WtpUrlCacher();
    private final WtpBlockCheckerImpl blockChecker = new WtpBlockCheckerImpl();

    private UrlChecker() {
        try {
            TmmsJni.init(AppConfig.getDefaultMode());
        } catch (UnsatisfiedLinkError e) {
            AppLogger.error(TAG, "tmwtp is not loaded: " + e.getMessage());
        }
    }

    public static synchronized UrlChecker getInstance() {
        if (instance == null) {
            instance = new UrlChecker();
        }
        return instance;
    }

    public static UrlRecord recordFor(String url) {
        return new UrlRecord(url);
    }

    public boolean check(UrlRecord rs, HistoryItem item, boolean filterPort, String orgHost, boolean popup) {
        return check(rs, item, filterPort, orgHost, popup, WtpHelper.defaultTimeout);
    }

    /**
     * Fills item with the outcome and returns whether the URL is blocked.
     *
     * @param filterPort whether a port other than 80 is part of the cache key
     * @param orgHost    the URL before it was converted, or null
     * @param popup      whether a blocked URL raises the warning popup
     * @param timeout    seconds to wait for the rating server
     */
    public boolean check(UrlRecord rs, HistoryItem item, boolean filterPort, String orgHost, boolean popup, int timeout) {
        if (rs == null || item == null || TextUtils.isEmpty(rs.host)) {
            return false;
        }
        item.port = rs.port;

        boolean blocked;
        Boolean listed = checkLists(rs.url, item);
        if (listed != null) {
            blocked = listed;
        } else if (cacher.fillEntry(orgHost, rs.url, rs.port, filterPort, item)) {
            AppLogger.debug(TAG, "cache hit: " + rs.url);
            blocked = false;
        } else if (rate(rs, item, timeout)) {
            blocked = judge(item);
            if (!blocked) {
                cacher.putEntry(rs.url, rs.port, filterPort, item);
            }
        } else {
            blocked = false;
        }

        AppLogger.info(TAG, rs.url + " blocked: " + blocked + ", " + item);
        if (blocked && popup) {
            BaseAccessibility.showOrHidePopUpWindow(item.packageName, rs.originalUrl, true, false);
        }
        return blocked;
    }

    /**
     * Returns true or false when a list decides, null when none does.
     */
    private Boolean checkLists(String url, HistoryItem item) {
        Context context = AppConfig.getContext();
        if (context == null) {
            return null;
        }
        boolean server = WtpDominator.isServerEnabled(context);
        if (!LockOption.isLockOptionEnabled()) {
            Boolean result = server ? checkServerLists(url, item) : null;
            return result != null ? result : checkLocalLists(context, url, item);
        }
        Boolean result = checkLocalLists(context, url, item);
        return result != null || !server ? result : checkServerLists(url, item);
    }

    private Boolean checkServerLists(String url, HistoryItem item) {
        BwListStore store = BwListStore.getInstance();
        if (store.isMatch(10, url)) {
            item.state = 10;
            return false;
        }
        if (store.isMatch(12, url)) {
            item.state = 12;
            item.type = 2;
            return true;
        }
        return null;
    }

    private Boolean checkLocalLists(Context context, String url, HistoryItem item) {
        BwListStore store = BwListStore.getInstance();
        PcSettings settings = new PcSettings(context);
        if (store.isMatch(0, url)) {
            item.state = 0;
            return false;
        }
        if (settings.isWrsEnabled() && store.isMatch(2, url)) {
            item.state = 2;
            item.type = 2;
            return true;
        }
        if (settings.isPcEnabled()) {
            if (store.isMatch(1, url)) {
                item.state = 1;
                return false;
            }
            if (store.isMatch(3, url)) {
                item.state = 3;
                item.type = 3;
                return true;
            }
        }
        return null;
    }

    /**
     * Asks the rating server; true when a rating came back and was written into item.
     */
    private boolean rate(UrlRecord rs, HistoryItem item, int timeout) {
        String requestUrl;
        synchronized (TmmsJni.class) {
            try {
                if (TmmsJni.getURLInfo(rs.url) != 0) {
                    return false;
                }
                requestUrl = TmmsJni.getRequestURL(TmmsJni.host, TmmsJni.path, WtpUrlJniHelper.getLocaleWrsHost(),
                        WtpHelper.buildComKey(item.appInfo), rs.https);
            } catch (UnsatisfiedLinkError e) {
                AppLogger.error(TAG, "tmwtp is not loaded: " + e.getMessage());
                return false;
            }
        }
        if (TextUtils.isEmpty(requestUrl)) {
            return false;
        }

        String body;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder().url(requestUrl).header("Connection", "close").build();
        try {
            Response response = client.newCall(request).execute();
            try {
                ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    AppLogger.error(TAG, "rating server answered " + response.code());
                    return false;
                }
                body = responseBody.string();
            } finally {
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            AppLogger.error(TAG, "rating request failed: " + e.getMessage());
            return false;
        }

        synchronized (TmmsJni.class) {
            if (TmmsJni.parseResponse(body) != 0) {
                return false;
            }
            item.category = TmmsJni.type;
            item.score = TmmsJni.score;
            item.level = TmmsJni.risk;
            item.wildcardLevel = TmmsJni.wildcardLevel;
            item.pathDepth = TmmsJni.wildcardLevel;
            item.ttl = TmmsJni.timeToLive;
        }
        return true;
    }

    private boolean judge(HistoryItem item) {
        UrlResult result = new UrlResult();
        result.type = item.category;
        result.score = item.score;
        result.risk = item.level;
        if (blockChecker.check(result)) {
            item.type = result.blockedType;
            return true;
        }
        return false;
    }
}
