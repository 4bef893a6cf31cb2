/*
 * Handles a URL that has been judged blocked. It strips the scheme, logs the hit through
 * WtpLogClient and sends the source browser to a block page. processBlockedUrl stores the caller's
 * browser flags and package in fields, and showBlockPage then reads the package from them, so each
 * call replaces the previous call's settings. The block page opens either as a search query or as
 * a view intent. Hits on entries with state 2 or 12 are first uploaded through NetworkJobManager.
 * parseUrl is a standalone static helper that splits a URL into host/path, port and scheme-less
 * forms.
 */
package com.pelsavio.tmmssuite.wtp.action;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.android.base.util.LocaleUtil;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.AppContextProvider;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.client.WtpLogClient;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

import com.pelsavio.tmmssuite.R;

import java.net.MalformedURLException;
import java.net.URL;

public class WtpBlockerHelper {
    private static final String LOG_TAG = LogTagUtil.getTag(WtpBlockerHelper.class);

    private String browserPackage;
    /**
     * These flags are static, so the last caller's values stay in place until the next
     * processBlockedUrl call.
     */
    private static boolean isFromChrome = false;
    private static boolean useChromeBeta = false;
    private static boolean fromSamsungBrowser = false;

    private NetworkJobManager jobManager;

    private static WtpBlockerHelper instance = null;

    private WtpBlockerHelper() {
        browserPackage = null;
        jobManager = null;
    }

    /**
     * Creates the single instance lazily on first use; the context argument is not used here.
     */
    public static WtpBlockerHelper getInstance(Context context) {
        if (null == instance) {
            instance = new WtpBlockerHelper();
        }

        return instance;
    }

    public boolean processBlockedUrl(Context context,
                                     String originUrl,
                                     HistoryItem wtpEntry,
                                     boolean fromChrome,
                                     boolean fromChrome_beta,
                                     boolean fromSamsung,
                                     String pkg) {
        isFromChrome = fromChrome;
        useChromeBeta = fromChrome_beta;
        fromSamsungBrowser = fromSamsung;
        browserPackage = pkg;
        // A null or empty package falls back to Chrome Beta or stable Chrome, chosen by
        // fromChrome_beta, so showBlockPage always has a package to pin the intent to.
        if (TextUtils.isEmpty(browserPackage)) {
            browserPackage = useChromeBeta ? "com.chrome.beta" : "com.android.chrome";
        }

        String[] parseResults = parseUrl(originUrl);
        String url = parseResults[3];

        // Logs the caller's original pkg, which may be empty, not the fallback package chosen
        // above.
        insertLog(url, pkg, wtpEntry, context);
        showBlockPage(url, wtpEntry, context, isFromChrome, fromSamsungBrowser);
        return true;
    }

    private void insertLog(String url, String pkg, HistoryItem
            wtpEntry, Context context) {
        Log.d(LOG_TAG, "Log insert!");
        WtpLogClient.getInstance(context).log(url, pkg, wtpEntry);

    }

    private void showBlockPage(String originUrl, HistoryItem wtpEntry, Context context, boolean isFromChrome, boolean isFromSamsung) {
        // If any argument is null, both the upload and the redirect are silently skipped.
        if (originUrl == null || wtpEntry == null || context == null)
            return;

        Log.d(LOG_TAG, "in showBlockPage, isFromChrome: " + isFromChrome + ", wtpEntry: " + wtpEntry.toString());

        boolean isHuawei = Build.MANUFACTURER.toLowerCase().contains("huawei");
        Intent intent = new Intent();
        // ACTION_SEARCH is used only when the source is not Chrome, not Samsung and the device is
        // not Huawei. The same condition is repeated below to decide whether the URL goes in as a
        // query or as data, so the two tests must stay in sync.
        if(false == isFromChrome && false == isFromSamsung && false == isHuawei) {
            intent.setAction(Intent.ACTION_SEARCH);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
        }
        // NEW_TASK is required when the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (!TextUtils.isEmpty(browserPackage)) {
            intent.setPackage(browserPackage);
        }
        // For Chrome the application id extra carries the browser's own package, and for Samsung
        // it carries the Samsung Internet package. Every other browser gets create_new_tab=false
        // instead.
        if (false == isFromChrome) {
            if(true == isFromSamsung) {
                intent.putExtra("com.android.browser.application_id", "com.sec.android.app.sbrowser");
            } else {
                intent.putExtra("create_new_tab", false);
            }
        } else {
            intent.putExtra("com.android.browser.application_id", browserPackage);
        }

