/*
 * Detects when a browser has just loaded a URL that the URL checker says to block, then sends that
 * browser to a locally generated block page. checkBlock resolves the target browser components,
 * then runs BrowserWatchTask on a new thread and waits for it to finish. The task reads the newest
 * history row, skips duplicates and the app's own pages, asks WtpUrlCheckerImpl.shouldBlock, logs
 * the block and calls showBlockPage. showBlockPage builds an Intent for the resolved component and
 * points it at the path that createBlockPage returns. Before that, createBlockPage copies the
 * bundled assets and writes block.html into private or external storage.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.service.BrowserHelper;
import com.pelsavio.tmmssuite.service.BrowserHistoryConfig;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.service.TmmsSuiteService;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockConfig;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;
import com.pelsavio.tmmssuite.wtp.ui.BlockPageBuilder;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpUrlCheckerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class DefaultBrowserBlocker {
    private static final String LOG_TAG = LogTagUtil.getLogTag(DefaultBrowserBlocker.class);
    
    /**
     * Target for history-mode intents. It starts as the stock browser activity and is replaced by
     * resolveBrowser and by the retry paths after ActivityNotFoundException. It is static, so
     * every instance sees the latest choice.
     */
    private static ComponentName browserComponent = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
    
    /**
     * Set once the home URL has been opened from a history row, so repeated rows ending with it
     * open it only once. Cleared when any other row reaches the own-page or URL-check branch.
     */
    private static boolean homeShown = false;
    
    /**
     * Launcher activity found by resolveChromeComponents for the first of its two package names.
     * The choice between this and betaComponent depends on whether the queried URI's authority
     * contains "beta". It stays null if that package has no launcher activity.
     */
    private static ComponentName chromeComponent;
    
    private static ComponentName betaComponent;
    
    /**
     * Overwritten by each checkBlock call. showBlockPage reads this field's authority, not the
     * task's own uri, to pick the beta or stable component.
     */
    private Uri blockedUri = null;
    /**
     * Selects history rows whose PROJECTION column at index 3, which the task reads as the visit
     * timestamp, is no later than the bound passed at query time.
     */
    private static final String dateSelection = BrowserHistoryConfig.PROJECTION[3] + "<= ?";
    /**
     * True on API level 14 and above. History-mode intents then use ACTION_SEARCH with the URL in
     * SearchManager.QUERY instead of ACTION_VIEW with data, except when isSamsungBrowser is set.
     */
    private static final boolean searchActionSupported = Build.VERSION.SDK_INT > 13 ? true : false;
    
    /**
     * Set only by resolveBrowser when BrowserHelper.hasSamsungBrowser reports true. It switches
     * intents to ACTION_VIEW and makes createBlockPage write to external storage.
     */
    private boolean isSamsungBrowser = false;
    
    /**
     * lastUrl, lastTimestamp and lastCheckTime describe the last history row processed and feed
     * the duplicate check in BrowserWatchTask.run. lastCheckTime is static, while the other two
     * are per instance.
     */
    private String lastUrl;
    private long lastTimestamp = 0l;
    private static long lastCheckTime = 0l;
    
    /**
     * URL and time of the last block that was handled. A second block of the same URL within 1200
     * ms is not shown again.
     */
    private String lastBlockedUrl;
    
    private long lastBlockTime;
    
    /**
     * Makes resolveBrowser run its package scan only once per instance.
     */
    private boolean browserResolved = false;
    
    /**
     * Holds the last NetworkJobManager instance fetched by uploadBlockLog.
     */
    private NetworkJobManager jobManager = null;
    
    /*
     * if the checked url matches the ignored url while ignoring is enabled, it is not blocked
     */
    private static boolean ignoreEnabled = false;
    private static String ignoredUrl = null;
    
    private WtpUrlCheckerImpl urlChecker;
    /**
     * Bundled files copied from the APK assets by copyAllAssets. Index 0 is the page whose path
     * createBlockPage returns. The last entry is the marker that ensureAssetsReady probes to
     * decide whether a copy is needed, so reordering the array changes both.
     */
    private static final String[] assetNames = new String[]{
        "redirect.html",
        "block_pc.png",
        "block_wtp.png",
        "bg_w.png",
        "block.css",
        "blank.html",
        "separator.png",
        "line_content.png",
        "redirect.js",
        "banner_logo.png",
    };
    
    /**
     * Every BrowserWatchTask this instance starts uses this checker to decide whether a URL is
     * blocked.
     */
    public DefaultBrowserBlocker(WtpUrlCheckerImpl urlChecker) {
        this.urlChecker = urlChecker;
        
    }
    
    /**
     * Picks the browser component for history-mode intents, with later matches overriding earlier
     * ones. The order is: the BrowserHelper cloud9 result, then the first installed package whose
     * application class is com.android.browser.Browser, then the package name in the second loop,
     * and finally SBrowserMainActivity if BrowserHelper.hasSamsungBrowser is true. A null result
     * falls back to the stock browser activity. The lock is the static LOG_TAG string, so calls
     * from different instances are serialized.
     */
    private void resolveBrowser(Context context) {
        synchronized (LOG_TAG) {
            if (browserResolved) {
                return;
            }

            // Marked before scanning, so an exception thrown below is not retried on later calls.
            browserResolved = true;
            
            browserComponent = BrowserHelper.getCloud9ActivityComponent(context);
            
            final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            final int N = packages.size();
            for (int i = 0; i < N; ++i) {
                final PackageInfo pkg = packages.get(i);
                final ApplicationInfo app = pkg.applicationInfo;
                if (app != null) {
                    if (app.className != null && app.className.compareToIgnoreCase("com.android.browser.Browser") == 0) {
                        browserComponent = new ComponentName(app.packageName, "com.android.browser.BrowserActivity");
                        break;
                    }
                }
            }
            
            for (int i = 0; i < N; ++i) {
                final PackageInfo pkg = packages.get(i);
                final ApplicationInfo app = pkg.applicationInfo;
                if (app != null) {
                    if (app.packageName != null && app.packageName.compareToIgnoreCase("com.sony.nfx.app.browser") == 0) {
                        browserComponent = new ComponentName(app.packageName, "com.android.browser.BrowserActivity");
                        break;
                    }
                }
            }
            
            //Samsung browser (Galaxy S4)
            if (BrowserHelper.hasSamsungBrowser(context)) {            
                // Overrides every earlier match. The flag set next changes the intent form in the
                // task and in showBlockPage.
                browserComponent = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
                isSamsungBrowser = true;
                Log.d(LOG_TAG,"check package found that is samsung galaxy s4, return its component");
            }
            
            if (browserComponent == null) {
                browserComponent = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
            } 
            Log.d(LOG_TAG,"The checked package name is "+browserComponent.getPackageName());
        }
    }
        
    /**
     * Scans launcher activities and records, for each of the two package names, the activity of
     * the first matching entry, stopping once both are found. Unlike resolveBrowser it runs on
     * every checkBlock. A package that is not found keeps its previous static component value.
     */
    private void resolveChromeComponents(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent requestedIntent = new Intent(Intent.ACTION_MAIN);
        requestedIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(requestedIntent, 0);

        boolean finishChromeConfirm = false;
        boolean finishBetaConfirm = false;
        for (ResolveInfo resolveInfo : resolveInfos) {
            if (finishChromeConfirm && finishBetaConfirm) {
                return;
            }
            // Falls back to serviceInfo when the resolved entry carries no activity.
            ComponentInfo componentInfo = resolveInfo.activityInfo;
            if (componentInfo == null) {
                componentInfo = resolveInfo.serviceInfo;
            }
            if (componentInfo.applicationInfo.packageName.equalsIgnoreCase("com.android.chrome")) {
                chromeComponent = new ComponentName("com.android.chrome", componentInfo.name);
                finishChromeConfirm = true;
                continue;
            }
            if (componentInfo.applicationInfo.packageName.equalsIgnoreCase("com.chrome.beta")) {
                betaComponent = new ComponentName("com.chrome.beta", componentInfo.name);
                finishBetaConfirm = true;
                continue;
            }
        }
    }
    /**
     * Performs one check of the newest browser history entry. All decisions use the outer
     * instance's fields, so tasks of one instance share the duplicate and debounce state.
     */
    private class BrowserWatchTask implements Runnable {
        private Context context = null;
        private boolean useUriQuery = false;
        private Uri uri = null;
        
        public BrowserWatchTask(Context context, boolean useUriQuery, Uri uri) {
            this.context = context;
            this.useUriQuery = useUriQuery;
            this.uri = uri;
        }
        
        @Override
        public void run() {
            Cursor cursor = null;
            final long currentTime = System.currentTimeMillis();
            try {
                final Context context = this.context;
                if (context == null) {
                    return;
                }
                
                // There are two query modes, and both sort newest first and use only the first
                // row. With useUriQuery, the given content URI is read with columns url (0) and
                // date (1), allowing rows up to 100 ms after now. Otherwise, the history URI from
                // TmmsSuiteService is read with BrowserHistoryConfig.PROJECTION, where the url is
                // column 1 and the timestamp is column 3.
                if (useUriQuery) {
                    cursor = context.getContentResolver().query(uri, new String[]{"url", "date"}, "date <= ?",
                            new String[]{String.valueOf(currentTime + 100)}, "date desc");
                } else {
                    cursor = context.getContentResolver().query(TmmsSuiteService.getHistoryUri(context), 
                            BrowserHistoryConfig.PROJECTION,
                            dateSelection,
                            new String[]{Long.toString(currentTime)},
                            BrowserHistoryConfig.PROJECTION[3] + " desc");
                }
                
                if (cursor == null) {
                    return;
                }
                
                if (cursor.moveToFirst()) {
                    String url;
                    if (useUriQuery) {
                        url = cursor.getString(0);
                    } else {
                        url = cursor.getString(1);
                    }
                    
                    long timestamp;
                    if (useUriQuery) {
                        timestamp = cursor.getLong(1);
                    } else {
                        timestamp = cursor.getLong(3);
                    }
                    
                    if (url == null || url.length() <= 0) {
                        Log.e(LOG_TAG, "get null URL");
                        return;
                    }
                    
                    Log.i(LOG_TAG, "get URL " + url + " timestamp: " + timestamp);
                    
                    // A row is a duplicate when its URL (ignoring case) and its timestamp equal
                    // the previous row's, and less than 1200 ms have passed since the last check.
                    // Refreshing lastCheckTime on a duplicate extends the window. For example,
                    // checks at 0, 1000 and 2100 ms on the same row are all skipped after the
                    // first, since each gap is under 1200 ms.
                    if (lastUrl != null && url.compareToIgnoreCase(lastUrl) == 0
                            && lastTimestamp == timestamp
                            && Math.abs(currentTime - lastCheckTime) < 1200) {
                        Log.i(LOG_TAG, "ignore duplicate URL");
                        
                        lastCheckTime = currentTime;
                        
                        return;
                    }
                    
                    lastUrl = url;
                    lastTimestamp = timestamp;
                    lastCheckTime = currentTime;
                    
                    // URLs containing this app's package name, or the .tmms_files directory used
                    // by getExternalDirPath, are the app's own pages. They are never sent to the
                    // checker.
                    if (url.contains(context.getPackageName() ) ||
                        url.contains(".tmms_files") ) {
                        Log.i(LOG_TAG, "showing block page");
                        
                        // The home URL is opened once per run of such rows; homeShown prevents
                        // reopening until another row clears it.
                        if (url.endsWith("www.securehome.example")) {
                            Log.d(LOG_TAG,"show home!");
                            if (homeShown) {
                                Log.d(LOG_TAG,"omit home!");
                                return;
                            } else {
                                homeShown = true;
                            }
                            
                            final Intent i = new Intent();
                            // Uses the same intent form as showBlockPage: ACTION_SEARCH only in
                            // history mode on API 14+ without isSamsungBrowser, otherwise
                            // ACTION_VIEW.
                            if (searchActionSupported && !useUriQuery && !isSamsungBrowser) {
                                i.setAction(Intent.ACTION_SEARCH);
                            } else {
                                i.setAction(Intent.ACTION_VIEW);
                            }
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            i.addCategory(Intent.CATEGORY_BROWSABLE);
                            
                            if (!useUriQuery) {
                                i.setComponent(browserComponent);
                                i.putExtra("create_new_tab", false);
                                if (searchActionSupported && !isSamsungBrowser) {
                                    i.putExtra(SearchManager.QUERY, "http://www.securehome.example");
                                } else {
                                    i.setData(Uri.parse("http://www.securehome.example"));
                                }
                            } else {
                                // uri is the one passed to checkBlock. If its authority contains
                                // "beta", betaComponent is chosen, otherwise chromeComponent, and
                                // the application_id extra names the matching package.
                                if (uri.getAuthority().contains("beta")) {
                                    i.setComponent(betaComponent);
                                    i.putExtra("com.android.browser.application_id", "com.chrome.beta"); 
                                } else {
                                    i.setComponent(chromeComponent);
                                    i.putExtra("com.android.browser.application_id", "com.android.chrome"); 
                                }
                            }
                            
                            // For these browsers the home URL is also set as data, in addition to
                            // any SearchManager.QUERY extra set above.
                            if (BrowserHelper.hasCloud9Browser(context) || isSamsungBrowser || useUriQuery) {
                                i.setData(Uri.parse("http://www.securehome.example"));
                            }
                            try {
                                context.startActivity(i);
                            } catch (ActivityNotFoundException e) {
                                // When the chosen component is missing, the first installed
                                // package whose application class is com.android.browser.Browser
                                // becomes browserComponent and the launch is retried once. An
                                // exception from the retry reaches the outer catch of run.
                                final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                                final int N = packages.size();
                                for (int n = 0; n < N; ++n) {
                                    final PackageInfo pkg = packages.get(n);
                                    final ApplicationInfo app = pkg.applicationInfo;
                                    if (app != null) {
                                        if (app.className != null && app.className.compareToIgnoreCase("com.android.browser.Browser") == 0) {
                                            browserComponent = new ComponentName(app.packageName, "com.android.browser.BrowserActivity");
                                            i.setComponent(browserComponent);
                                            context.startActivity(i);
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any other own-page row ends the home run, so the next home row opens
                            // it again.
                            homeShown = false;
                        }
                        
                        return;
                    }
                    
                    Log.i(LOG_TAG, "checking URL");
                    
                    // A row that needs checking also ends the home run.
                    homeShown = false;
                    
                    // Indexes used below: 0 is the normalized host and path, 1 the port, 3 whether
                    // a port was explicit, and 4 the URL without its scheme (see parseUrl).
                    String[] parsedUrl = parseUrl(url);
                    
                    final UrlResult result = new UrlResult();
                    // A block needs both a true return from shouldBlock and result.blocked; a
                    // false return only logs.
                    if (urlChecker.shouldBlock(parsedUrl[0], parsedUrl[1], parsedUrl[3], result, parsedUrl[4])) {
                        if (!result.blocked) {
                            return;
                        }
                        
                        final long now = System.currentTimeMillis();
                        // A block is shown when more than 1200 ms have passed since the previous
                        // one or the URL differs. lastBlockTime and lastBlockedUrl are updated
                        // even when nothing is shown, so the same URL arriving every second stays
                        // suppressed. An ignored URL returns before that update.
                        if (now - lastBlockTime > 1200 || 
                                url.compareToIgnoreCase(lastBlockedUrl) != 0) {
                            if (isIgnoredUrl(url)) {
                                return;
                            }
                            // insertBlockLog runs before showBlockPage. An exception from it,
                            // caught by the outer catch, also stops the page from showing.
                            insertBlockLog(parsedUrl[4], result, context);
                            
                            showBlockPage(parsedUrl[4], parsedUrl[2], result, context, useUriQuery, isSamsungBrowser);
                        }
                        lastBlockTime = now;
                        lastBlockedUrl = url;
                    } else {
                        Log.e(LOG_TAG, "This url is not blocked!");
                    }
                }
            } catch (Exception e) {
                // Any exception during the check is printed and dropped. The cursor is closed in
                // finally on every path, including the early returns.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    
    /**
     * Entry point. It returns without checking when the context is null or the license has
     * expired. Otherwise it refreshes the component choices, runs BrowserWatchTask on a new thread
     * and blocks the caller until the task ends. If the caller is interrupted, the wait ends early
     * while the task keeps running.
     */
    public void checkBlock(Context context, boolean useUriQuery, Uri uri) {
        if (context == null) {
            Log.e(LOG_TAG, "context is null");
            return;
        }

        // Stored before the license check, so showBlockPage sees the latest uri.
        blockedUri = uri;
        
        if (LicenseStatus.isLicenseExpired(context)) {
            Log.d(LOG_TAG, "DefaultBrowserBlocker, checkBlock: License expired!");
            return;
        }
        Log.d(LOG_TAG, "checkPackage");
        
        resolveBrowser(context);
        resolveChromeComponents(context);
        
        
        final Thread t = new Thread(new BrowserWatchTask(context, useUriQuery, uri));
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /*
     * return result:[url without scheme (host + path if a port is given), port, package name, isPort, dst_url]
     */
    private String[] parseUrl(String url) {
        final String[] result = new String[5];

        String dstUrl = url;
        try {
            final String lowerUrl = url.toLowerCase();
            // A MalformedURLException here jumps to the catch before dstUrl is stripped. Elements
            // 0, 1 and 3 are then null, and element 4 is the unchanged input.
            final URL myUrl = new URL(lowerUrl);

            if (url.startsWith("http://")) {
                dstUrl = url.substring(7);
            } else if (url.startsWith("https://")) {
                dstUrl = url.substring(8);
            }

            int port = myUrl.getPort();
            String strNewUrl = "";
            if (port == -1) {
                strNewUrl = lowerUrl;
                if (lowerUrl.contains("https://")) {
                    port = 443;
                } else {
                    port = 80;
                }
                result[3] = "false";
            } else {
                // With an explicit port only host and path are kept, so the port, query and
                // fragment are left out of element 0.
                strNewUrl = myUrl.getHost() + myUrl.getPath();
                result[3] = "true";
            }
            if (strNewUrl.startsWith("http://")) {
                strNewUrl = strNewUrl.substring(7);
            } else if (strNewUrl.startsWith("https://")) {
                strNewUrl = strNewUrl.substring(8);
            }

            Log.i(LOG_TAG, " The Result URL is "+ dstUrl);
            
            result[0] = strNewUrl;
            result[1] = String.valueOf(port);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Element 2 is this fixed string whichever browser produced the row.
        result[2] = "com.android.browser";
        result[4] = dstUrl;
        return result;
    }
    
    /**
     * Writes one block record through WtpLog using AppConfig's context. The category text is the
     * string resource at BlockConfig.blockTypeNames[result.type], so result.type must be a valid
     * index into that array. The risk is stored as its decimal string.
     */
    private void insertBlockLog(String url, UrlResult result, Context context) {
        Log.d(LOG_TAG, "Log insert!");
        final Context ctx= AppConfig.getContext();
        final int nBlockedType = result.blockedType;
        final int nResType = result.type;
        final int nResRisk = result.risk;

        WtpLog.insertLog(ctx, nBlockedType, url, context.getResources()
                .getString(BlockConfig.blockTypeNames[nResType]),
                String.valueOf(nResRisk));
    }
    
    /**
     * Builds and launches the intent that shows the block page. In history mode the target is
     * browserComponent; in URI mode it is the beta or stable component chosen from blockedUri's
     * authority. The page path goes in SearchManager.QUERY under the ACTION_SEARCH form, or as
     * data with type text/html otherwise. If createBlockPage returns null, the home URL is used
     * instead.
     */
    private void showBlockPage(final String url, final String packageName, 
            final UrlResult result, final Context context, boolean useUriQuery, boolean isSamsungBrowser) {
        if (url == null || result == null || context == null) {
            return;
        }
        
        Log.d(LOG_TAG, "in showBlockPage"
                + ", nBlockedType = " + result.blockedType
                + " nResType = " + result.type
                + " nResScore = " + result.score
                + " nResRisk = " + result.risk);
        
        // Rebinds the static browserComponent to SBrowserMainActivity on every call, replacing any
        // component set by an earlier fallback retry.
        if (isSamsungBrowser) {
            browserComponent = new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity");
        }
        Intent intent = new Intent();
        if (searchActionSupported && !useUriQuery && !isSamsungBrowser) {
            intent.setAction(Intent.ACTION_SEARCH);
        } else {
            intent.setAction(Intent.ACTION_VIEW);
        }
        
        // The launch starts a new task if needed, clears activities above the target in its task
        // and keeps it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        
        if (!useUriQuery) {
            intent.setComponent(browserComponent);
            if (isSamsungBrowser) {            
                intent.putExtra("com.android.browser.application_id", "com.sec.android.app.sbrowser");
            } else {
                intent.putExtra("create_new_tab", false);
            }
        } else {
            if (blockedUri.getAuthority().contains("beta")) {
                intent.setComponent(betaComponent);
                intent.putExtra("com.android.browser.application_id", "com.chrome.beta");
            } else {
                intent.setComponent(chromeComponent);
                intent.putExtra("com.android.browser.application_id", "com.android.chrome");
            }
        }
        
        String filePath = createBlockPage(url, result, context, useUriQuery);
        Log.d(LOG_TAG, "after createBlockPage , we get the path is: " + filePath);
        
        if (filePath != null) {
            if (searchActionSupported && !useUriQuery && !isSamsungBrowser) {
                intent.putExtra(SearchManager.QUERY, "file://" + filePath);
            } else {
                intent.setDataAndType(Uri.parse("file://" + filePath), "text/html");
            }
        } else {
            if (searchActionSupported && !useUriQuery && !isSamsungBrowser) {
                intent.putExtra(SearchManager.QUERY, "http://www.securehome.example");
            } else {
                intent.setData(Uri.parse("http://www.securehome.example"));
            }
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // In URI mode a missing component is not retried and the exception is dropped.
            if (!useUriQuery) {
                final List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
                final int N = packages.size();
                for (int i = 0; i < N; ++i) {
                    final PackageInfo pkg = packages.get(i);
                    final ApplicationInfo app = pkg.applicationInfo;
                    if (app != null) {
                        if (app.className != null && app.className.compareToIgnoreCase("com.android.browser.Browser") == 0) {
                            browserComponent = new ComponentName(app.packageName, "com.android.browser.BrowserActivity");
                            intent.setComponent(browserComponent);
                            context.startActivity(intent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets the static ignore rule that isIgnoredUrl reads. It is shared by all instances and
     * synchronized on the class together with isIgnoredUrl.
     */
    public static synchronized void setIgnoredUrl(boolean bSet, String url) {
        ignoreEnabled = bSet;
        ignoredUrl = url;
    }

    private static String normalizeUrl(String url) {
        if (url.startsWith("http://")) {
            url = url.substring(7);
        } else if (url.startsWith("https://")) {
            url = url.substring(8);
        }

        if (!url.endsWith("/")) {
            url = url + "/";
        }
        return url;
    }

    /**
     * Matches when ignoring is enabled and both URLs normalize to the same string, compared
     * ignoring case. A null url or a null ignoredUrl gives false.
     */
    public static synchronized boolean isIgnoredUrl(String url) {
        if (url != null && ignoredUrl != null && ignoreEnabled) {
            String normalizedUrl = normalizeUrl(url);
            String testingUrl = normalizeUrl(ignoredUrl);
            if (testingUrl.compareToIgnoreCase(normalizedUrl) == 0) {
                Log.d(LOG_TAG, "Detect the same URL " + url + " " + ignoredUrl);
                return true;
            }
        }
        return false;
    }
    
    private void uploadBlockLog(Context context, String url, UrlResult result) {
        // Queues an upload only when AppConfig.getDefaultMode() is 2. blockedType 0 sends the
        // category and score, 2 or 5 send a black-list record with an empty score, and other types
        // send nothing. The time field is the current time in milliseconds as a string.
        if (AppConfig.getDefaultMode() == 2) {
            jobManager = NetworkJobManager.getInstance(context);
            if (jobManager != null) {
                if (result.blockedType == 0) {
                    Log.d(LOG_TAG,"Will upload WRS log to server");
                    jobManager.uploadWtpLog(true, url, String.valueOf(result.type), String.valueOf(result.score), 
                                String.valueOf(System.currentTimeMillis()));
                } else if (result.blockedType == 2 || result.blockedType == 5) {
                    Log.d(LOG_TAG,"Will upload black list log to server");
                    jobManager.uploadWtpLog(true, url, "Black List", "", String.valueOf(System.currentTimeMillis()));
                }
            } else {
                Log.e(LOG_TAG,"NetworkJobManager is null");
            }
        }
    }

    /**
     * Prepares the assets, uploads the block record, then renders the page HTML chosen by
     * result.blockedType (0, 1, 2 or 5, and 3). An unknown type logs and leaves the page empty,
     * which is still written. Returns the path of assetNames[0] in the directory where block.html
     * was written, or null if writing fails.
     */
    private String createBlockPage(String url, UrlResult result, Context context, boolean useUriQuery){
        String pageString = "";
        
        ensureAssetsReady(context);
        
        uploadBlockLog(context, url, result);
        // escape the url before it is placed into the html template
        url = TextUtils.htmlEncode(url);
        
        if (result.blockedType == 0){
            pageString = BlockPageBuilder.buildWrsBlockPage(context, url, result.type, result.risk, 
                    context.getResources().getConfiguration().orientation, context.getPackageCodePath(), true);
        } else if (result.blockedType == 1){
            pageString = BlockPageBuilder.buildPcBlockPage(context, url, result.type, 
                    context.getResources().getConfiguration().orientation, context.getPackageCodePath(), true);
        } else if (result.blockedType == 2 || result.blockedType == 5){
            pageString = BlockPageBuilder.buildWrsBlackBlockPage(context, url,
                    context.getPackageCodePath(), true);
        } else if (result.blockedType == 3){
            pageString = BlockPageBuilder.buildPcBlackBlockPage(context, url, 
                    context.getPackageCodePath(), true);
        } else {
            Log.e(LOG_TAG, "Function blockPageCreate, unkown block type : " + result.blockedType);
        }
        
        
        boolean saveToSdcard = false;
        String prefixPath = null;
        
        final String state = Environment.getExternalStorageState();
        // block.html goes to the external .tmms_files directory only when storage is mounted and
        // URI mode, isSamsungBrowser or a cloud9 browser on API 14+ applies; otherwise it goes to
        // private app files.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Log.d(LOG_TAG,"External storage mounted");
            if (useUriQuery || isSamsungBrowser ||(BrowserHelper.hasCloud9Browser(context)
                    && android.os.Build.VERSION.SDK_INT >= 14)) {
                saveToSdcard = true;
            }
        }
        FileOutputStream file = null;
        try {
            if (saveToSdcard) {
                file = new FileOutputStream(new File(getExternalDirPath()
                        + File.separator + "block.html"));
            } else {
                file = context.openFileOutput("block.html",
                        Context.MODE_PRIVATE);
            }
            // getBytes encodes the page with the platform default charset.
            file.write(pageString.getBytes());
            file.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // The prefix follows the same saveToSdcard decision as the write above, so the returned
        // path sits beside block.html.
        if (saveToSdcard) {
            prefixPath = getExternalDirPath() + File.separator;
        } else {
            prefixPath = getFilesDirPrefix(context);
        }
        return prefixPath + assetNames[0];
    }
    
    /**
     * Returns the private files directory with exactly one trailing slash, ready for a file name
     * to be appended.
     */
    private String getFilesDirPrefix(Context context) {
        String filesDirPath = context.getFilesDir().getAbsolutePath();
        if (!filesDirPath.endsWith("/")) {
            filesDirPath += "/";
        }
        return filesDirPath;
    }
    
    /**
     * Uses the last entry of assetNames as the marker. If external storage is mounted and the
     * marker is missing there, or the marker cannot be opened in private files, every asset is
     * copied again. Other I/O errors are only printed.
     */
    private void ensureAssetsReady(Context context) {
        try {
            if ((Environment.getExternalStorageState()).equals(
                    Environment.MEDIA_MOUNTED)
                    && !(new File(getExternalDirPath() + File.separator + assetNames[assetNames.length -1])).exists()) {
                // Throwing here sends a missing external marker to the same copy branch as a
                // missing private one.
                throw new FileNotFoundException();
            }
            FileInputStream fis= context.openFileInput(assetNames[assetNames.length - 1]);
            fis.close(); 
        } catch (FileNotFoundException ex) {
            copyAllAssets(context);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        
    }
    
    /**
     * Returns the absolute path of .tmms_files under external storage, creating the directory if
     * it is absent. If mkdirs fails, later opens there throw FileNotFoundException.
     */
    private static String getExternalDirPath(){
        File dir = new File(Environment.getExternalStorageDirectory() + File.separator + ".tmms_files");
        if (!dir.exists()){
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
    
    /**
     * Copies one bundled asset into private app files and, when needCopyExternal is set and
     * storage is mounted, also into the external directory in the same pass. Data moves in
     * 1024-byte chunks until read returns -1 at the end of the stream. An I/O error leaves a
     * partial copy and is only printed; all three streams are closed in finally.
     */
    private static void copyAsset(Context context, String name, boolean needCopyExternal) {
        boolean saveToSdcard = false;
        String state = Environment.getExternalStorageState();
        if (needCopyExternal && (Environment.MEDIA_MOUNTED.equals(state))) {            
            saveToSdcard = true;
        }
        
        InputStream in = null;
        FileOutputStream out = null;
        FileOutputStream filtrate = null;
        try {
            in = context.getAssets().open(name);
            out = context.openFileOutput(name, Context.MODE_PRIVATE);
            if (saveToSdcard) {
                filtrate = new FileOutputStream(
                        new File(getExternalDirPath() + File.separator + name));
            }
            
            byte[] buffer = new byte[1024];
            int read = in.read(buffer, 0, 1024);
            while (read > 0) {
                out.write(buffer, 0, read);
                if (filtrate != null) {
                    filtrate.write(buffer, 0, read);
                }
                read = in.read(buffer, 0, 1024);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (filtrate != null) {
                try {
                    filtrate.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    
    /**
     * A NameNotFoundException means the package is not installed and yields false.
     */
    private static boolean isPackageInstalled(Context context, String packageString) {
        boolean expectFound = false;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(packageString, PackageManager.GET_META_DATA);
            if (pi != null) {
                expectFound =true;
            }
        } catch (PackageManager.NameNotFoundException ex) {
        }
        return expectFound;
    }
    
    /**
     * Copies every asset in array order. External copies are made only when the package named in
     * the isPackageInstalled call is installed, a cloud9 browser is present on API 14+, or
     * BrowserHelper.hasSamsungBrowser reports true.
     */
    public static void copyAllAssets(Context context) {
        boolean chromeBrowserExist = isPackageInstalled(context, "com.android.chrome");
        boolean cloud9Exist = BrowserHelper.hasCloud9Browser(context) && android.os.Build.VERSION.SDK_INT >= 14;
        boolean needSyncToExternal = false;
        boolean samsungBrowserExist = BrowserHelper.hasSamsungBrowser(context);
        if (chromeBrowserExist || cloud9Exist || samsungBrowserExist) {
            needSyncToExternal = true;
        }
        for (int i = 0; i < assetNames.length; i++) {
            copyAsset(context, assetNames[i], needSyncToExternal);
        }
    }
}
