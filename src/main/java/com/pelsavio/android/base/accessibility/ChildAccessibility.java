/*
 * Keeps, for each package, a bitmask of the feature groups that want events from it, and edits the
 * service's package filter as groups register and unregister. registerPackage and
 * unregisterPackage read the live AccessibilityServiceInfo, merge or revoke each name through
 * preparePackage and revokePackage against the static sRegisteredPkgMap, and then apply the edited
 * info back to the service. needToHandleEvent gates events on the SDK level and stamps each
 * event's package with the current time, which isForeground later reads. Node clicks with retry,
 * per-day toast throttling, window scale, per-thread search depth and node recycling are helpers
 * shared with the handlers.
 */
package com.pelsavio.android.base.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.app.Notification;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.android.base.util.AppLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The annotation only quiets lint for API 16 calls; at run time, work is gated by isAvailable
 * comparing the device level with m_WorkOnSdk.
 */
@TargetApi(16)
public class ChildAccessibility implements AccessibilityHandler {
    private static final String TAG = "ChildAccessibility";
    /**
     * Copies of the AccessibilityEvent type constants, kept as protected statics so handlers can
     * refer to them by short name.
     */
    protected static int TYPE_NOTIFICATION_STATE_CHANGED =
            AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
    protected static int TYPE_VIEW_SCROLLED =
            AccessibilityEvent.TYPE_VIEW_SCROLLED;
    protected static int TYPE_VIEW_TEXT_SELECTION_CHANGED =
            AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED;
    protected static int TYPE_VIEW_CLICKED =
            AccessibilityEvent.TYPE_VIEW_CLICKED;
    protected static int TYPE_VIEW_FOCUSED =
            AccessibilityEvent.TYPE_VIEW_FOCUSED;
    protected static int TYPE_WINDOW_STATE_CHANGED =
            AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
    protected static int TYPE_WINDOWS_CHANGED =
            AccessibilityEvent.TYPE_WINDOWS_CHANGED;
    protected static int TYPE_WINDOW_CONTENT_CHANGED =
            AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
    /**
     * One bit per feature group, OR-ed into a package's mask in sRegisteredPkgMap. Each is a
     * distinct power of two, so masks combine without overlap, e.g. BROWSER | SMS = 0x41.
     */
    public static final int A11Y_PKG_FOR_BROWSER = 0x00000001;
    public static final int A11Y_PKG_FOR_IM = 0x00000002;
    public static final int A11Y_PKG_FOR_IM_EX = 0x00000004;
    public static final int A11Y_PKG_FOR_GOOGLEPLAY = 0x00000008;
    public static final int A11Y_PKG_FOR_FORCESTOP = 0x00000010;
    public static final int A11Y_PKG_FOR_PAYGUARD = 0x00000020;
    public static final int A11Y_PKG_FOR_SMS = 0x00000040;

    /**
     * Package name to the wall-clock millis of its last event seen by needToHandleEvent; read by
     * isForeground and shared across all instances.
     */
    private static Map<String, Long> sEventReceivedTime = new HashMap<String, Long>();
    /**
     * Package name to the day key computed in shouldShowToast on which a toast was last allowed
     * for it.
     */
    protected static Map<String, Integer> sToastShowTime = new HashMap<String, Integer>();

    /**
     * Per-thread counter so concurrent tree searches don't share one. It must be set by
     * initializeDepth first, because increaseDepth, decreaseDepth and getCurrentDepth unbox the
     * value and throw NullPointerException when it is unset.
     */
    private ThreadLocal<Integer> m_ThreadLocalDepth = new ThreadLocal<Integer>();
    protected static final int MAX_SEARCH_DEPTH = 30;

    protected AccessibilityService m_Service = null;
    /**
     * Minimum SDK level this handler needs; isAvailable compares it with the device level.
     */
    protected int m_WorkOnSdk = Build.VERSION_CODES.JELLY_BEAN;
    /**
     * Package name to the OR of the A11Y_PKG_FOR_* bits of every group that registered it, locked
     * on itself in the prepare, revoke and clear paths. A package stays in the service filter
     * until its mask reaches zero.
     */
    private static final Map<String, Integer> sRegisteredPkgMap = new HashMap<String, Integer>();

    public ChildAccessibility(AccessibilityService service, int sdk) {
        m_Service = service;
        m_WorkOnSdk = sdk;
    }

    public boolean isAvailable() {
        return Build.VERSION.SDK_INT >= m_WorkOnSdk;
    }

