/*
 * Watches Play Store windows through an accessibility service, reads the app title and developer
 * text from an app details page, and posts events that show or hide a popup for that app. Events
 * first pass needToHandleEvent, which checks the event type, matches the package and throttles
 * scrolls. onAccessibilityEvent then refreshes the install labels if the locale changed and hands
 * the service to eventProcessor, whose process callback runs parseWindowNode. That method finds
 * nodes by view id or by policy finder rules, walks the tree through parse and parseInner to set
 * appName, appDev, appNewDev and isSamePage, then compares the result with the last shown pair
 * held in appNameBefore and appDevBefore.
 */
package com.pelsavio.tmmssuite.scan.gpblocker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.ChildAccessibility;
import com.pelsavio.android.base.accessibility.DelayedHandler;
import com.pelsavio.android.base.accessibility.DelayedHandlerDefaults;
import com.pelsavio.android.base.accessibility.DepthNode;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.PkgUtil;
import com.pelsavio.tmmssuite.scan.Scan;
import com.pelsavio.tmmssuite.scan.gpblocker.compose.GPA11yFinderComposer;
import com.pelsavio.tmmssuite.wtp.event.PopUpWindowEvent;
import com.pelsavio.tmmssuite.wtp.event.ShowToastEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * Child accessibility handler for the Play Store package, also acting as the DelayedHandler whose
 * delay comes from DelayedHandlerDefaults.
 */
public class GooglePlayAccessibility extends ChildAccessibility implements DelayedHandler {

    public static final String TAG = "GooglePlayAccessibility";
    public static final int WORK_ON_SDK = 16;
    public static String[] PKG_NAMES = {"com.android.vending"};
    /**
     * One mask serves two purposes: setServiceConfig subscribes to these types, and
     * needToHandleEvent drops any event outside them.
     */
    private static final int DEFAULT_EVENTS = ChildAccessibility.TYPE_WINDOW_STATE_CHANGED
            | ChildAccessibility.TYPE_VIEW_CLICKED
            | ChildAccessibility.TYPE_VIEW_SCROLLED;
    private static final int NOTIFICATION_HEIGHT_IN_DP = 10;
    private static final int URL_EDIT_BOX_TOP_IN_DP = 70;
    private static final int APP_NAME_LEFT_IN_DP = 157;
    private static final int APP_NAME_TOP_IN_DP = 101;
    /**
     * Milliseconds a scroll event must trail the last accepted event to be handled.
     */
    private static final int TIME_INTERVAL = 300;
    /**
     * These pixel values are static but rewritten by every constructor call, so the last
     * constructed instance sets them for all.
     */
    private static int NOTIFICATION_HEIGHT_IN_PX = 0;
    private static int URL_EDIT_BOX_TOP_IN_PX = 0;
    private static int URL_EDIT_BOX_LEFT_IN_PX = 0;
    /**
     * Filled from the constructor thread and from a background thread, hence the synchronized
     * wrapper; entries are only ever added, never removed.
     */
    private static Set<String> sInstallStrList = null;

    /**
     * Play Store resources, resolved once and then shared by all instances.
     */
    private static Resources sVendingRes = null;
    private String appName, appDev;
    /**
     * Last name and developer pair sent as shown; both are reset to "" whenever the popup is
     * dismissed.
     */
    private String appNameBefore = null;
    private String appDevBefore = null;
    private int appNameRight,appNameLeft,appDevRight,appDevLeft;
    private String appTempName, appTempDev;
    private String appNewDev;
    /**
     * Set by parseInner during a walk and cleared by parseWindowNode once it has been read.
     */
    private boolean isSamePage = false;
    private String mLastLocale = null;

    /**
     * Once set it stays true, so the title-only dismiss flag is sent at most once per instance.
     */
    private boolean hasSendEvent = false;
    /**
     * Static, so the scroll throttle is shared across instances.
     */
    private static long mLastTick = 0;
    /**
     * Starts true and is cleared the first time a title_creator TextView is read; while it is true
     * the developer is taken from subtitle_text.
     */
    private boolean mIsNewFlag = true;

