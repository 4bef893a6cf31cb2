/*
 * Scans the screens of messaging apps for URLs and sends each one for checking.
 * needToHandleEvent() accepts only window-state and scroll events from supported packages while
 * SafeIm and protection are on. A window-state change scans at once. Scrolls are debounced through
 * a shared per-package counter and a delayed task, so a burst of scrolls leads to one scan. A scan
 * walks the active window breadth-first, pulls URLs out of visible text nodes and reports each
 * package-and-URL pair through WtpHelper at most once per ten minutes.
 */
package com.pelsavio.tmmssuite.wtp.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.accessibility.ChildAccessibility;
import com.pelsavio.android.base.accessibility.NodeInfoWrapper;
import com.pelsavio.android.base.accessibility.TimeoutCalculator;
import com.pelsavio.android.base.accessibility.TimeoutProvider;
import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.android.base.util.PkgUtil;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.settings.SafeImSettings;
import com.pelsavio.tmmssuite.wtp.fraudbuster.detector.FraudBusterDetector;
import com.pelsavio.tmmssuite.wtp.util.UrlExtractor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IMAccessibility extends BaseAccessibility implements TimeoutProvider {

    private static final String TAG = "IMAccessibility";
    public static final int WORK_ON_SDK = Build.VERSION_CODES.JELLY_BEAN;

    /**
     * Stays null until setPkgNames() runs, and until then isIM() is false for every package, so
     * scans stop at the root. WtpHelper also uses isIM() to choose how a host is extracted.
     */
    private static String[] PKG_NAMES;
    /**
     * The same mask is ORed into the service config and tested in needToHandleEvent().
     */
    private static int DEFAULT_EVENTS =
            TYPE_WINDOW_STATE_CHANGED |
                    TYPE_VIEW_SCROLLED;

    /**
     * Maps package name plus URL to the time of the last report. It is static and guarded by its
     * own lock, so every instance and thread shares one throttle.
     */
    private static Map<String, Long> sUrlCheckedTime = new HashMap<String, Long>();
    /**
     * Changed from the event thread and from up to ten executor threads while holding its lock.
     */
    private static Map<String, Integer> sScrollEventCount = new HashMap<String, Integer>();

    public static String PKG_NAME_WHATSAPP = "com.whatsapp";

    public static String PKG_NAME_FBMESSENGER = "com.facebook.orca";

    /**
     * Filters incoming events and prepares the service packages, while PKG_NAMES decides what gets
     * scanned. setServiceConfig() reads this array only in the constructor, so a later
     * setIMPkgNames() changes only the event filter.
     */
    private static String[] SUPPORT_PKG_NAMES = {
            PKG_NAME_WHATSAPP,
    };

    // in milisec
    private static final long URL_CHECK_PERIOD = 10 * 60 * 1000;
    /**
     * Quiet time after a scroll before the delayed task decides whether to scan.
     */
    private static final long SCROLL_EVENT_PERIOD = 300;

    /**
     * Created in the constructor and set to null in onDestroy() after shutdownNow().
     */
    private ExecutorService m_Executor;

    /**
     * Debounce example: scrolls at 0, 100 and 200 ms raise the count to 3. The tasks wake at 300,
     * 400 and 500 ms and lower it to 2, 1 and 0, so only the last one scans.
     */
    class DelayCheckEventTask implements Runnable {

        private String mPkgName;

        public DelayCheckEventTask(String pkgName) {
            mPkgName = pkgName;
        }

        @Override
        public void run() {
            try {
                // shutdownNow() interrupts this sleep, and the catch then ends the task without
                // changing the count or scanning.
                Thread.sleep(SCROLL_EVENT_PERIOD);

                int scrollEventCount = changeScrollEventCount(mPkgName, -1);
                AppLogger.debug(TAG, mPkgName + ", delayed ScrollEventCount: " + scrollEventCount);

                // Uses <= because a window-state reset can leave tasks pending. With count 2 reset
                // to 0, the two tasks lower it to -1 and -2, and each of them scans.
                if (scrollEventCount <= 0) {
                    searchUrl();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A missing entry counts as 0, and the caller gets the new value. The whole update runs under
     * the map's lock.
     */
    private int changeScrollEventCount(String pkgName, int diff) {
        synchronized (sScrollEventCount) {
            Integer count = sScrollEventCount.get(pkgName);
            if (count == null) {
                count = 0;
            }
            count += diff;

            sScrollEventCount.put(pkgName, count);

            return count;
        }
    }

    private void resetScrollEventCount(String pkgName) {
        synchronized (sScrollEventCount) {
            sScrollEventCount.put(pkgName, 0);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public IMAccessibility(AccessibilityService service, AccessibilityServiceInfo serviceInfo) {
        super(service, WORK_ON_SDK);

        // The config is filled in before setServiceInfo() so the added event types and flags take
        // effect.
        setServiceConfig(serviceInfo);

        m_Service.setServiceInfo(serviceInfo);

        m_Executor = Executors.newFixedThreadPool(10);
    }

    public static boolean isIM(String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            if (null != PKG_NAMES) {
                for (String str : PKG_NAMES) {
                    if (pkgName.equals(str)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void setIMPkgNames(String[] pkgs) {
        SUPPORT_PKG_NAMES = pkgs;
    }

    public static void setPkgNames(String[] pkgNames) {
        PKG_NAMES = pkgNames;
    }

    /**
     * Checks run in order, with the cheap setting checks first. Only an accepted event from a
     * supported package reaches tryShowToast().
     */
    @Override
    public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!super.needToHandleEvent(event)) {
            return false;
        }

        if (!SafeImSettings.isActive()) {
            return false;
        }

        if (!WtpHelper.isEnabled()) {
            return false;
        }

        int event_type = event.getEventType();
        // A null package name becomes the text "null", which matches no supported package.
        String event_pkgname = "" + event.getPackageName();

        if ((DEFAULT_EVENTS & event_type) == 0) {
            return false;
        }

        if (ChildAccessibility.isMyPkg(event_pkgname, SUPPORT_PKG_NAMES)) {
            if (!SafeImSettings.isAppEnabled(event_pkgname)) {
                AppLogger.debug(TAG, "SafeIm " + event_pkgname + " is turned off");

                return false;
            }

            // The default SMS app is skipped while the fraud detector is enabled.
            if (PkgUtil.isDefaultSmsApp(event_pkgname) && FraudBusterDetector.isEnabled()) {
                AppLogger.debug(TAG, "fraud buster on");
                return false;
            }
            tryShowToast(event_pkgname);

            return true;
        }

        return false;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event, long time) {
        int event_type = event.getEventType();
        String event_type_str = "" + AccessibilityEvent.eventTypeToString(event_type);
        String event_pkgname = "" + event.getPackageName();
        AppLogger.info(TAG, "Received: " + event_pkgname + ", " + event_type_str);

        // Scrolls only bump the counter and queue a delayed task, while any other accepted event
        // clears the counter and scans immediately.
        if (event_type == TYPE_VIEW_SCROLLED) {
            changeScrollEventCount(event_pkgname, 1);

            m_Executor.execute(new DelayCheckEventTask(event_pkgname));

        } else {
            resetScrollEventCount(event_pkgname);

            searchUrl();
        }
    }

    @Override
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");
        super.onDestroy();

        if (null != m_Executor) {
            try {
                m_Executor.shutdownNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
            m_Executor = null;
        }
    }

    /**
     * Each field is ORed, so bits already set in the info are kept.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setServiceConfig(AccessibilityServiceInfo info) {

        info.eventTypes = info.eventTypes | DEFAULT_EVENTS;
        info.feedbackType = info.feedbackType | AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags = info.flags | AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;

        preparePackage(SUPPORT_PKG_NAMES, A11Y_PKG_FOR_IM, info);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void searchUrl() {
        try {
            AccessibilityNodeInfo accRoot = m_Service.getRootInActiveWindow();
            if (null != accRoot) {
                initializeDepth();

                searchUrl(accRoot);

                finalizeDepth();

                accRoot.recycle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A node is read when it has no children or its class name contains "TextView". It also needs
     * non-empty text and must be visible to the user.
     */
    private void searchUrlInner(NodeInfoWrapper wrapper) {
        if (wrapper != null && wrapper.getNode() != null) {

            if (!isIM("" + wrapper.getNode().getPackageName())) {
                return;
            }

            // leaf node
            if (wrapper.getNode().getChildCount() == 0 || wrapper.getNode().getClassName().toString().contains("TextView")) {
                if (!TextUtils.isEmpty(wrapper.getNode().getText())) {

                    if (!wrapper.getNode().isVisibleToUser()) {
                        return;
                    }

                    Rect rc = new Rect();
                    wrapper.getNode().getBoundsInScreen(rc);
                    if (!wrapper.getNode().isVisibleToUser()) {
                        return;
                    }

                    String sourcePkgName = wrapper.getNode().getPackageName().toString();
                    LinkedHashMap<String, String> urlMap = UrlExtractor.extractUrls("" + wrapper.getNode().getText());

                    for (String url : urlMap.keySet()) {
                        String appInfo = urlMap.get(url);
                        String key = sourcePkgName + url;
                        // The lookup and the update happen under one lock, so two threads cannot
                        // both report the same key. Example: a URL reported at minute 0 is skipped
                        // when seen again at minute 5, then reported again at minute 11, which
                        // also resets its time.
                        synchronized (sUrlCheckedTime) {
                            Long timeChecked = sUrlCheckedTime.get(key);
                            long timeCurrent = System.currentTimeMillis();
                            if (timeChecked != null && (timeCurrent - timeChecked) < URL_CHECK_PERIOD) {
                                AppLogger.verbose(TAG, url + ", elapse " + (timeCurrent - timeChecked));
                            } else {
                                sUrlCheckedTime.put(key, timeCurrent);

                                AppLogger.verbose(TAG, "sendMsg2: " + url);
                                WtpHelper.reportUrlAsync(sourcePkgName, url, appInfo);
                            }
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void searchUrl(AccessibilityNodeInfo root) {
        AppLogger.info(TAG, "Current SearchDepth: " + getCurrentDepth());
        if (root != null && !isIM("" + root.getPackageName())) {
            return;
        }

        LinkedList<NodeInfoWrapper> list = new LinkedList<NodeInfoWrapper>();
        list.add(new NodeInfoWrapper(root, 1));

        while (!list.isEmpty()) {
            NodeInfoWrapper wrapper = list.removeFirst();
            if (wrapper == null) {
                continue;
            }

            AccessibilityNodeInfo node = wrapper.getNode();
            int depth = wrapper.getDepth();
            if (node == null) {
                continue;
            }

            if (depth < 30) {
                searchUrlInner(wrapper);

                for (int i = 0; i < node.getChildCount(); i++) {
                    AccessibilityNodeInfo child = node.getChild(i);
                    list.add(new NodeInfoWrapper(child, depth + 1));
                }
            }

            if (depth > 1) {
                node.recycle();
            }
        }
    }

    /**
     * The timeout comes from TimeoutCalculator applied to this instance.
     */
    @Override
    public long getTimeout() {
        return TimeoutCalculator.calculate(this);
    }
}
