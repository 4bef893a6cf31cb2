/*
 * Downloads a test page whose address comes from a string resource, takes the first two quoted
 * links that start with "http", and reports whether the network looks unsafe. checkSslStripAsync
 * is the entry point: it fetches the page on a new thread, checks the links, and posts one result
 * event to each of two buses. A failed download gives an empty page, which yields no links and so
 * a safe result.
 */
package com.pelsavio.tmmssuite.wifisecurity.sslstrip;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.bus.EventBus2;
import com.pelsavio.android.base.bus.EventDispatcher;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.DisplayUtil;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.wifisecurity.event.CertDetectEvent;
import com.pelsavio.tmmssuite.wifisecurity.utils.ArpAttackHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class CheckSslStrip {

    private static final String TAG = "CheckSslStrip";

    static String downloadPage(Context context) {
        return fetchPageContent(context);
    }

    /**
     * Lines are joined with no separator, so a link split across lines is read as one string. On
     * IOException the error is logged and whatever was read so far is returned, so the result is
     * never null and may be empty.
     */
    private static String fetchPageContent(Context context) {
        String url = context.getResources().getString(R.string.wifichecker_mars_ssl_strip_url);
        StringBuilder buffer = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            rd = new BufferedReader(new InputStreamReader(
                    conn.getInputStream(),
                    "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                buffer.append(line);
            }
            rd.close();
        } catch (IOException e) {
            AppLogger.error(TAG, "Couldn't check internet connection", e);
        } finally {
            DisplayUtil.closeQuietly(rd);
            if (conn != null) {
                conn.disconnect();
            }
        }
        return buffer.toString();
    }

    /**
     * Starts the SSL strip check on a background thread.
     * The result is posted as an event: "wifi_unsafe" if a plain http link
     * was found in the test page, "wifi_safe" otherwise.
     */
    public static void checkSslStripAsync(final Context context, final boolean isTestPageUnreachable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String page = downloadPage(context);
                int first = page.indexOf("http");
                String firstLink = "";
                String secondLink = "";
                if (first != -1) {
                    int last = page.indexOf("\"", first);
                    if (first != -1 && last != -1 && last < page.length()) {
                        firstLink = page.substring(first, last);
                    }
                    AppLogger.info(TAG, "first link is:" + firstLink);
                    // The second search starts at the quote that ends the first link, so the same
                    // link is not matched twice.
                    first = page.indexOf("http", last);
                    last = page.indexOf("\"", first);
                    if (first != -1 && last != -1 && last < page.length()) {
                        secondLink = page.substring(first, last);
                    }
                    AppLogger.info(TAG, "second link is:" + secondLink);
                }

                // Empty links are skipped, so a page with no links counts as safe. When
                // isTestPageUnreachable is true, the result is safe whatever the links are.
                if (!isTestPageUnreachable && ((!TextUtils.isEmpty(firstLink) && !firstLink.startsWith("https"))
                        || (!TextUtils.isEmpty(secondLink) && !secondLink.startsWith("https")))) {
                    AppLogger.debug(TAG, "ssl strip is found");
                    // Only this branch touches the flag, and the safe branch never resets it to
                    // false.
                    ArpAttackHelper.setSslStripFound(true);

                    EventBus2.getInstance().post(
                            new CertDetectEvent("ssl_strip_result", "wifi_unsafe"));
                    EventDispatcher.getInstance().post(
                            new CertDetectEvent("ssl_strip_result", "wifi_unsafe"));
                } else {
                    AppLogger.debug(TAG, "ssl strip not found");

                    EventBus2.getInstance().post(
                            new CertDetectEvent("ssl_strip_result", "wifi_safe"));
                    EventDispatcher.getInstance().post(
                            new CertDetectEvent("ssl_strip_result", "wifi_safe"));
                }
            }
        }).start();
    }
}