    private final EventProcessor eventProcessor = new EventProcessor() {
        @Override
        public boolean process(AccessibilityNodeInfo service) {
            return parseWindowNode(service);
        }
    };
    
    private GPA11yFinderComposer finderComposer;
    private int extraFindersVersion = 0;
    private List<List<Object>> extraFinders;
    
    /**
     * Pixel limits are computed first, then the service info is applied, then the locale is
     * recorded so later events can detect a change, then the label set is filled.
     */
    public GooglePlayAccessibility(AccessibilityService service, AccessibilityServiceInfo info) {
        super(service, WORK_ON_SDK);

        NOTIFICATION_HEIGHT_IN_PX = dp2px(NOTIFICATION_HEIGHT_IN_DP);
        URL_EDIT_BOX_TOP_IN_PX = dp2px(URL_EDIT_BOX_TOP_IN_DP);
        DisplayMetrics metrics = m_Service.getResources().getDisplayMetrics();
        // The left limit is half the screen width in pixels, not a dp conversion.
        URL_EDIT_BOX_LEFT_IN_PX = metrics.widthPixels / 2;

        AppLogger.debug(TAG, "URL_EDIT_BOX_TOP_IN_PX: " + URL_EDIT_BOX_TOP_IN_PX);
        AppLogger.debug(TAG, "URL_EDIT_BOX_LEFT_IN_PX: " + URL_EDIT_BOX_LEFT_IN_PX);

        setServiceConfig(info);

        mLastLocale = this.m_Service.getResources().getConfiguration().locale.toString();

        initStringList();
    }

    /**
     * Looks up the Play Store string resource named id, upper-cases it in the current locale and
     * adds it; an empty or missing lookup adds nothing.
     */
    private void addStringById(Set<String> strList,String id){
        String addStr = PkgUtil.getStringFromPackage(PKG_NAMES[0], sVendingRes, id);
        AppLogger.debug(TAG, "Current local:"+addStr);
        if(!TextUtils.isEmpty(addStr)){
            addStr = addStr.toUpperCase(this.m_Service.getResources().getConfiguration().locale);
            if(!strList.contains(addStr)){
                strList.add(addStr);
            }
        }
    }

    /**
     * Called from the background loader and again on each locale change, so labels from earlier
     * locales stay in the set.
     */
    private void changeStringList(){
        addStringById(sInstallStrList, "install");
        addStringById(sInstallStrList, "uninstall");
    }

    private List <AccessibilityNodeInfo> getUrlNodes(AccessibilityNodeInfo node, String viewId) {
        return node.findAccessibilityNodeInfosByViewId(viewId);
    }
    