        // Upload black list log to server for block list hits
        uploadBlackListLog(context, originUrl, wtpEntry);

        String newUrl = buildBlockPageUrl(originUrl, wtpEntry, context);

        if(false == isFromChrome && false == isFromSamsung && false == isHuawei) {
            intent.putExtra(SearchManager.QUERY, newUrl);
        } else {
            intent.setData(Uri.parse(newUrl));
        }

        // Failures such as no activity matching the pinned package are only printed, so the block
        // page simply does not appear.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadBlackListLog(Context context, String url, HistoryItem wtpEntry) {
        // Fetches the manager again on every call and keeps it in the field.
        jobManager = NetworkJobManager.getInstance(context);
        if(null != jobManager) {
            // Only states 2 and 12 are uploaded; these are the same states the block page tags as
            // WRS, so state 3 hits are not uploaded.
            if(wtpEntry.state == 2 || wtpEntry.state == 12) {
                Log.d(LOG_TAG, "Will upload black list log to server");
                jobManager.uploadWtpLog(true, url, "Black List", "", String.valueOf(System.currentTimeMillis()));
            }
        } else {
            Log.e(LOG_TAG, "NetworkJobManager is null");
        }
    }

    private String buildBlockPageUrl(String originUrl, HistoryItem wtpEntry, Context context) {
        String newUrl = "";
        String locale = context.getResources().getConfiguration().locale.toString();
        locale = LocaleUtil.getLocaleCode(locale);
        // The query is appended to getBaseUrl() with no separator added. The address is
        // percent-encoded, so a.com/x becomes a.com%2Fx.
        newUrl = AppContextProvider.getBaseUrl() + String.format("LOCALE=%s&Address=%s", locale, Uri.encode(originUrl));

        // States 2 and 12 add BlockedType=WRS and state 3 adds BlockedType=PC. Any other state
        // leaves only LOCALE and Address.
        switch (wtpEntry.state) {
            case 2:
                newUrl += String.format("&Type=%s&BlockedType=WRS", context.getString(R.string.risk_type_on_blocked_list));
                break;
            case 3:
                newUrl += (String.format("&Type=%s&BlockedType=PC", context.getString(R.string.risk_type_on_blocked_list)));
                break;
            case 12:
                newUrl += String.format("&Type=%s&BlockedType=WRS", context.getString(R.string.risk_type_on_blocked_list));
                break;
            default:
                break;
        }

        return newUrl;
    }

    // Result: [0] host and path, [1] port, [2] whether the port was explicit, [3] URL without scheme
    public static String[] parseUrl(String urlStr) {
        // If parsing fails, entries 0 to 2 stay null.
        String[] result = {null, null, null, null};
        String newUrl = urlStr;
        try {
            URL url = new URL(urlStr);
            int port = -1;

            if (urlStr.startsWith("http://")) {
                newUrl = urlStr.substring(7);
            } else if (urlStr.startsWith("https://")) {
                newUrl = urlStr.substring(8);
            }

            String hostUrl = urlStr;
            port = url.getPort();
            if(port == -1) {
                port = url.getDefaultPort();
                if(port == -1)
                    port = urlStr.startsWith("https://") ? 443 : 80;
                result[2] = "false";
            } else {
                final String host = url.getHost();
                final String path = url.getPath();
                hostUrl = host + path;
                result[2] = "true";
            }

            // Only the default-port branch can still carry a scheme here; host plus path never
            // does.
            if (hostUrl.startsWith("http://")) {
                hostUrl = hostUrl.substring(7);
            } else if (hostUrl.startsWith("https://")) {
                hostUrl = hostUrl.substring(8);
            }
            result[0] = hostUrl;
            result[1] = String.valueOf(port);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        result[3] = newUrl;
        return result;
    }
}
