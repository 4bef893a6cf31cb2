/*
 * Watches accessibility events from the packages in IM_BLOCK_PKG_NAMES and IM_CHROMETAB_PKG_NAMES,
 * finds the URL text and the close button of their in-app browser views, checks the URL through
 * WtpHelper, and clicks the close button when the URL is blocked. needToHandleEvent filters events
 * by settings, event type, package and a content-changed throttle. onAccessibilityEvent then calls
 * searchUrl(event), which gathers URL and close nodes by climbing the parent chain of the event
 * source, or, for PKG_NAME_FACEBOOK and PKG_NAME_FBMESSENGER, scans the whole active window
 * breadth-first through blockFacebook. Chrome custom-tab events are attributed to the app stored
 * in mPkgBeforeChromeTab. LRU caches and static tick fields suppress repeated checks and popups.
 * In every tree walk, nodes obtained inside the walk are recycled and the depth-1 start node is
 * left to its caller.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.ChildAccessibility;
import com.pelsavio.android.base.accessibility.DepthNode;
import com.pelsavio.android.base.accessibility.HandleDelayProvider;
import com.pelsavio.android.base.accessibility.HandleDelayProviders;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.PkgUtil;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.settings.SafeImSettings;
import com.pelsavio.tmmssuite.wtp.util.UrlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class IMBlockAccessibility extends BaseAccessibility implements HandleDelayProvider
{
    @Override
    public long getHandleDelay() {
        // Delegates to the shared HandleDelayProviders policy, passing this instance so the delay
        // can depend on the provider.
        return HandleDelayProviders.getHandleDelay(this);
    }

    private static final String TAG = "IMBlockAccessibility";
    public static final int WORK_ON_SDK = 16;

    //Most of supported IM
    public static String PKG_NAME_LINE      = "jp.naver.line.android";
    public static String PKG_NAME_FACEBOOK  = "com.facebook.katana";
    public static String PKG_NAME_FACEBOOK_LITE = "com.facebook.lite";
    public static String PKG_NAME_FBMESSENGER   = "com.facebook.orca";
    public static String PKG_NAME_SNAPCHAT   = "com.snapchat.android";
    public static String PKG_NAME_INSTAGRAM = "com.instagram.android";
    public static String PKG_NAME_CHROME_TAB = "com.android.chrome";

    public static String PKG_NAME_GMAIL = "com.google.android.gm";
    public static String PKG_NAME_MYMAIL = "com.my.mail";
    public static String PKG_NAME_RUMAIL = "ru.mail.mailapp";
    public static String PKG_NAME_TWITTER = "com.twitter.android";
    public static String PKG_NAME_WHATSAPP = "com.whatsapp";
    public static String PKG_NAME_HANGOUTS = "com.google.android.talk";
    public static String PKG_NAME_GOOGLE_SEARCH = "com.google.android.googlequicksearchbox";
    public static String PKG_NAME_TELEGRAM = "org.telegram.messenger";

    //to prevent same url is tested in 700ms
    private static long SAME_URL_BLOCK_CHECK_PERIOD = 700;
    /**
     * Static, so this state is shared by every instance; checkIMBlock updates it only when the
     * caller saw a close button.
     */
    private static String m_lastCheckPkgName = null;
    private static Long m_lastCheckTick = 0L;
    /**
     * Holds how long the last WtpHelper.checkAndReportUrl call took on this thread;
     * checkToShowBlockPopup subtracts it so its debounce window starts before the lookup began.
     */
    private static ThreadLocal<Long> m_queryUrlCost = new ThreadLocal<Long>();
    /**
     * Time of the last content-changed event that was let through; the 300 ms reset window is
     * measured from it, not from dropped events.
     */
    private long m_LastContentChangedTick = 0;
    /**
     * Counts content-changed events in the current burst. Example: four such events 100 ms apart
     * give counts 1, 2, 3 and 4, so the fourth is dropped; an event arriving more than 300 ms
     * after the last accepted one resets the count to 0.
     */
    private int m_ContentChangedHandled = 0;
    private static final int MAX_CONTENT_CHANGED_HANDLED = 3;
    private static final int CONTENT_CHANGED_RESET_PERIOD = 300;
    //to prevent handling url that handled and blocked
    private LruCache<String, Long> mLastCheckedUrls = new LruCache<String, Long>(20);
    /**
     * Maps a URL to the (backdated) time its block report was last sent; 20 entries.
     */
    private LruCache<String, Long> mLastBlockUrls = new LruCache<String, Long>(20);
    /**
     * Last package from IM_CHROMETAB_PKG_NAMES that sent a handled event. Chrome-tab events are
     * checked, reported and permission-tested under this name. Within this class it is only ever
     * replaced, never cleared.
     */
    private String mPkgBeforeChromeTab = null;
    /**
     * Locale at the last check; a change triggers re-reading the localized close-button string in
     * onAccessibilityEvent.
     */
    private String mLastLocale = null;

    @TargetApi(14)
    public IMBlockAccessibility(AccessibilityService service, AccessibilityServiceInfo serviceInfo)
    {
        super(service, WORK_ON_SDK);
        AppLogger.info(TAG, "IMBlockAccessibility create");
        // Records the starting locale so that the first event does not re-read the localized
        // string needlessly.
        mLastLocale = m_Service.getResources().getConfiguration().locale.toString();
        // URL candidates in blockFacebook must start in the top third of the screen; for example,
        // a 2400 px tall display gives 800 px.
        URL_ADDRESSBAR_MAXTOP_IN_PX = m_Service.getResources().getDisplayMetrics().heightPixels / 3;
        // setServiceConfig must edit serviceInfo before it is handed to the service below, or the
        // added event types and flags would not take effect.
        setServiceConfig(serviceInfo);
        initStringList();
        m_Service.setServiceInfo(serviceInfo);
        initStatusIconDescList();
    }

    /**
     * A bitmask of the event types this class processes; needToHandleEvent drops events with no
     * bit in common, and setServiceConfig ORs it into the service's subscribed types.
     */
    private static final int DEFAULT_EVENTS = ChildAccessibility.TYPE_WINDOW_STATE_CHANGED |
            ChildAccessibility.TYPE_VIEW_FOCUSED |
            ChildAccessibility.TYPE_WINDOW_CONTENT_CHANGED;
    /**
     * Apps that open links in a Chrome custom tab. Their own events only set mPkgBeforeChromeTab;
     * the URL search runs on the later PKG_NAME_CHROME_TAB events.
     */
    private static String[] IM_CHROMETAB_PKG_NAMES = new String[]{
            PKG_NAME_TWITTER,
            PKG_NAME_FACEBOOK_LITE,
            PKG_NAME_GMAIL,
            PKG_NAME_MYMAIL,
            PKG_NAME_RUMAIL,
            PKG_NAME_GOOGLE_SEARCH,
            PKG_NAME_TELEGRAM,
            PKG_NAME_HANGOUTS,
    };
    /**
     * Packages whose events are searched for a URL in onAccessibilityEvent; PKG_NAME_CHROME_TAB is
     * here so custom-tab windows get searched.
     */
    private static String[] IM_BLOCK_PKG_NAMES = new String[]{
            PKG_NAME_LINE,
            PKG_NAME_INSTAGRAM,
            PKG_NAME_FACEBOOK,
            PKG_NAME_SNAPCHAT,
            PKG_NAME_CHROME_TAB,
            PKG_NAME_FBMESSENGER,
    };

    /**
     * View IDs for the close button, tried in list order; the first ID that yields nodes wins.
     */
    private static final List<String> INSTAGRAM_CLOSE_ID = new ArrayList<String>(Arrays.asList("com.instagram.android:id/close_button", "com.instagram.android:id/ig_browser_close_button"));
    private static final String LINE_CLOSE_ID = "jp.naver.line.android:id/iab_header_close_image";
    private static final String FACEBOOK_CLOSE_ID = "com.facebook.katana:id/close_button";
    private static final String FACEBOOK_LITE_CLOSE_ID = "com.facebook.lite:id/close_button";
    private static final String SNAPCHAT_CLOSE_ID = "com.snapchat.android:id/close_arrow_button";
    public static final String CHROME_TAB_CLOSE_ID = "com.android.chrome:id/close_button";
    /**
     * View ID of the custom-tab padlock; its content description tells whether the page is on a
     * secure connection.
     */
    public static final String CHROME_TAB_PADLOCK_ID = "com.android.chrome:id/security_button";

    /**
     * URL view IDs, tried in list order like INSTAGRAM_CLOSE_ID.
     */
    private static final List<String> INSTAGRAM_URL_ID = new ArrayList<String>(Arrays.asList("com.instagram.android:id/text_subtitle", "com.instagram.android:id/ig_browser_text_subtitle"));

    /**
     * Localized padlock descriptions meaning "secure"; hasStatusButtonInner looks for them as
     * substrings of the description.
     */
    private static Set<String> sStatusStrList = null;

    /**
     * Runs on every construction; because this is a set, adding the same phrases again leaves it
     * unchanged.
     */
    private void initStatusIconDescList() {
        if (sStatusStrList == null) {
            sStatusStrList  = new HashSet<String>();
        }
        sStatusStrList.add("Connection is secure");
        sStatusStrList.add("Die Verbindung ist sicher");
        sStatusStrList.add("La conexión es segura");
        sStatusStrList.add("La connexion est sécurisée");
        sStatusStrList.add("接続は保護されています");
        sStatusStrList.add("已建立安全連線");
        sStatusStrList.add("连接是安全的");
    }

    /**
     * Fills the localized "close browser" descriptions that blockFacebook compares against a
     * node's content description with exact set membership.
     */
    private void initStringList() {
        if (sCloseBrowserStrList == null) {
            // A synchronized set, because the thread started below adds to it while event handling
            // may read it.
            sCloseBrowserStrList = Collections.synchronizedSet(new HashSet<String>());
        }
        sCloseBrowserStrList.add("關閉瀏覽器");
        sCloseBrowserStrList.add("关闭浏览器");
        sCloseBrowserStrList.add("Close browser");
        sCloseBrowserStrList.add("ブラウザーを閉じる");
        sCloseBrowserStrList.add("Cerrar navegador");
        sCloseBrowserStrList.add("Browser schließen");
        sCloseBrowserStrList.add("Fermer le navigateur");
        sCloseBrowserStrList.add("Chiudi il browser");
        sCloseBrowserStrList.add("브라우저 닫기");
        sCloseBrowserStrList.add("Browser sluiten");
        sCloseBrowserStrList.add("Fechar browser");
        sCloseBrowserStrList.add("Закрыть браузер");
        sCloseBrowserStrList.add("Tarayıcıyı kapat");
        sCloseBrowserStrList.add("Đóng trình duyệt");
        sCloseBrowserStrList.add("Close");

        //add local string:
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loaded Resources are cached statically, so later instances and locale
                // changes reuse them.
                if (sVendingRes == null)
                    sVendingRes = PkgUtil.getResourcesForPackage(m_Service, PKG_NAME_FACEBOOK);
                addStringById(sCloseBrowserStrList, "close_button");
            }
        }).start();
    }

    private static Set<String> sCloseBrowserStrList = null;
    private static Resources sVendingRes = null;

    /**
     * Reads resId from the cached package resources, uppercases it with the current locale and
     * adds it to stringList; an empty or missing string adds nothing.
     */
    private void addStringById(Set<String> stringList, String resId)  {
        String cur = PkgUtil.getStringFromPackage(IMBlockAccessibility.PKG_NAME_FACEBOOK, sVendingRes, resId);
        AppLogger.debug(TAG, "Current local:" + cur);
        if (!TextUtils.isEmpty(cur)) {
            String strUp = cur.toUpperCase(m_Service.getResources().getConfiguration().locale);
            if (!stringList.contains(strUp)) {
                stringList.add(strUp);
            }
        }
    }

    /**
     * Exact match against IM_CHROMETAB_PKG_NAMES; a null pkgName gives false.
     */
    public static boolean isUsingChromeTab(String pkgName) {
        for (String ChromePkgName : IM_CHROMETAB_PKG_NAMES) {
            if (ChromePkgName.equals(pkgName))
                return true;
        }
        return false;
    }

    /**
     * True as soon as ChildAccessibility reports any custom-tab app as foreground.
     */
    public static boolean isUsingChromeTabPkgJustForeground() {
        for (String ChromePkgName : IM_CHROMETAB_PKG_NAMES) {
            if (ChildAccessibility.isForeground(ChromePkgName))
                return true;
        }
        return false;
    }

    /**
     * Decides whether onAccessibilityEvent runs. The filters are ordered so that cheap setting and
     * type checks come first and the counters change only for relevant events; a true result also
     * triggers tryShowToast for the package.
     */
    @Override
    public boolean needToHandleEvent(AccessibilityEvent event)
    {
        if (!super.needToHandleEvent(event))
            return false;

        if (!SafeImSettings.isSafeImEnabled()) {
            return false;
        }
        if (!WtpHelper.isEnabled()) {
            return false;
        }
        final int eventType = event.getEventType();
        // Appending "" turns a null package name into "null", so the equals checks below fail
        // instead of throwing.
        String pkgName = event.getPackageName() + "";
        if ((eventType & DEFAULT_EVENTS) == 0) {
            return false;
        }

        // Runs before the package filter so that SpecialIMManager also receives launcher and
        // system UI events that this class ignores itself.
        tryDispatchEvent(event);

        if (!ChildAccessibility.isMyPkg(pkgName, IM_BLOCK_PKG_NAMES) &&
                !ChildAccessibility.isMyPkg(pkgName, IM_CHROMETAB_PKG_NAMES)) {
            return false;
        }

        // Remembers the custom-tab app so that the Chrome events that follow are attributed to it.
        if (isUsingChromeTab(pkgName) && !pkgName.equals(PKG_NAME_CHROME_TAB)) {
            mPkgBeforeChromeTab = pkgName;
        }
        // Chrome events with no custom-tab app seen yet come from the standalone browser, so they
        // are left to other handlers.
        if (pkgName.equals(PKG_NAME_CHROME_TAB) && TextUtils.isEmpty(mPkgBeforeChromeTab)) {
            //ignore chrome tab treated as from browser.
            AppLogger.info(TAG, "Received chrome tab event without PkgBeforeChromeTab");
            return false;
        }

        // Any other event type ends a content-changed burst, so the next burst starts counting
        // from zero.
        if (eventType != ChildAccessibility.TYPE_WINDOW_CONTENT_CHANGED) {
            m_ContentChangedHandled = 0;
        } else {
            if (System.currentTimeMillis() - m_LastContentChangedTick > CONTENT_CHANGED_RESET_PERIOD) {
                m_ContentChangedHandled = 0;
            }
            m_ContentChangedHandled++;
            if (m_ContentChangedHandled > MAX_CONTENT_CHANGED_HANDLED) {
                return false;
            }
           m_LastContentChangedTick = System.currentTimeMillis();
        }

        // For a custom tab, the per-app setting of the app that opened it decides, not a setting
        // for Chrome itself.
        if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
            if (!TextUtils.isEmpty(mPkgBeforeChromeTab) && !SafeImSettings.isAppEnabled(mPkgBeforeChromeTab)) {
                AppLogger.info(TAG, "SafeIm Chrome tab is turned off for " + mPkgBeforeChromeTab);
                return false;
            }
        } else if (!SafeImSettings.isAppEnabled(pkgName)) {
            AppLogger.info(TAG, "SafeIm " + pkgName + " is turned off");
            return false;
        }

        tryShowToast(pkgName);
        return true;
    }

    @Override
    @TargetApi(16)
    public void onAccessibilityEvent(AccessibilityEvent event, long delay) {
        String stat = event.eventTypeToString(event.getEventType()) + "";
        String name = event.getPackageName() + "";

        // If the user changed the language, the localized close string is read again so
        // blockFacebook can match the new wording.
        String locale = m_Service.getResources().getConfiguration().locale.toString();
        if (!locale.equals(mLastLocale)) {
            addStringById(sCloseBrowserStrList, "close_button");
            mLastLocale = locale;
        }

        // Only IM_BLOCK_PKG_NAMES events are searched; events from custom-tab apps reach here only
        // to update mPkgBeforeChromeTab.
        if (ChildAccessibility.isMyPkg(name, IM_BLOCK_PKG_NAMES)) {
            searchUrl(event);
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.verbose(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Adds this class's needs to a config that other handlers share, using OR so their event types
     * and flags are kept.
     */
    @TargetApi(16)
    public void setServiceConfig(AccessibilityServiceInfo serviceInfo) {
        AppLogger.info(TAG, "IMBlockAccessibility setServiceConfig");

        serviceInfo.eventTypes |= DEFAULT_EVENTS;
        serviceInfo.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        // Includes views not marked important for accessibility; otherwise the view-ID lookups for
        // URL and close nodes could return nothing.
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        preparePackage(IM_BLOCK_PKG_NAMES, A11Y_PKG_FOR_IM_EX, serviceInfo);
        preparePackage(IM_CHROMETAB_PKG_NAMES, A11Y_PKG_FOR_IM_EX, serviceInfo);
        preparePackage(SpecialIMManager.CONFIG_FOR_IM_BLOCK, A11Y_PKG_FOR_IM_EX, serviceInfo);
    }

    /**
     * Looks for close-button nodes by package-specific view ID directly under nodeInfo. Lookup by
     * view ID exists only from API 18, so older systems get an empty list. It never returns null,
     * and the caller owns the returned nodes.
     */
    private List<AccessibilityNodeInfo> getCloseNodesInner(AccessibilityNodeInfo nodeInfo, String pkgName) {
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            List<AccessibilityNodeInfo> closeNodes = null;
            if (pkgName.equals(PKG_NAME_LINE)) {
                closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(LINE_CLOSE_ID);
            } else if (pkgName.equals(PKG_NAME_INSTAGRAM)) {
                for (String sub_id : INSTAGRAM_CLOSE_ID) {
                    closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(sub_id);
                    if (closeNodes != null && closeNodes.size() > 0) {  //find out one, break
                        break;
                    }
                }
            } else if (pkgName.equals(PKG_NAME_SNAPCHAT)) {
                closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(SNAPCHAT_CLOSE_ID);
            } else if (pkgName.equals(PKG_NAME_FACEBOOK_LITE)) {
                closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(FACEBOOK_LITE_CLOSE_ID);
            } else if (isUsingChromeTab(pkgName)) {
                closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(CHROME_TAB_CLOSE_ID);
            } else if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
                closeNodes = nodeInfo.findAccessibilityNodeInfosByViewId(CHROME_TAB_CLOSE_ID);
            }

            if (closeNodes != null && closeNodes.size() > 0) {
                return closeNodes;
            }
        }
        return new ArrayList<AccessibilityNodeInfo>();
    }

    //walks up through the parents until close nodes are found
    private List<AccessibilityNodeInfo> getCloseNodes(AccessibilityNodeInfo nodeInfo, String pkgName) {
        List<AccessibilityNodeInfo> result = new ArrayList<AccessibilityNodeInfo>();
        if (nodeInfo == null) {
            return result;
        }
        LinkedList<DepthNode> mUncheckedPoints = new LinkedList<DepthNode>();
        DepthNode startPoint = new DepthNode(nodeInfo, 1);
        mUncheckedPoints.add(startPoint);
        while (!mUncheckedPoints.isEmpty()) {
            DepthNode curPoint = mUncheckedPoints.removeFirst();
            if (curPoint == null)
                continue;
            AccessibilityNodeInfo node = curPoint.getNode();
            int curDepth = curPoint.getDepth();
            if (node == null)
                continue;

            result = getCloseNodesInner(node, pkgName);
            if (result == null || result.isEmpty()) {
                if (node.getParent() != null)
                    mUncheckedPoints.add(new DepthNode(node.getParent(), curDepth + 1));
                if (curDepth > 1) {
                    node.recycle();
                }
            } else {
                if (curDepth > 1) {
                    node.recycle();
                }
                break;
            }
        }

        for (; !mUncheckedPoints.isEmpty(); ) {
            DepthNode curPoint = mUncheckedPoints.removeFirst();
            if (curPoint == null)
                continue;
            if (curPoint.getNode() != null && curPoint.getDepth() > 1) {
                curPoint.getNode().recycle();
            }
        }
        return result;
    }

    /**
     * Same lookup as getCloseNodesInner but for the URL text node; unlike that method it returns
     * null when nothing is found, which getUrlNodes uses as its signal to keep climbing.
     */
    private List<AccessibilityNodeInfo> getUrlNodesInner(AccessibilityNodeInfo nodeInfo, String pkgName) {
        List<AccessibilityNodeInfo> urlNodes = null;

        if (android.os.Build.VERSION.SDK_INT >= 18) {
            if (pkgName.equals(PKG_NAME_LINE)) {
                urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId("jp.naver.line.android:id/iab_header_url");
            } else if (pkgName.equals(PKG_NAME_INSTAGRAM)) {
                for (String sub_id : INSTAGRAM_URL_ID) {
                    urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId(sub_id);
                    if (urlNodes != null && urlNodes.size() > 0)  //find out one, break
                        break;
                }
            } else if (pkgName.equals(PKG_NAME_SNAPCHAT)) {
                urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.snapchat.android:id/url_text");
            } else if (pkgName.equals(PKG_NAME_FACEBOOK_LITE)) {
                urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.facebook.lite:id/text_subtitle");
            } else if (isUsingChromeTab(pkgName)) {
                urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
            } else if (pkgName.equals(PKG_NAME_CHROME_TAB)) {
                urlNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.chrome:id/url_bar");
            }

            if (urlNodes != null && urlNodes.size() > 0) {
                return urlNodes;
            }
        }
        return null;
    }

    //walks up through the parents until url nodes are found
    private List<AccessibilityNodeInfo> getUrlNodes(AccessibilityNodeInfo nodeInfo, String pkgName) {
        List<AccessibilityNodeInfo> result = null;
        if (nodeInfo == null) {
            return result;
        }
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            LinkedList<DepthNode> mUncheckedPoints = new LinkedList<DepthNode>();
            DepthNode startPoint = new DepthNode(nodeInfo, 1);
            mUncheckedPoints.add(startPoint);
            while (!mUncheckedPoints.isEmpty()) {
                DepthNode curPoint = mUncheckedPoints.removeFirst();
                if (curPoint == null) {
                    continue;
                }
                AccessibilityNodeInfo node = curPoint.getNode();
                int curDepth = curPoint.getDepth();
                if (node == null) {
                    continue;
                }
                result = getUrlNodesInner(node, pkgName);
                if (result == null) {
                    if (node.getParent() != null) {
                        mUncheckedPoints.add(new DepthNode(node.getParent(), curDepth + 1));
                    }
                    if (curDepth > 1) {
                        node.recycle();
                    }
                } else {
                    if (curDepth > 1) {
                        node.recycle();
                    }
                    break;
                }

            }

            while (!mUncheckedPoints.isEmpty()) {
                DepthNode curPoint = mUncheckedPoints.removeFirst();
                if (curPoint == null) {
                    continue;
                }
                if (curPoint.getNode() != null && curPoint.getDepth() > 1) {
                    curPoint.getNode().recycle();
                }
            }
        }
        return result;
    }

    /**
     * Returns 0 if no padlock node is found, 2 if one exists but no description contains a known
     * secure phrase, and 1 if any does. Example: the description "Connection is secure. Details"
     * contains "Connection is secure", giving 1.
     */
    private int hasStatusButtonInner(AccessibilityNodeInfo nodeInfo) {
        int result = 0;
        if (nodeInfo == null) {
            return result;
        }

        if (android.os.Build.VERSION.SDK_INT >= 18) {
            List<AccessibilityNodeInfo> sb = nodeInfo.findAccessibilityNodeInfosByViewId(CHROME_TAB_PADLOCK_ID);
            if (sb != null && sb.size() > 0) {
                result = 2;
                for (AccessibilityNodeInfo info : sb) {
                    String des = (String) info.getContentDescription();
                    if (!TextUtils.isEmpty(des) && sStatusStrList != null) {
                        AppLogger.trace("CHROME_TAB_PADLOCK_ID: description :" + des);
                        for (String str : sStatusStrList)   {
                            if (des.contains(str))  {
                                result = 1;
                                break;
                            }
                        }
                        if (result == 1) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }


    //0 if no status button is found, 1 if it shows a secure connection, 2 otherwise
    private int hasStatusButton(AccessibilityNodeInfo nodeInfo) {
        int result = 0;
        if (nodeInfo == null) {
            return result;
        }
        if (android.os.Build.VERSION.SDK_INT >= 18) {
            LinkedList<DepthNode> mUncheckedPoints = new LinkedList<DepthNode>();
            DepthNode startPoint = new DepthNode(nodeInfo, 1);
            mUncheckedPoints.add(startPoint);
            while (!mUncheckedPoints.isEmpty()) {
                DepthNode curPoint = mUncheckedPoints.removeFirst();
                if (curPoint == null) {
                    continue;
                }
                AccessibilityNodeInfo node = curPoint.getNode();
                int curDepth = curPoint.getDepth();
                if (node == null) {
                    continue;
                }
                result = hasStatusButtonInner(node);
                if (result == 0) {
                    AccessibilityNodeInfo parent = node.getParent();
                    if (parent != null) {
                        mUncheckedPoints.add(new DepthNode(parent, curDepth + 1));
                    }
                    if (curDepth > 1) {
                        node.recycle();
                    }
                } else {
                    if (curDepth > 1) {
                        node.recycle();
                    }
                    break;
                }
            }

            while (!mUncheckedPoints.isEmpty()) {
                DepthNode curPoint = mUncheckedPoints.removeFirst();
                if (curPoint == null) {
                    continue;
                }
                if (curPoint.getNode() != null && curPoint.getDepth() > 1) {
                    curPoint.getNode().recycle();
                }
            }
        }
        return result;
    }

    /**
     * Entry point from onAccessibilityEvent. It gathers the root node plus the URL and close
     * nodes, runs the node-level search between initializeDepth and finalizeDepth, then recycles
     * all of them. Any exception is caught and printed, so one bad event does not stop the
     * service.
     */
    @TargetApi(16)
    private void searchUrl(AccessibilityEvent event) {
        List<AccessibilityNodeInfo> urlNodes = null;
        List<AccessibilityNodeInfo> closeNodes = null;

        try {
            AccessibilityNodeInfo nodeInfo = null;
            String pkgName = event.getPackageName() + "";
            // These two packages are scanned from the active window's root, because their close
            // button is recognized by its description rather than by view ID.
            if ((!pkgName.equals(PKG_NAME_FACEBOOK)) && (!pkgName.equals(PKG_NAME_FBMESSENGER))) {
                nodeInfo = event.getSource();
                if (nodeInfo != null) {
                    urlNodes = getUrlNodes(nodeInfo, pkgName);
                    closeNodes = getCloseNodes(nodeInfo, pkgName);
                }
            } else {
                nodeInfo = m_Service.getRootInActiveWindow();
                // Mutable empty lists, because blockFacebook adds the close-button container it
                // discovers to closeNodes.
                urlNodes = new ArrayList<AccessibilityNodeInfo>();
                closeNodes = new ArrayList<AccessibilityNodeInfo>();
            }

            if (nodeInfo != null) {
                // A Chrome window with no close button is a normal browser tab rather than a
                // custom tab, so it is released without checking.
                if (pkgName.equalsIgnoreCase(PKG_NAME_CHROME_TAB) && (closeNodes == null || closeNodes.size() == 0)) {
                    AppLogger.info(TAG, "Chrome events without close button, maybe from browser");
                    ChildAccessibility.recycleNodes(urlNodes);
                    ChildAccessibility.recycleNodes(closeNodes);
                    nodeInfo.recycle();
                    return;
                }

                initializeDepth();
                searchUrl(nodeInfo, pkgName, urlNodes, closeNodes);
                finalizeDepth();

                ChildAccessibility.recycleNodes(urlNodes);
                ChildAccessibility.recycleNodes(closeNodes);
                nodeInfo.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Breadth-first scan of the whole window, calling blockFacebook on each leaf. The shared
     * closeNodes list lets a close button found at one leaf enable URL checks on the leaves
     * visited after it. Nodes at depth 30 or more are neither checked nor expanded. Every visited
     * node except the start node is recycled at the end. The scan stops early when blockFacebook
     * returns true.
     */
    private boolean searchUrlInner(AccessibilityNodeInfo nodeInfo, String pkgName, List<AccessibilityNodeInfo> closeNodes) {
        if (nodeInfo == null) {
            return false;
        }
        LinkedList<DepthNode> mUncheckedPoints = new LinkedList<DepthNode>();
        LinkedList<DepthNode> mRecycledPoints = new LinkedList<DepthNode>();
        DepthNode startPoint = new DepthNode(nodeInfo, 1);
        mUncheckedPoints.add(startPoint);
        boolean result = false;
        while (!mUncheckedPoints.isEmpty()) {
            DepthNode curPoint = mUncheckedPoints.removeFirst();
            if (curPoint == null)
                continue;
            AccessibilityNodeInfo node = curPoint.getNode();
            int curDepth = curPoint.getDepth();
            if (node == null)
                continue;
                // Every dequeued node is kept for recycling, including ones skipped by the depth
                // limit, because each came from getChild.
                mRecycledPoints.add(curPoint);

            if (curDepth >= 30) {
                continue;
            }
            if (node.getChildCount() == 0) {
                result = blockFacebook(node, closeNodes);
            }

            if (result) {
                break;
            }
            for (int j = 0; j < node.getChildCount(); j++) {
                mUncheckedPoints.add(new DepthNode(node.getChild(j), curDepth + 1));
            }
        }

        // After an early stop, the children still queued are recycled here.
        for (; !mUncheckedPoints.isEmpty(); ) {
            DepthNode curPoint = mUncheckedPoints.removeFirst();
            if (curPoint == null)
                continue;
            if (curPoint.getNode() != null && curPoint.getDepth() > 1) {
                curPoint.getNode().recycle();
            }
        }
        while (!mRecycledPoints.isEmpty()) {
            DepthNode curPoint = mRecycledPoints.removeFirst();
            if (curPoint == null)
                continue;
            if (curPoint.getNode() != null && curPoint.getDepth() > 1) {
                curPoint.getNode().recycle();
            }
        }
        return result;
    }

    /**
     * Checks the URL nodes and, if a URL is blocked, clicks the close button. Custom-tab events
     * are checked under mPkgBeforeChromeTab. Outside the PKG_NAME_FACEBOOK/PKG_NAME_FBMESSENGER
     * branch, every path returns true.
     */
    @TargetApi(16)
    private boolean searchUrl(AccessibilityNodeInfo nodeInfo, String pkgName, List<AccessibilityNodeInfo> urlNodes, List<AccessibilityNodeInfo> closeNodes) {
        if (nodeInfo == null)
            return false;

        if (pkgName.equals(PKG_NAME_FACEBOOK) || pkgName.equals(PKG_NAME_FBMESSENGER)) {
            return searchUrlInner(nodeInfo, pkgName, closeNodes);
        }
        String url = null;
        boolean isBlocked = false;
        // A close button means the view is an in-app browser, so checkIMBlock records this check
        // for duplicate suppression.
        boolean needToCheck = closeNodes != null && closeNodes.size() != 0;

        if (!TextUtils.isEmpty(pkgName) && pkgName.equals(PKG_NAME_CHROME_TAB)) {
            if (TextUtils.isEmpty(mPkgBeforeChromeTab)) {
                return true;
            }
            pkgName = mPkgBeforeChromeTab;
        }

        // The padlock state decides whether a scheme must be added, since the URL bar may show the
        // address without it.
        int sb = hasStatusButton(nodeInfo);

        if (urlNodes != null) {
            for (AccessibilityNodeInfo node : urlNodes) {
                AppLogger.trace(TAG, node.toString());
                String clazzName = node.getClassName() + "";
                // Accepts class names such as android.widget.TextView or EditText and subclasses
                // whose names end that way; other nodes with the URL view ID are ignored.
                if (clazzName.contains(".TextView") || clazzName.contains(".EditText")) {
                    if (!TextUtils.isEmpty(node.getText())) {
                        url = node.getText().toString();
                        String fullUrl =  String.valueOf(node.getText());
                        if (!UrlUtils.isSkippedUrl(url)) {
                            if (sb == 1 && !fullUrl.startsWith("https://"))  {
                                url = "https://" + fullUrl;
                            }
                            AppLogger.debug(TAG, "url info:" + url + "; " + pkgName);
                            isBlocked = checkIMBlock(url, pkgName, needToCheck);
                            AppLogger.info(TAG, url + ", block: " + isBlocked);
                            // The loop stops at the first blocked URL, so url below holds that URL
                            // when the close button is clicked.
                            if (isBlocked)
                                break;
                        }
                    } else {
                        //reset for this combination
                        m_ContentChangedHandled = 0;
                    }

                }
            }
        }

        if (isBlocked && closeNodes != null && closeNodes.size() > 0) {
            for (AccessibilityNodeInfo node : closeNodes) {
                AppLogger.verbose(TAG, node.toString());
                if (node.getClassName().equals("android.widget.ImageView") || node.getClassName().equals("android.widget.ImageButton")) {
                    AppLogger.debug(TAG, "close button found for: " + url);

                    // An ignored domain stops the search before any click; getDomain drops only
                    // the scheme, so the path stays part of the key.
                    if (SafeImSettings.isDomainIgnored(getDomain(url))) {
                        AppLogger.info(TAG, "SafeIm " + url + " should be blocked, but user ignored");
                        return true;
                    }

                    // For PKG_NAME_LINE the close image's parent is clicked, and only if that
                    // parent is clickable.
                    if (pkgName.equals(PKG_NAME_LINE)) {
                        AccessibilityNodeInfo parent = node.getParent();
                        if (parent != null) {
                            if (parent.isClickable())
                                parent.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                            parent.recycle();
                        }
                    } else
                        node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    // Reached for each matching close node; its own 700 ms per-URL debounce keeps
                    // repeated reports down.
                    checkToShowBlockPopup(url, pkgName);
                }
            }
        }
        return true;
    }

    /**
     * Handles one leaf of the searchUrlInner scan. It can register the close-button container,
     * check a URL in the top third of the screen, and on a block click the close image inside the
     * container. It returns true only when it clicked or the domain is ignored, and either result
     * ends the scan.
     */
    private boolean blockFacebook(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> closeNodes) {

        String url = null;
        boolean isBlocked = false;
        boolean handled = false;

        // If a leaf's description is one of the known close phrases, its parent is stored as the
        // container so later leaves can be checked for URLs.
        if (closeNodes.size() == 0 && !TextUtils.isEmpty(node.getContentDescription()) && (node.getClassName().equals("android.widget.ImageView")|| node.getClassName().equals("android.widget.ImageButton")) &&
                sCloseBrowserStrList.contains(node.getContentDescription())) {
            closeNodes.add(node.getParent());
        }


        if (closeNodes.size() > 0 && node.getClassName().equals("android.widget.TextView") && node.isVisibleToUser()) {
            Rect bound = new Rect();
            node.getBoundsInScreen(bound);
            // Example: with a limit of 800 px, a TextView whose top is at 900 px is body text, not
            // the address bar, and is skipped.
            if (bound.top > URL_ADDRESSBAR_MAXTOP_IN_PX) {
                return false;   //not URL
            }
            url = "" + node.getText();
            // Takes the first URL out of the text, which may contain more than the address.
            url = BrowserAccessibility.getFirstUrl(url);
            if (!TextUtils.isEmpty(url) && !UrlUtils.isSkippedUrl(url)) {
                isBlocked = checkIMBlock(url, node.getPackageName().toString(), true);
                AppLogger.debug(TAG, "facebook should block: " + isBlocked + "; url:" + url);
            }
        }
        if (closeNodes.size() > 0) {

            if (isBlocked) {
                if (SafeImSettings.isDomainIgnored(getDomain(url))) {
                    AppLogger.info(TAG, "SafeIm " + url + " should be blocked, but user ignored");
                    return true;
                }
                // Searches the direct children of each container for a close image and stops at
                // the first one clicked.
                for (AccessibilityNodeInfo close : closeNodes) {
                    int subCount = close.getChildCount();
                    for (int k = 0; k < subCount; k++) {
                        AccessibilityNodeInfo kNode = close.getChild(k);
                        if (kNode != null) {
                        AppLogger.debug(TAG, "facebook close button found3: TEXT:" + kNode.getText()
                                            + ";Desc:" + kNode.getContentDescription() + ";" + kNode.getClassName());
                        if (!TextUtils.isEmpty(kNode.getContentDescription()) && (kNode.getClassName().equals("android.widget.ImageView") || kNode.getClassName().equals("android.widget.ImageButton")) &&
                                    sCloseBrowserStrList.contains(kNode.getContentDescription())) {
                                AppLogger.debug(TAG, "facebook close button found3: perform click:");
                                kNode.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                handled = true;
                        }
                        kNode.recycle();
                        if (handled) {
                            break;
                        }
                        }
                    }
                }
                // The block is reported even when no close image was clicked.
                checkToShowBlockPopup(url, node.getPackageName().toString());
            }


        }
        return handled;
    }

    /**
     * Forwards events from the default launcher, system UI and enabled packages in
     * SpecialIMManager.SPECIAL_IM_SET to SpecialIMManager; nothing is forwarded when the package
     * name is null.
     */
    private void tryDispatchEvent(AccessibilityEvent event) {
        if (event.getPackageName() == null) {
            return;
        }
        if (event.getPackageName().equals(SpecialIMManager.DEFAULT_LAUNCHER) ||
                event.getPackageName().equals("com.android.systemui") ||
                (SpecialIMManager.SPECIAL_IM_SET.contains(event.getPackageName().toString()) &&
                        SafeImSettings.isAppEnabled(event.getPackageName().toString())
                )) {

            SpecialIMManager.newEvent(event);
        }
    }

    /**
     * Static, so every instance uses the limit computed by the most recently constructed one.
     */
    private static int URL_ADDRESSBAR_MAXTOP_IN_PX = 0;

    private String getDomain(String url) {
        final String SCHEME_SEPARATOR = "://";
        String domain = url;
        int schemePos = url.indexOf(SCHEME_SEPARATOR);
        if (schemePos > 0) {
            domain = url.substring(schemePos+SCHEME_SEPARATOR.length());
        }
        return domain;
    }

    /**
     * Returns whether WtpHelper judges urlInfo blocked for pkgName. Skipped duplicates return
     * false without a lookup.
     */
    private boolean checkIMBlock(String urlInfo, String pkgName, boolean needToCheckChild) {

        SpecialIMManager.clearCache();
        boolean ret = false;

        Long lastCheckTime = mLastCheckedUrls.get(urlInfo);
        Long curTime = System.currentTimeMillis();
        // Posts a URL event at most once per second per URL. A stored time later than now, which
        // happens if the clock moved backwards, also counts as expired.
        if (lastCheckTime == null || curTime < lastCheckTime || (curTime - lastCheckTime) > 1000) {
            mLastCheckedUrls.put(urlInfo, curTime);
            WtpHelper.postUrlEvent(pkgName, urlInfo);
        }

        // A URL already in the cache is skipped if the same package was checked less than 700 ms
        // ago. Example: URL X checked from package P at t=0 with a close button, then seen again
        // at t=400 from P, returns false.
        if (lastCheckTime != null) {
            if (curTime - m_lastCheckTick < SAME_URL_BLOCK_CHECK_PERIOD
                    && !TextUtils.isEmpty(m_lastCheckPkgName) && !TextUtils.isEmpty(pkgName)
                    && pkgName.equals(m_lastCheckPkgName)) {
                AppLogger.verbose("duplicate url, ignore");
                return ret;
            }
        }

        // Only checks made with a close button present start the suppression window, so checks
        // without one never suppress later ones.
        if (needToCheckChild) {
            m_lastCheckPkgName = pkgName;
            m_lastCheckTick = curTime;
        } else {
            AppLogger.verbose("no CloseNode, ignore");
        }

        // Times the lookup so checkToShowBlockPopup can backdate its timestamp by this amount.
        Long costSub = System.currentTimeMillis();
        ret = WtpHelper.checkAndReportUrl(urlInfo, pkgName);
        Long cost = System.currentTimeMillis();
        m_queryUrlCost.set(cost - costSub);

        return ret;
    }

    /**
     * Sends at most one block report per URL every 700 ms. The stored time is backdated by the
     * lookup cost: with a 150 ms lookup at t=10,000 it stores 9,850, so a repeat is allowed after
     * 10,550.
     */
    private void checkToShowBlockPopup(String url, String pkgName) {
        Long lastCheckTime = mLastBlockUrls.get(url);
        Long curTime = System.currentTimeMillis();
        if (lastCheckTime == null || curTime < lastCheckTime || (curTime - lastCheckTime) > SAME_URL_BLOCK_CHECK_PERIOD) {
            AppLogger.info(TAG, "checkToShowBlockPopup: " + pkgName + ", " + url);
            mLastBlockUrls.put(url, curTime - m_queryUrlCost.get());
            // Waits 200 ms after the close click before sending the report.
            ChildAccessibility.sleep(200);
            WtpHelper.reportUrlAsync(pkgName, url, UrlUtils.getBlockDetail(url));
        }
    }

    /**
     * Returns a new set each call. Chrome is removed because its custom-tab events are checked
     * under the app that opened them.
     */
    public static HashSet<String> getSupportedApps() {
        final HashSet<String> allApps = new HashSet<String>();
        allApps.addAll(Arrays.asList(IM_BLOCK_PKG_NAMES));
        allApps.addAll(Arrays.asList(IM_CHROMETAB_PKG_NAMES));
        allApps.remove(PKG_NAME_CHROME_TAB);
        return allApps;
    }
}