    /**
     * Seeds the set with fixed labels synchronously, then adds the Play Store's own localized
     * labels asynchronously, so early readers may see only the fixed ones.
     */
    private void initStringList() {
        if (sInstallStrList == null) {
            sInstallStrList = Collections.synchronizedSet(new HashSet<String>());
        }

        sInstallStrList.add("INSTALL");
        sInstallStrList.add("安装");
        sInstallStrList.add("安裝");
        sInstallStrList.add("UNINSTALL");
        sInstallStrList.add("卸载");
        sInstallStrList.add("解除安裝");
        sInstallStrList.add("Installieren");
        sInstallStrList.add("Instalar");
        sInstallStrList.add("Installer");
        sInstallStrList.add("Pasang");
        sInstallStrList.add("Installa");
        sInstallStrList.add("インストール");
        sInstallStrList.add("설치");
        sInstallStrList.add("Installeren");
        sInstallStrList.add("Установить");
        sInstallStrList.add("ติดตั้ง");
        sInstallStrList.add("Yükle");
        sInstallStrList.add("Cài đặt");

        // Load the localized labels from the Play Store package off the calling thread
        Thread _thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Resolved only when no instance has loaded it yet.
                if (sVendingRes == null) {
                    sVendingRes = PkgUtil.getResourcesForPackage(m_Service, PKG_NAMES[0]);
                }
                changeStringList();
            }
        });
        _thread.start();
    }

    /**
     * Returns false for null or empty names; otherwise requires an exact match with an entry of
     * PKG_NAMES.
     */
    public static boolean isGooglePlay(String pkgName) {
        boolean ret = false;

        if (TextUtils.isEmpty(pkgName)) {
            return ret;
        }

        for (String s : PKG_NAMES) {
            if (pkgName.equals(s)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    // Breadth-first walk over the node tree, limited to a depth of 30
    private void parse(AccessibilityNodeInfo node, Rect rootRect, float scale, List<AccessibilityNodeInfo> urlNodes, List<AccessibilityNodeInfo> newAppNodes, List<AccessibilityNodeInfo> appNodes){
        if(node == null){
            return;
        }

        LinkedList<DepthNode> ll = new LinkedList<DepthNode>();
        // The root starts at depth 1; that depth is what keeps it from being recycled below.
        ll.add(new DepthNode(node, 1));
        while(!ll.isEmpty()){
            DepthNode t = ll.removeFirst();
            if(t == null){

                continue;
            }

            AccessibilityNodeInfo n = t.getNode();
            int d = t.getDepth();
            if(n != null){
                if(!TextUtils.isEmpty(n.getText())){
                    Rect r = new Rect();
                    n.getBoundsInScreen(r);
                }
                // Nodes at depth 30 or more are neither inspected nor expanded. For example, a
                // depth-29 node queues its children at 30, and each of them is dequeued and
                // recycled without being parsed.
                if(d < 30){
                    parseInner(n, rootRect, scale, urlNodes, newAppNodes, appNodes);
                    for(int i=0;i<n.getChildCount();i++){
                        ll.add(new DepthNode(n.getChild(i), d+1));
                    }
                }
                // The root is left for parseWindowNode, which recycles it after the walk; every
                // deeper node is recycled here once its children are queued.
                if(d>1){
                    n.recycle();
                }
            }

        }
    }

    /**
     * Acts only on leaf nodes that have text. The three id lists are rescanned for every such
     * leaf, so when a list holds several TextViews, the last one sets the field.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void parseInner(AccessibilityNodeInfo node, Rect rootRect, float scale,List<AccessibilityNodeInfo> urlNodes, List<AccessibilityNodeInfo> newAppNodes, List<AccessibilityNodeInfo> appNodes) {

        if (node == null) {
            return;
        }

        if (node.getChildCount() == 0) {
            if (!TextUtils.isEmpty(node.getText())) {

                for (AccessibilityNodeInfo s : urlNodes) {
                    if (s.getClassName().equals("android.widget.TextView")) {
                        appName = s.getText().toString();
                        AppLogger.info(TAG, "appName info:" + appName);
                    }
                }

                for (AccessibilityNodeInfo s : newAppNodes) {
                    if (s.getClassName().equals("android.widget.TextView")) {
                        appDev = s.getText().toString();
                        // Finding a creator view marks the page as a details page and switches the
                        // developer source from subtitle_text to title_creator for good.
                        isSamePage = true;
                        mIsNewFlag = false;
                        AppLogger.info(TAG, "appDev info:" + appDev + ";is same page:" + isSamePage);
                    }
                }

                for (AccessibilityNodeInfo s : appNodes) {
                    if (s.getClassName().equals("android.widget.TextView")) {
                        appNewDev = s.getText().toString();
                        isSamePage = true;
                        AppLogger.info(TAG, "appNewDev info:" + appNewDev + ";is same page:" + isSamePage);
                        // A subtitle match returns early, which skips the position check below.
                        return;
                    }
                }

                Rect nRect = new Rect();
                node.getBoundsInScreen(nRect);
                // The leaf counts as the same page when its text equals the last shown name and it
                // sits in the top-left area. For example, with NOTIFICATION_HEIGHT_IN_PX 30,
                // URL_EDIT_BOX_TOP_IN_PX 210 and scale 1.0, its top must be within 240 px of the
                // root's top and its left within half the screen width.
                if (node.getText().toString().equals(appNameBefore) &&
                        (nRect.top - rootRect.top) <= NOTIFICATION_HEIGHT_IN_PX + URL_EDIT_BOX_TOP_IN_PX * scale &&
                        (nRect.left - rootRect.left) <= URL_EDIT_BOX_LEFT_IN_PX * scale) {
                    isSamePage = true;
                }

            }
        }
    }

    /**
     * Returns true only when the page still shows the pair already on screen; a null root hides
     * the popup and clears the remembered pair.
     */
    private boolean parseWindowNode(AccessibilityNodeInfo service) {
        if (service != null) {
            // Refresh so the root reflects the current window rather than a cached snapshot.
            service.refresh();

        } else {
            showOrHidePopUpWindow(appName, appDev, false, false);
            appNameBefore = "";
            appDevBefore = "";
            AppLogger.info(TAG, "dismiss popUp.");
            return false;
        }

        Rect rootRect = new Rect();
        service.getBoundsInScreen(rootRect);
        List<AccessibilityNodeInfo> urlNodes = getUrlNodes(service, "com.android.vending:id/title_title");
        List<AccessibilityNodeInfo> newAppNodes = getUrlNodes(service, "com.android.vending:id/title_creator");
        List<AccessibilityNodeInfo> appNodes = getUrlNodes(service, "com.android.vending:id/subtitle_text");

        // Fall back to the configured finder rules when the known view ids are not found
        if(urlNodes.isEmpty() && !(!newAppNodes.isEmpty() && !appNodes.isEmpty())){
            if(finderComposer == null){
                finderComposer = new GPA11yFinderComposer();
            }
            // Rules are re-read when the policy version rises above the cached one or on first
            // use. The rule string is split on "|", so "a|b" yields two finder lists.
            int verNew = Scan.getPolicy().getExtraFindersVersion();
            
            AppLogger.log("GP-extra, version:"+verNew);
            if(verNew > extraFindersVersion || extraFinders == null){
                String rules = Scan.getPolicy().getExtraFindersRules();
                
                try {
                    // Logs the first ten characters; a shorter string throws, which is caught and
                    // logged as ERROR.
                    AppLogger.log("GP-extra, rules:"+(rules != null ? rules.substring(0, 10) : "null"));
                } catch (Exception e) {
                    AppLogger.log("GP-extra, rules: ERROR");
                }
                extraFindersVersion = verNew;
                
                extraFinders = new ArrayList<List<Object>>();
                if(rules != null){
                    String[] rulesArray = rules.split("\\|");
                    for(String r : rulesArray){
                        extraFinders.add(finderComposer.parseFinders(r));
                    }
                }
            }
            
            // Finders run in order, each given the root and the title and creator lists, and the
            // loop stops at the first one after which newAppNodes is non-empty.
            if(!extraFinders.isEmpty()){
                for(int i=0; i<extraFinders.size(); i++){
                    List<Object> f = extraFinders.get(i);
                    finderComposer.composeFinders(f, service, urlNodes, newAppNodes);
                    
                    if(!newAppNodes.isEmpty()){
                        break;
                    }
                }
            }
            
        }

        initializeDepth();
        parse(service, rootRect, getWindowScale(service), urlNodes, newAppNodes, appNodes);
        finalizeDepth();
        
        // Recycled only after the walk, because parseInner reads their text.
        recycleNodes(urlNodes);
        recycleNodes(newAppNodes);
        recycleNodes(appNodes);

        // Any failure while recycling the root is ignored.
        try {
            service.recycle();
        } catch (Exception e) {
        }

        AppLogger.info(TAG, "in the same page?" + isSamePage);
        if (isSamePage) {
            isSamePage = false;
            if(mIsNewFlag){
                appDev = appNewDev;
            }
            // Computed before the pair is updated. For example, if the page shows ("Maps", "X")
            // again after ("Maps", "X") was shown, it returns true and no new event is posted.
            boolean ret = TextUtils.equals(appName, appNameBefore) && TextUtils.equals(appDev, appDevBefore);
            // The popup is shown only when both name and developer are non-empty and at least one
            // of them differs from the last shown pair.
            if(!TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appDev) && (!appName.equals(appNameBefore) || !appDev.equals(appDevBefore))){
                appNameBefore = appName;
                appDevBefore = appDev;
                showOrHidePopUpWindow(appName, appDev, true, false);
                AppLogger.info(TAG, "show popUp:" + appName + ";" +  appDev);
            }
            return ret;
        } else {
            // hasGotTitle is true once, when exactly one of name and developer is non-empty; for
            // example name "Maps" with no developer. It is sent as the isBlack flag of the hide
            // event.
            boolean hasGotTitle = false;
            if(!hasSendEvent && (!TextUtils.isEmpty(appName) && TextUtils.isEmpty(appDev) || TextUtils.isEmpty(appName) && !TextUtils.isEmpty(appDev))){
                hasSendEvent = true;
                hasGotTitle = true;
            }
            showOrHidePopUpWindow(appName, appDev, false, hasGotTitle);
            appNameBefore = "";
            appDevBefore = "";
            AppLogger.info(TAG,"dismiss popUp:"+hasGotTitle);
            return false;
        }

    }

    /**
     * Accepts an event only if the parent accepts it, its type is in DEFAULT_EVENTS and its
     * package is the Play Store.
     */
    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {

        if(!super.needToHandleEvent(event)){
            return false;
        }

        int type = event.getEventType();
        // Appending "" turns a null package into the text "null", which then fails the package
        // match.
        String pkgName = event.getPackageName()+"";

        if ((DEFAULT_EVENTS & type) == 0) {

            return false;
        } else if (isMyPkg(pkgName, PKG_NAMES)) {
            if (shouldShowToast(pkgName)) {
                EventBus.getDefault().post(new ShowToastEvent(pkgName));
            }
            long tick = System.currentTimeMillis();
            // A scroll within 300 ms of the last accepted event is dropped without moving
            // mLastTick. For example, with an accept at 1000, a scroll at 1200 is dropped and a
            // scroll at 1350 is accepted; non-scroll events always pass and reset the tick.
            if (((tick - mLastTick) < TIME_INTERVAL)
                    && type == ChildAccessibility.TYPE_VIEW_SCROLLED) {
                return false;
            }

            mLastTick = tick;
            return true;
        } else {
            return false;
        }


    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long delay) {

        String eventType = AccessibilityEvent.eventTypeToString(event.getEventType()) + "";
        String pkgName = event.getPackageName() + "";
        AppLogger.info(TAG, "Received: " + pkgName + ", " + eventType);

        // Comparing locale strings on every event lets the label set pick up new labels after a
        // language switch.
        String curLocale = this.m_Service.getResources().getConfiguration().locale.toString();
        if (!curLocale.equals(mLastLocale)) {
            changeStringList();
            mLastLocale = curLocale;
        }

        eventProcessor.processService(m_Service);

    }

    /**
     * ORs bits into the given config, so types and flags already set by the caller are kept before
     * the config is applied to the service.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setServiceConfig(AccessibilityServiceInfo config) {
        config.eventTypes |= DEFAULT_EVENTS;
        config.feedbackType |= AccessibilityServiceInfo.FEEDBACK_GENERIC;
        config.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        // Retrieving interactive windows needs API 23 (M) or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            config.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        }

        preparePackage(PKG_NAMES, A11Y_PKG_FOR_GOOGLEPLAY, config);

        m_Service.setServiceInfo(config);

    }

    /**
     * Posts to the default EventBus, leaving the actual show or hide to its subscribers; isBlack
     * is passed through unchanged.
     */
    public void showOrHidePopUpWindow(String appName, String appDev, boolean show, boolean isBlack) {
        EventBus.getDefault().post(new PopUpWindowEvent( appName, appDev, show, isBlack));
    }

    @Override
    public long getHandleDelay() {
        return DelayedHandlerDefaults.getHandleDelay(this);
    }
}
