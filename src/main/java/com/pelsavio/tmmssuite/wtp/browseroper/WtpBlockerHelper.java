/*
 * Turns a blocked URL result into a logged entry, an optional server report and a block page
 * opened in the browser that showed the URL. blockUrl stores the caller's browser flags and target
 * package in shared state and looks up and caches launcher components. showBlockPage then builds
 * an intent whose action, target component and payload depend on those flags, the API level and
 * the device manufacturer. parseUrlParts splits a URL into the pieces the checker and the log use,
 * and WTPService calls it too. One lazily created instance is shared, while most state lives in
 * static fields that each blockUrl call overwrites.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LocaleMapper;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockConfig;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WtpBlockerHelper {
    private static final String LOG_TAG = LogTagUtil.getLogTag(WtpBlockerHelper.class);
    /**
     * True from API 14 upwards.
     */
    private static final boolean isHoneycombOrNewer = Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2;

    private static ComponentName defaultBrowser = null; //browser
    private static ComponentName chromeComponent = null; //chrome
    private static ComponentName chromeBetaComponent = null;
    private static boolean isFromChrome = false;
    private static boolean useChromeBeta = false;
    private static boolean isSamsungBrowser = false;
    /**
     * Cache of launcher components by package. A null value means the lookup found none, and that
     * package is not looked up again.
     */
    private static Map<String, ComponentName> launcherComponents = new HashMap<String, ComponentName>();

    private static WtpBlockerHelper instance = null;
    private static final String[] redirectAssetNames = {
            "redirect.html", "block_pc.png", "block_wtp.png", "bg_w.png",
            "block.css", "blank.html", "separator.png", "line_content.png",
            "redirect.js", "banner_logo.png"
    };
    private  String targetPackage = null;
    private NetworkJobManager networkJobManager = null;
    private WtpBlockerHelper() {
    }

    /**
     * The context argument is not used.
     */
    public static WtpBlockerHelper getInstance(Context context) {
        if (null == instance) {
            instance = new WtpBlockerHelper();
        }

        return instance;
    }

    /**
     * Always returns true. The flags are written to static fields first because
     * initChromeComponents reads them.
     */
    public boolean blockUrl(Context context, String url,
                            UrlResult urlResult, boolean isFromChromeParam, boolean bChromeBeta, boolean isSBrowser, String pkg) {
        isFromChrome = isFromChromeParam;
        useChromeBeta = bChromeBeta;
        isSamsungBrowser = isSBrowser;
        targetPackage = pkg;

        if(TextUtils.isEmpty(targetPackage)){
            // With no package given, the target becomes the beta or stable browser package, chosen
            // by bChromeBeta.
            targetPackage = useChromeBeta?"com.chrome.beta":"com.android.chrome";
        }

        String[] urlParts = parseUrlParts(url);

        // urlParts[3] is the URL without its scheme, and that form is what gets logged and shown.
        logBlock(urlParts[3], urlResult, context);

        defaultBrowser = new ComponentName("com.android.browser", "com.android.browser.BrowserActivity");
        initChromeComponents(context);
        if(!TextUtils.isEmpty(targetPackage)){
            if(!launcherComponents.containsKey(targetPackage)) {
                ComponentName componentName = findLauncherComponent(context, targetPackage);
                launcherComponents.put(targetPackage, componentName);
            }
        }

        showBlockPage(urlParts[3], urlResult, context, isFromChrome, isSamsungBrowser);

        return true;
    }

    /**
     * Returns the first activity in pkg that answers MAIN with the LAUNCHER category, falling back
     * to that entry's service info. It returns null for an empty result list or invalid arguments.
     */
    private static ComponentName findLauncherComponent(Context context, String pkg) {
        if (null == context || null == pkg || pkg.length()==0)
            return null;

        ComponentName cn = null;

        PackageManager packmag = context.getPackageManager();
        Intent lanucher = new Intent(Intent.ACTION_MAIN);
        lanucher.addCategory(Intent.CATEGORY_LAUNCHER);
        lanucher.setPackage(pkg);
        List<ResolveInfo> apps = packmag.queryIntentActivities(lanucher, 0);

        if (null == apps) {
            Log.e(LOG_TAG, pkg + " has no launcher");
            return null;
        }
        Log.d(LOG_TAG, pkg + " has launcher: " + apps.size());
        Iterator i = apps.iterator();
        if (i.hasNext()) {
            ResolveInfo ri = (ResolveInfo) i.next();
            ComponentInfo ci = ri.activityInfo;
            if (null == ci)
                ci = ri.serviceInfo;

            Log.d(LOG_TAG, pkg + " has launcher: " + ci.name);
            cn = new ComponentName(pkg, ci.name);
        }

        return cn;
    }


    private static void initChromeComponents(Context context) {
        boolean needFetch = true;
        // The lookup is skipped only when the first flag is set and a component is already cached
        // (the beta one when requested, or the stable one in any case). Otherwise both are queried
        // again and their cache entries are overwritten.
        if (isFromChrome && ((useChromeBeta&&chromeBetaComponent != null) || (chromeComponent != null))) {
            needFetch = false;
        }

        if (needFetch) {
            chromeComponent = findLauncherComponent(context, "com.android.chrome");
            chromeBetaComponent = findLauncherComponent(context, "com.chrome.beta");
            launcherComponents.put("com.android.chrome", chromeComponent);
            launcherComponents.put("com.chrome.beta", chromeBetaComponent);
        }
    }

    private void logBlock(String url, UrlResult urlResult, Context context)
    {
        Log.d(LOG_TAG, "Log insert!");

        // The row stores the blocked type, the URL, the localized name for urlResult.type and the
        // risk as text. urlResult.type must be a valid index into BlockConfig.blockTypeNames.
        WtpLog.insertLog(
                AppConfig.getContext(),
                urlResult.blockedType,
                url,
                context.getResources().getString(BlockConfig.blockTypeNames[urlResult.type]),
                String.valueOf(urlResult.risk));
    }

    private  void showBlockPage(String url, UrlResult urlResult,
                                       Context context, boolean isFromChrome, boolean isSamsungBrowser) {

        if (null == url || null == urlResult || null == context)
            return;

        Log.d(LOG_TAG, "in showBlockPage, isFromChrome: " + isFromChrome + ", wtpEntry: " + urlResult.toString());

        // Devices whose manufacturer string contains the checked name always get VIEW with data.
        boolean isHuaweiDevice = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");

        Intent intent = new Intent();

        //Send intention
        if (!isHoneycombOrNewer || isFromChrome ||isSamsungBrowser||isHuaweiDevice) 
        {
            intent.setAction(Intent.ACTION_VIEW);
        } 
        else 
        {
            intent.setAction(Intent.ACTION_SEARCH);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (!isFromChrome) 
        {
            if(isSamsungBrowser) 
            {
                intent.setComponent(new ComponentName("com.sec.android.app.sbrowser", "com.sec.android.app.sbrowser.SBrowserMainActivity"));
                intent.putExtra("com.android.browser.application_id", "com.sec.android.app.sbrowser");
            }
            else
            {
                intent.setComponent(defaultBrowser);
                intent.putExtra("create_new_tab", false);
            }
        } 
        else 
        {
            // Uses the component that blockUrl cached for targetPackage, which can be null when
            // that package has no launcher activity.
            intent.setComponent(launcherComponents.get(targetPackage));
            intent.putExtra("com.android.browser.application_id", targetPackage);
        }


        // Below API 23 the intent is built but never sent, and nothing is reported.
        if (WTPService.isSdkSupported()) 
        {
            // report
            reportToServer(context, url, urlResult);

            String resultUrl = buildRedirectUrl(url, urlResult, context);

            if (!isHoneycombOrNewer || isFromChrome || isSamsungBrowser||isHuaweiDevice) 
            {
                intent.setData(Uri.parse(resultUrl));
            }
            else 
            {
                intent.putExtra(SearchManager.QUERY, resultUrl);
            }

            try 
            {
                // Launch failures are only printed, so the block page just does not appear.
                context.startActivity(intent);
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs only when AppConfig.getDefaultMode() is 2. blockedType 0 uploads type and score, 2 and
     * 5 upload a fixed block-list label, and other types upload nothing.
     */
    private void reportToServer(Context context, String url, UrlResult urlResult) {
    	if(AppConfig.getDefaultMode() == 2){
    		networkJobManager = NetworkJobManager.getInstance(context);
    		if(networkJobManager!=null){
    			if(urlResult.blockedType == 0){//wrs
    				Log.d(LOG_TAG, "Will upload WRS log to server");
    				networkJobManager.uploadWtpLog(true, url, String.valueOf(urlResult.type), String.valueOf(urlResult.score), String.valueOf(System.currentTimeMillis()));
    			}
    			else if(urlResult.blockedType == 2 || urlResult.blockedType == 5){//black list
    				Log.d(LOG_TAG, "Will upload black list log to server");
    				networkJobManager.uploadWtpLog(true, url, "Black List", "", String.valueOf(System.currentTimeMillis()));
    			}
    		}else{
    			Log.e(LOG_TAG, "NetworkJobManager is null");
    		}
    	}
    }

    private  String buildRedirectUrl(String url,
                                            UrlResult urlResult, Context context) 
    {
        String locale = context.getResources().getConfiguration().locale.toString();
        String mappedLocale = LocaleMapper.mapLocale(locale);

        String prefix = context.getString(R.string.wrs_block_page);

        // The address is percent-encoded so that its own ? and & cannot split the query; for
        // example, "a.com/x?y=1" becomes "a.com%2Fx%3Fy%3D1".
        url = prefix + String.format("LOCALE=%s&Address=%s", mappedLocale, Uri.encode(url));


        // Types 0, 2 and 5 append BlockedType=WRS, and types 1 and 3 append PC. Types 0 and 1 use
        // the localized type name, 0 also adds the risk name, 2, 3 and 5 use a fixed blocked-list
        // label, and other types add nothing.
        switch (urlResult.blockedType) 
        {
            case 0:
                url += String.format("&Type=%s&Rating=%s&BlockedType=WRS",
                        context.getString(BlockConfig.blockTypeNames[urlResult.type]),
                        context.getString(BlockConfig.riskTypeNames[urlResult.risk]));
                break;
            case 1:

                url += String.format("&Type=%s&BlockedType=PC",
                        context.getString(BlockConfig.blockTypeNames[urlResult.type]));
                break;
            case 2:
            case 5:
                url += String.format("&Type=%s&BlockedType=WRS",
                        context.getString(R.string.risk_type_on_blocked_list));
                break;
            case 3:
                url += String.format("&Type=%s&BlockedType=PC",
                        context.getString(R.string.risk_type_on_blocked_list));
                break;
            default:
                break;
        }


        return url;
    }

    public static String[] parseUrlParts(String urlStr) {
        int port = 80;
        Boolean hasPort = false;
        String[] result = new String[4];
        
        String urlTmp = urlStr;

        try {
            URL url=new URL(urlTmp);


            if(urlTmp.startsWith("http://"))
            {
                 // The scheme is stripped only after the URL has parsed, so a parse failure leaves
                 // urlTmp equal to the input.
                 urlTmp = urlTmp.substring(7);
            }
            else if(urlTmp.startsWith("https://"))
            {
                urlTmp = urlTmp.substring(8);
            }

            port = url.getPort();
            String urlpath;
            
            if(port == -1) 
            {
            	// Without an explicit port, the full input, query included, is kept as the path
            	// before its scheme is removed below.
            	urlpath = urlStr;
            	
            	port = url.getDefaultPort();
            	// URL.getDefaultPort is -1 only for protocols that have no default, so the 443/80
            	// choice is a fallback.
            	if( port == -1)
            	{
            		if(urlStr.startsWith("https://"))
            		{
            			port = 443;
            		}
            		else
            		{
            			port = 80;
            		}
            	}
            	
            	hasPort = false;
            }
               
            else
            {
            	urlpath = url.getHost() + url.getPath();
            	hasPort = true;
            }
            
            if(urlpath.startsWith("http://"))
            {
                urlpath = urlpath.substring(7);
            }
            else if(urlpath.startsWith("https://"))
            {
                urlpath = urlpath.substring(8);
            }
            

            result[0] = urlpath;
            result[1] = String.valueOf(port);
            result[2] = hasPort.toString();
            
        } 
        catch (MalformedURLException e) 
        {
            e.printStackTrace();
        }

        result[3] = urlTmp;

        return result;
    }

}