    /**
     * Below m_WorkOnSdk it returns false without touching state. Otherwise it records the event's
     * package as just seen, so isForeground can report it, and accepts the event.
     */
    public boolean needToHandleEvent(AccessibilityEvent event) {
        if (!isAvailable())
            return false;

        setLastPackage(event);
        return true;
    }

    /**
     * sRegisteredPkgMap is static, so this drops the registrations made through every instance,
     * not just this one.
     */
    public void onDestroy() {
        AppLogger.debug(TAG, "onDestroy");
        clearRegisteredPkgMap();
    }

    /** Handles an event that needToHandleEvent accepted; the handlers override it. */
    public void onAccessibilityEvent(AccessibilityEvent event, long timeout) {
    }

    /** Applies config to the service; the handlers add their event types and packages first. */
    public void setServiceConfig(AccessibilityServiceInfo config) {
        m_Service.setServiceInfo(config);
    }

    /**
     * Merges each name with iftMask into the current info, passes the info to addPackageNames,
     * then applies it. A null or empty collection, or a service with no info yet, changes nothing.
     * The service must be a TmA11yService or the cast throws ClassCastException.
     */
    public void registerPackage(Collection<String> packages, int iftMask) {
        if (packages == null || packages.isEmpty())
            return;

        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info != null) {
            for (String pkg : packages) {
                preparePackage(pkg, iftMask, info);
            }

            ((TmA11yService)m_Service).addPackageNames(info);
            m_Service.setServiceInfo(info);
        }
    }

    /**
     * ORs iftMask into the stored mask and adds the name to info.packageNames. For example, a
     * stored 0x01 with iftMask 0x40 becomes 0x41. A null info, empty name or zero mask is ignored.
     * Only info is edited, so the caller must apply it to the service.
     */
    public void preparePackage(String pkgName, int iftMask, AccessibilityServiceInfo info) {
        if (info == null || TextUtils.isEmpty(pkgName) || iftMask == 0)
            return;

        synchronized (sRegisteredPkgMap) {
            Integer currMask = sRegisteredPkgMap.get(pkgName);
            Integer newMask = currMask != null ? (iftMask | currMask) : (iftMask);
            sRegisteredPkgMap.put(pkgName, newMask);
        }

        // The filter is rebuilt through a set, so repeated names are dropped and the array order
        // is not kept. A null or empty filter starts from an empty set, so afterwards it lists
        // only registered names.
        Set<String> allPkgs = new HashSet<String>();
        String[] registered = info.packageNames;
        if (registered != null && registered.length > 0) {
            allPkgs = new HashSet(Arrays.asList(registered));
        }
        allPkgs.add(pkgName);

        info.packageNames = allPkgs.toArray(new String[0]);
    }

    /**
     * Applies the single-name overload to each entry with the same mask and info; null or empty
     * input does nothing.
     */
    public void preparePackage(String[] packages, int iftMask, AccessibilityServiceInfo info) {
        if (packages == null || packages.length == 0)
            return;

        for (String pkg : packages) {
            preparePackage(pkg, iftMask, info);
        }
    }

    /**
     * Collection form of the overload above, with the same empty-input rule.
     */
    public void preparePackage(Collection<String> packages, int iftMask, AccessibilityServiceInfo info) {
        if (packages == null || packages.isEmpty())
            return;

        for (String pkg : packages) {
            preparePackage(pkg, iftMask, info);
        }
    }

    /**
     * Reloads info.packageNames from the service's getPackageNames, strips iftMask from each
     * listed name, then applies the info as registerPackage does. The loop walks the array
     * captured beforehand because revokePackage swaps info.packageNames for a new array whenever
     * it removes a name.
     */
    public void unregisterPackage(int iftMask) {
        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info != null) {
            info.packageNames = ((TmA11yService)m_Service).getPackageNames();

            String[] registered = info.packageNames;
            for (String pkg : registered) {
                revokePackage(pkg, iftMask, info);
            }

            ((TmA11yService)m_Service).addPackageNames(info);
            m_Service.setServiceInfo(info);
        }
    }

    /**
     * Clears iftMask's bits from the stored mask. The name leaves both the map and the filter only
     * when no bit remains, so a package shared by two groups stays while either still wants it.
     * For example, 0x41 revoked with 0x01 leaves 0x40 and the name stays; revoking 0x40 next
     * removes it. Unknown names are left alone.
     */
    public void revokePackage(String pkgName, int iftMask, AccessibilityServiceInfo info) {
        if (info == null || info.packageNames == null || info.packageNames.length == 0)
            return;

        synchronized (sRegisteredPkgMap) {
            Integer currMask = sRegisteredPkgMap.get(pkgName);
            if (currMask == null)
                return;

            Integer newMask = currMask & (~iftMask);
            if (newMask == 0) {
                sRegisteredPkgMap.remove(pkgName);

                Set<String> allPkgs = new HashSet(Arrays.asList(info.packageNames));
                allPkgs.remove(pkgName);
                info.packageNames = allPkgs.toArray(new String[0]);
            } else {
                sRegisteredPkgMap.put(pkgName, newMask);
            }
        }
    }

    protected static void clearRegisteredPkgMap() {
        synchronized (sRegisteredPkgMap) {
            if (sRegisteredPkgMap != null && sRegisteredPkgMap.size() > 0) {
                sRegisteredPkgMap.clear();
            }
        }
    }

    /**
     * Prints each registered package with its mask as eight hex digits, e.g. 0x41 appears as
     * 00000041.
     */
    public static void logRegisteredPkgMap() {
        Set<String> regPkgs = sRegisteredPkgMap.keySet();
        for (String pkg : regPkgs) {
            AppLogger.error(TAG,
                    String.format(Locale.ENGLISH, "Registered: %s, %08X", pkg, sRegisteredPkgMap.get(pkg))
            );
        }
    }

    /**
     * Returns the event's text lines only when the event carries a Notification as parcelable
     * data; any other event yields an empty list, never null.
     */
    public static List<String> getNotificationTexts(AccessibilityEvent event) {
        List<String> msgs = new ArrayList<String>();
        if (!(event.getParcelableData() instanceof Notification)) {
            return msgs;
        }

        List<CharSequence> events = event.getText();
        if (!events.isEmpty() && events.size() > 0) {
            for (CharSequence text : events) {
                msgs.add(text.toString());
            }
        }

        return msgs;
    }

    public void logCurrentPackages() {
        AccessibilityServiceInfo info = m_Service.getServiceInfo();
        if (info == null)
            return;

        String[] packages = info.packageNames;
        if (packages == null || packages.length <= 0)
            return;

        for (String pkg : packages) {
            AppLogger.debug(TAG, "Current: " + pkg);
        }
    }

    /**
     * Exact, case-sensitive match; an empty or null name returns false before pkgs is read.
     */
    public static boolean isMyPkg(String pkgName, String[] pkgs) {
        if (TextUtils.isEmpty(pkgName)) return false;
        for (String pkg : pkgs) {
            if (pkgName.equals(pkg))
                return true;
        }
        return false;
    }

    public static void setLastPackage(AccessibilityEvent event) {
        // Concatenating with an empty string turns a null package name into the key "null" instead
        // of throwing.
        String pkgName = "" + event.getPackageName();
        long curTick = System.currentTimeMillis();
        sEventReceivedTime.put(pkgName, curTick);
    }

    /**
     * For example, a last event at 10000 ms checked at 10250 ms is foreground, but checked at
     * 10300 ms it is not. A package never seen keeps lastTick 0, which is far more than 300 ms
     * ago.
     */
    public static boolean isForeground(String pkgName) {
        boolean isFG = false;
        if (TextUtils.isEmpty(pkgName))
            return isFG;

        long curTick = System.currentTimeMillis();
        long lastTick = 0L;

        Long lastTickObj = sEventReceivedTime.get(pkgName);
        if (lastTickObj != null) {
            lastTick = lastTickObj.longValue();
        }

        // Requiring curTick >= lastTick keeps a clock that moved backwards from counting as
        // recent.
        if (curTick >= lastTick && (curTick - lastTick) < 300L)
            isFG = true;

        AppLogger.debug(pkgName + ", lastTick: " + lastTick + ", curTick: " + curTick + ", foreground: " + isFG);

        return isFG;
    }

    /**
     * Tries up to retry clicks while the node stays clickable and enabled, waiting 100 ms after a
     * failed attempt, and returns whether one succeeded. A retry of zero or less returns false
     * without trying, and a node that is or becomes unclickable or disabled ends the loop at once.
     */
    public static boolean performClick(final AccessibilityNodeInfo node, final int retry) {
        boolean click = false;
        int count = 0;
        while (!click && count < retry) {
            if (node.isClickable() && node.isEnabled())
            {
                click = node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                count++;
                if(!click && node.isClickable() && node.isEnabled() )
                {
                    sleep(100);
                }

            }
            else
            {
                // A node that cannot be clicked would otherwise spin forever
                break;
            }
        }
        return click;
    }

    /**
     * Same retry shape as performClick for a global action, but with no precondition check. The
     * calling thread sleeps 100 ms after every failure, the last one included.
     */
    public boolean performGlobalAction(final int action, final int retry) {
        boolean performed = false;
        int count = 0;
        while (!performed && count < retry) {
            performed = m_Service.performGlobalAction(action);
            count++;
            if(!performed)
            {
                sleep(100);
            }
        }
        return performed;
    }

    /**
     * Allows one toast per package per calendar day in the default time zone, and records the day
     * when it says yes. Any other stored key, such as yesterday's, counts as a new day and is
     * overwritten.
     */
    public static boolean shouldShowToast(String pkgName) {
        final Integer lastTime = sToastShowTime.get(pkgName);
        Calendar mCal = Calendar.getInstance();
        // The key is year × 1000 + day-of-year, which is unique per calendar day. A toast is shown
        // when the package has no entry for the current day yet.
        int currentShowTime = ((mCal.get(Calendar.YEAR) * 1000) + mCal.get(Calendar.DAY_OF_YEAR));
        if (lastTime == null || lastTime.intValue() != currentShowTime) {
            sToastShowTime.put(pkgName, currentShowTime);
            return true;
        }
        return false;
    }

    /**
     * When the bounds-in-parent rect is wider or taller than the screen rect, the window is taken
     * as scaled and the width ratio is returned. For example, a screen width of 540 against a
     * parent width of 1080 gives 0.5. A null root, an empty rect or no shrink gives 1.0.
     */
    @TargetApi(16)
    protected float getWindowScale(AccessibilityNodeInfo root)
    {
        if(null == root)
        {
            return 1.0f;
        }
        Rect size = new Rect();
        root.getBoundsInScreen(size);
        Rect sizeW = new Rect();
        root.getBoundsInParent(sizeW);
        if(sizeW.isEmpty() ||  size.isEmpty())
        {
            return 1.0f;
        }
        if( sizeW.width() > size.width() || sizeW.height() > size.height())
        {
            float windownScale = (float)size.width()/(float)sizeW.width();
            return windownScale;
        }
        return 1.0f;
    }

    protected boolean reachMaxDepth() {
        return reachMaxDepth(MAX_SEARCH_DEPTH);
    }

    /**
     * True once this thread's counter reaches maxDepth, so a recursive search can stop.
     */
    protected boolean reachMaxDepth(int maxDepth) {
        boolean canceled = false;

        int currentDepth = getCurrentDepth();

        if (currentDepth >= maxDepth) {
            canceled = true;
        }

        return canceled;
    }

    /**
     * Starts a search on this thread; pair it with finalizeDepth so the thread's entry is dropped
     * when the search ends.
     */
    protected void initializeDepth() {
        m_ThreadLocalDepth.set(0);
    }

    /**
     * Call on leaving a child level, matching each increaseDepth, so the counter tracks the
     * current depth.
     */
    protected void decreaseDepth() {
        m_ThreadLocalDepth.set(m_ThreadLocalDepth.get() - 1);
    }

    protected void increaseDepth() {
        m_ThreadLocalDepth.set(m_ThreadLocalDepth.get() + 1);
    }

    protected void finalizeDepth() {
        m_ThreadLocalDepth.remove();
    }

    protected int getCurrentDepth() {
        int currentDepth = m_ThreadLocalDepth.get();
        return currentDepth;
    }

    /**
     * When one side is null or empty, the other input itself is returned, not a copy. Otherwise
     * the result is a new array of a's runtime type holding a then b, e.g. [x,y] with [z] gives
     * [x,y,z].
     */
    public static <T> T[] ArrayConcat(T []a, T []b)
    {
        if( null == a || a.length == 0)
        {
            return b;
        }
        if( null == b || b.length == 0)
        {
            return a;
        }
        T[] newArray = Arrays.copyOf(a, a.length+b.length);
        System.arraycopy(b, 0, newArray, a.length, b.length);
        return newArray;
    }

    /**
     * A node whose recycle throws is logged and skipped, so the rest still get recycled. The list
     * is then emptied so recycled nodes can't be reached through it.
     */
    protected static void recycleNodes(List<AccessibilityNodeInfo> nodes) {
        if (nodes != null && nodes.size() > 0) {
            for (AccessibilityNodeInfo child : nodes) {
                try {
                    child.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            nodes.clear();
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at density 2.75
     * gives 27.5 + 0.5, truncated to 28. Zero returns 0 without reading resources.
     */
    protected int dp2px(float dp) {
        if (dp == 0.0f)
            return 0;

        final float highDensity = m_Service.getResources().getDisplayMetrics().density;
        float value = (highDensity * dp + 0.5f);

        return (int) value;
    }

    /**
     * Any exception, an interrupt included, ends the wait early without being reported to the
     * caller.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }
}
