/*
 * Turns one logcat line into a five-slot String array: parseLogLine chooses a pattern by text the
 * line contains and passes the line, a delimiter and key prefixes to extractUrlAndApp or
 * extractUcwebUrl, which split it into tokens. For URL lines, slot 0 holds host and path without
 * scheme, slot 1 the port, slot 2 the app package or a fixed name, slot 3 whether the port was
 * explicit, and slot 4 the full URL. For delete lines, slot 0 is the action and slot 1 the package
 * name from AppConfig's context. Unfilled slots stay null, so an unmatched line gives five nulls.
 */
package com.pelsavio.tmmssuite.wtp.logcatfilter;

import android.net.Uri;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.net.MalformedURLException;
import java.net.URL;

public class LogcatFilter {
    private static final String LOG_TAG = LogTagUtil.getLogTag(LogcatFilter.class);

    public LogcatFilter() {
    }

    public String[] parseLogLine(String str) {
        String[] result = new String[5];
        // Checks run in this order, so a line with both the delete action and a start marker is
        // treated as a delete.
        if (str.contains("android.intent.action.DELETE")) {
            result[0] = "android.intent.action.DELETE";
            if (str.contains(AppConfig.getContext().getPackageName())) {
                result[1] = AppConfig.getContext().getPackageName();
            }
        } else if (str.contains("Starting activity:") || str.contains("Starting:")) {
            if (str.contains("dat=https://")) {
                result = extractUrlAndApp(str, " ", new String[]{"dat=https://", "cmp="}, "/");
            } else {
                result = extractUrlAndApp(str, " ", new String[]{"dat=http://", "cmp="}, "/");
            }
        } else if (str.contains(("S.query="))) {
            result = extractUrlAndApp(str, ";", new String[]{"S.query=", "component="}, "/");
        } else if (str.contains(("LoadListener.java :"))) {
            if (str.contains("dat=https://")) {
                result = extractUrlAndApp(str, ",", new String[]{"dat=https://", "cmp="}, "/");
            } else {
                result = extractUrlAndApp(str, ",", new String[]{"url=http://", "cmp="}, "/");
            }
        } else if (str.contains(("find cache"))) { // for UCWEB browser
            Log.d(LOG_TAG, "FILTER_PATTERN_FIND_CACHE");
            if (str.contains("dat=https://")) {
                result = extractUcwebUrl(str, ",", new String[]{"dat=https://", "component="});
            } else {
                result = extractUcwebUrl(str, ",", new String[]{"host=http://", "component="});
            }
        }
        return result;
    }

    private String[] extractUrlAndApp(final String name, final String key, final String[] appKey, final String appKey2) {
        String[] result = new String[5];
        final String[] array = name.split(key);

        for (int i = 0; i < array.length; ++i) {
            if (array[i].contains(appKey[0])) {
                final String urlTemp = Uri.decode(array[i].trim().substring(appKey[0].length()));

                Log.i(LOG_TAG, "The urlTemp is " + urlTemp);

                if(!UrlValidator.isValidUrl(urlTemp)){
                    Log.d(LOG_TAG, "Invalid URL: " + urlTemp);
                    // Only slots filled by earlier tokens survive this return; a component token
                    // after the URL is not read.
                    return result;
                }

                String url = urlTemp;
                if (!urlTemp.startsWith("http://")) {
                    url = (appKey[0].contains("https://") ? "https://" : "http://") + urlTemp;
                }

                result[4] = url;

                URL mURL;
                try {
                    mURL = new URL(url);
                    int port = mURL.getPort();
                    String host = mURL.getHost();
                    String path = mURL.getPath();
                    if (port == -1) {
                        if (url.contains("https://")) {
                            port = 443;
                        } else {
                            port = 80; //default
                        }
                        result[3] = "false";
                    } else {
                        url = host + path;
                        result[3] = "true";
                    }
                    if (url.startsWith("http://")) {
                        url = url.substring(7);
                    } else if (url.startsWith("https://")) {
                        url = url.substring(8);
                    }

                    Log.i(LOG_TAG, " The Result URL is " + url);

                    result[0] = url;
                    result[1] = String.valueOf(port);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            if (array[i].contains(appKey[1])) {
                // The key is expected at the token's start: cmp=com.example/.Main leaves
                // com.example/.Main, and the part before appKey2 goes to slot 2.
                final String assetTemp = array[i].substring(appKey[1].length());
                final String[] assetStr = assetTemp.split(appKey2);
                final String asset = assetStr[0];
                Log.i(LOG_TAG, "The application name is " + asset);
                result[2] = asset;
            } else if (array[i].contains("url=http://")) {
                final String asset = "OPhone Browser";
                Log.i(LOG_TAG, "The application name is " + asset);
                result[2] = asset;
            }
        }
        return result;
    }

    private String[] extractUcwebUrl(final String name, final String key, final String[] appKey) {
        String[] result = new String[5];
        final String[] array = name.split(key);

        for (int i = 0; i < array.length; ++i) {
            // There is no validation or port parsing here: slot 1 is always 80, slot 3 false, slot
            // 2 a fixed package name, and slot 4 stays null.
            if (array[i].contains(appKey[0])) {
                String urlTemp = Uri.decode(array[i].trim().substring(appKey[0].length()));
                String url = urlTemp;
                if (url.startsWith("http://")) {
                    url = url.substring(7);
                } else if (url.startsWith("https://")) {
                    url = url.substring(8);
                }
                Log.i(LOG_TAG, " The URL 4 UCWEB is " + url);

                result[0] = url;
                String asset = "com.uc.browser";

                Log.i(LOG_TAG, "The application name is " + asset);
                result[1] = String.valueOf(80);
                result[2] = asset;
                result[3] = "false"; // default
            }
        }
        return result;
    }

}
