/*
 * An accessibility service that watches the listed browser packages, finds the address-bar text in
 * the active window and checks it with the URL checker, showing a block page through
 * WtpBlockerHelper when the result says blocked. onAccessibilityEvent throttles bursts of
 * content-change events and hands each accepted event to a three-thread pool. The pool walks the
 * node tree from the root, pruning nodes outside a top-left region sized in onServiceConnected. A
 * URL-like leaf is reported unless it is a focused edit box, and reportUrl and checkUrlAndBlock
 * each drop repeats of the same URL within short time windows. The service records whether it is
 * running in a shared preference flag.
 */
package com.pelsavio.tmmssuite.wtp.browseroper;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpUrlCheckerImpl;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@TargetApi(16)
public class WTPService extends AccessibilityService {

	/**
	 * Pixel limits of the region searched for the address bar, set once in onServiceConnected from
	 * display density and width; they stay 0 until then.
	 */
	private static int topOffsetPx = 0;
	private static int urlBarHeightPx = 0;
	private static int rightMarginPx = 0;
	private static int leftLimitPx = 0;
	/**
	 * Shared by the pool threads. searchNodeForUrl writes currentPackage, focusedText and
	 * pendingUrl under urlLock.
	 */
	private static String pendingUrl = null;
	private static String focusedText = null;
	private static String currentPackage = null;
	private static final Object urlLock = new Object();
	
	/**
	 * The last URL passed to checkUrl, with its package and time, used by reportUrl to skip
	 * repeats within 2000 ms.
	 */
	private static String lastUrl = null;	
	private static String lastPackage = null;
	private static long lastUrlTime = 0;

	private static final String LOG_TAG = LogTagUtil.getLogTag(WTPService.class);

	/**
	 * Each constant is 0 below API 23, which makes eventMask 0, so the service then subscribes to
	 * no events.
	 */
	private static int focusEventType = isSdkSupported() ? AccessibilityEvent.TYPE_VIEW_FOCUSED : 0;
	private static int windowStateEventType = isSdkSupported() ?  AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: 0;
	private static int contentChangedEventType = isSdkSupported() ? AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED : 0;
	private static int textSelectionEventType = isSdkSupported() ?  AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED : 0;

	private static int eventMask =  textSelectionEventType | focusEventType | contentChangedEventType | windowStateEventType;

	/**
	 * The keys are the only packages the service receives events from, and each value is the set
	 * of event types that trigger a search for that package.
	 */
	private static final Map<String, Integer> browserPackageMasks = new HashMap<String, Integer>();

	static {
		browserPackageMasks.put("com.android.browser", eventMask);
		browserPackageMasks.put("com.htc.sense.browser", eventMask);
		browserPackageMasks.put("com.chrome.beta", eventMask);
		browserPackageMasks.put("com.android.chrome", eventMask);
		browserPackageMasks.put("com.sec.android.app.sbrowser", eventMask);
	}

	/**
	 * Packages whose address bar is accepted as a TextView rather than an EditText.
	 */
	private static final String[] textViewPackageArray = {
										"org.mozilla.firefox"
                                    };
	private static final List<String> textViewPackages = Collections.unmodifiableList(Arrays.asList(textViewPackageArray));
	
	/**
	 * Nodes of these classes are skipped along with their whole subtree, since they hold page
	 * content rather than the address bar.
	 */
	private static final String[] ignoredClassNameArray = {
		"android.webkit.WebView", "android.widget.ListView"
	};
	
	private static final List<String> ignoredClassNames = Collections.unmodifiableList(Arrays.asList(ignoredClassNameArray));
	private ExecutorService executor;
	private boolean accessibilityEnabled = false;
	/**
	 * Counts consecutive content-changed events; any other event type resets it.
	 */
	private int contentEventCount = 0;
	private long lastCheckTime = 0;
	private long lastRequestTime = 0;
    private boolean isHuaweiDevice = false;
	public WTPService() {
	}

	@TargetApi(16)
	@Override
	protected void onServiceConnected() {
		super.onServiceConnected();
		Log.d(LOG_TAG, "enter into wtp service");
		if(!isSdkSupported()){
			Log.e(LOG_TAG, "onServiceConnected, not supported");
			return;
		}

		// With density 3.0 these come to 30, 30 and 210 px, and on a 1080 px wide screen
		// leftLimitPx is 360.
		topOffsetPx = dpToPx(10);
		rightMarginPx = dpToPx(10);
		urlBarHeightPx = dpToPx(70);
		leftLimitPx = getResources().getDisplayMetrics().widthPixels/3;

		Log.d(LOG_TAG, "URL_EIDT_BOX_TOP_IN_PX: " + urlBarHeightPx);
		Log.d(LOG_TAG, "URL_EDIT_BOX_LEFT_IN_PX: " + leftLimitPx);

		// Must run before events arrive, so that only the listed packages and event types are
		// delivered.
		setServiceInfo(buildAccessibilityServiceInfo());
		executor = Executors.newFixedThreadPool(3);
		accessibilityEnabled = true;

		SharedPreferences pref = getSharedPreferences("MISC_CONFIGURE", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_accessibility_on", accessibilityEnabled);
		editor.commit();
		// This manufacturer check lets searchNodeForUrl accept TextView address bars on those
		// devices for any package.
		this.isHuaweiDevice = android.os.Build.MANUFACTURER.toLowerCase().contains("huawei");
		Log.d(LOG_TAG, "Update Accessibility Status: " + accessibilityEnabled);
	}

	@TargetApi(16)
	@Override
	public void onAccessibilityEvent(final AccessibilityEvent event) {
		Log.d(LOG_TAG, "wtp event enter");
		if(!isSdkSupported() || event == null)
		{

			return;
		}
		final int eventType = event.getEventType();
		final String packageName = "" + event.getPackageName();
		// Captured here, on the event thread, so the pool task searches the window that was active
		// when the event came.
		final AccessibilityNodeInfo rootNode = getRootInActiveWindow();
		if (rootNode == null)
		{
			return ;
		}
		else
		{
			// Only the first two in a row pass. In the sequence changed, changed, changed the
			// third is dropped, and any other event type starts the count again.
			if(eventType != contentChangedEventType)
				contentEventCount = 0;
			else{
				++contentEventCount;
				if(contentEventCount > 2)
				{
					return;
				}
			}
		}

		executor.execute(new Runnable(){

			@Override
			public void run() {
				long nodeSearchStartTime = System.currentTimeMillis();

				// Event types are single-bit flags, so the AND is non-zero only when this type is
				// in the package's mask.
				if ((browserPackageMasks.get(packageName) & eventType) != 0) {
					final Rect rootRect = new Rect();
					rootNode.getBoundsInScreen(rootRect);
					// The root's scale is computed once and reused for every node in the
					// recursion.
					searchNodeForUrl(rootNode, rootRect, getNodeScale(rootNode));
				}

			}
			
		});
	}

	/**
	 * Depth-first search for the address bar. A true result (a match, or an ignored URL) stops the
	 * walk at every level, while false lets the parent try its next child.
	 */
	@TargetApi(16)
	private boolean searchNodeForUrl(AccessibilityNodeInfo node,
			Rect rootRect, float maxScale) {
		if(node == null || !isSdkSupported()){
			Log.e(LOG_TAG, "No AccessibilityNodeInfo");
			return false;
		}

		Rect nodeRect = new Rect();
		node.getBoundsInScreen(nodeRect);

		// Prunes nodes that start too low or too far right relative to the root. For example, with
		// topOffsetPx 30, urlBarHeightPx 210 and scale 1, any node whose top is more than 240 px
		// below the root top is skipped together with its children.
		if (nodeRect.top - rootRect.top > topOffsetPx + urlBarHeightPx * maxScale
				|| nodeRect.left - rootRect.left > leftLimitPx * maxScale
				|| ignoredClassNames.contains("" + node.getClassName()))
			return false;

		final String packageName = "" + node.getPackageName();
		// Only leaves are examined as candidates; a node with a null class name is treated like a
		// container.
		if (node.getChildCount() != 0 || node.getClassName() == null) {
			for (int i = 0; i < node.getChildCount(); i++) {
				if (node.getChild(i) != null)
					if (searchNodeForUrl(node.getChild(i), rootRect, maxScale))
						return true;
					
			}
			return false;
		}

		if (TextUtils.isEmpty(node.getText()))
			return false;

		// EditText is always accepted, and TextView only for the listed packages or on the flagged
		// manufacturer's devices.
		if (!node.getClassName().toString().contains("EditText") &&
				((!textViewPackages.contains(packageName)&&!isHuaweiDevice) || !node.getClassName().toString().contains("TextView")))
			return false;

		final String text = "" + node.getText();

		// Returning true here ends the whole search without reporting anything.
		if (isIgnoredUrl(text)) {
			return true;
		}

		if (!looksLikeUrl(text)) {
			return false;
		}
		// The node must end more than rightMarginPx*scale to the left of the root's right edge. A
		// candidate that fails this still returns true, and nothing is reported.
		if (rootRect.right - nodeRect.right > rightMarginPx * maxScale) {
			synchronized (urlLock) {
				currentPackage = packageName;

				if (node.isFocused()) {
					focusedText = text;
				} else if (!TextUtils.isEmpty(focusedText)) {
					focusedText = null;
				}
				pendingUrl = text;
				// A focused edit box is taken to hold text still being typed, so its text stays in
				// pendingUrl instead of being reported.
				if (node.getClassName().toString().contains("TextView")||(!node.isFocused())) {
					reportUrl(pendingUrl);
					pendingUrl = null;
				}
			}
		}


		return true;
	}

	/**
	 * Called with urlLock held. It clears currentPackage in both branches, so each report needs a
	 * fresh match.
	 */
	private void reportUrl(String url) {
		if (TextUtils.isEmpty(currentPackage) || TextUtils.isEmpty(url))
			return;

		if (!TextUtils.isEmpty(lastUrl) && lastUrl.equals(url)
				&& !TextUtils.isEmpty(lastPackage) && lastPackage.equals(currentPackage)
				&& (System.currentTimeMillis() - lastUrlTime < 2000)) {
			currentPackage = null;
		} else {
			// pendingUrl equals url here, because the caller assigned it just before this call.
			checkUrl(pendingUrl, currentPackage);
			lastUrl = pendingUrl;
			lastPackage = currentPackage;
			lastUrlTime = System.currentTimeMillis();
			currentPackage = null;
		}
	}

	@Override
	public void onInterrupt() {
	}

	@Override
	public void onDestroy() {
		Log.e(LOG_TAG, "onDestroy");
		accessibilityEnabled = false;
		SharedPreferences pref = getSharedPreferences("MISC_CONFIGURE", MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("is_accessibility_on", accessibilityEnabled);
		editor.commit();
		Log.d(LOG_TAG, "Update Accessibility Status: " + accessibilityEnabled);
		// shutdownNow interrupts the pool threads, and the field is nulled afterwards.
		if (null != executor) {
			try {
				executor.shutdownNow();
			} catch (Exception e) {
				e.printStackTrace();
			}
			executor = null;
		}
	}

	private AccessibilityServiceInfo buildAccessibilityServiceInfo() {
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		info.eventTypes = eventMask;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		info.packageNames = browserPackageMasks.keySet()
				.toArray(new String[browserPackageMasks.size()]);
		return info;
	}

	public static boolean isSdkSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	/**
	 * Ratio of the on-screen width to the width from bounds-in-parent; for example, a screen width
	 * of 540 and a parent-bounds width of 1080 give 0.5. Returns 1 when either rect is empty or
	 * when the parent bounds are no larger in both dimensions.
	 */
	private float getNodeScale(AccessibilityNodeInfo node) {
		if (node == null)
			return 1.0f;

		Rect nodeRect = new Rect();
		node.getBoundsInScreen(nodeRect);


		Rect parentRect = new Rect();
		node.getBoundsInParent(parentRect);
		if (parentRect.isEmpty() || nodeRect.isEmpty())
			return 1.0f;

		if (parentRect.width() <= nodeRect.width() && parentRect.height() <= nodeRect.height()) {
			return 1.0f;
		}

		return nodeRect.width()/(float)parentRect.width();
	}

	/**
	 * Rounds half up: 10 dp at density 2.0 gives 20.5, which becomes 20 px.
	 */
	private int dpToPx(float dp)
	{
		if (dp == 0)
			return 0;

		float scale = getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}

	/**
	 * A rough test: after trimming, the text needs an inner dot, no spaces and no file scheme.
	 * "example.com" passes, while "a b.com" and "site." fail.
	 */
	private static boolean looksLikeUrl(String url) {
		url = url.trim();

		if (!url.contains("."))
			return false;

		if (url.endsWith("."))
			return false;

		if (url.startsWith("."))
			return false;

		if (url.startsWith("file://"))
			return false;

		if (url.contains(" "))
			return false;

		return true;
	}

	/**
	 * Matches the app's own local files and the domain suffix in the check, so these are never
	 * sent for checking.
	 */
	private static boolean isIgnoredUrl(String url) {
		url = url.trim();

		if (url.startsWith("file://") && url.contains("/.tmms_files/"))
			return true;

		if (url.contains(".pelsavio.com"))
			return true;

		return false;
	}

	/**
	 * Passes the same timestamp as both request and check time, and always returns true whatever
	 * the check decides.
	 */
	public boolean checkUrl(String url, final String packageName) {
		long requestTime = System.currentTimeMillis();
		checkUrlAndBlock(url, requestTime, true, requestTime, packageName);
		return true;
	}

	private boolean checkUrlAndBlock(String url, long requestTime, boolean fromAccessibility,
			long checkTime, final String packageName) {

		Log.w(LOG_TAG, "checkURL : " + url);

		// Empty input counts as nothing to check and returns true; the false returns mark
		// block-page URLs and duplicates.
		if (url == null || url.length() <= 0) 
		{
			return true;
		}
				
		// URLs carrying this app's package name or its local file folder are the block page
		// itself, so they are not checked again.
		if (url.contains(getApplicationContext().getPackageName()) ||
				url.contains(".tmms_files")) {
			Log.i(LOG_TAG, "showing block page");
			return false;
		}
				
		if (!url.startsWith("http://")&&!url.startsWith("https://")) {
			url = "http://" + url;
		}
		
		Log.d(LOG_TAG, "lastURL: " + lastCheckedUrl + ", lastTS: " + lastRequestTime);

		final long MAX_CHECK_DELAY = 1800;
		final long MAX_SAME_URL_CHECK_DELAY = 1;
		// A check is skipped only when all three hold: the URL matches the last one, under 1000 ms
		// have passed since the last request, and under 1800 ms since lastCheckTime. For example,
		// with the last request at 0, the previous check finished at 100 and the same URL arriving
		// at 600, 600 < 1000 and 500 < 1800, so it is ignored and lastCheckTime becomes 600.
		if (lastCheckedUrl == null || !isSameUrl(url, lastCheckedUrl) ||
				(Math.abs(lastRequestTime - requestTime) >= 1000 * MAX_SAME_URL_CHECK_DELAY) ||
				(Math.abs(checkTime - lastCheckTime) >= MAX_CHECK_DELAY)) {
			lastCheckedUrl = url;
			lastRequestTime = requestTime;
		} else {
			Log.i(LOG_TAG, "ignore duplicate URL");
			lastCheckTime = checkTime;
			return false;
		}

		Log.d(LOG_TAG, "send url to wtp server: " + url);
		
		// The parts are host and path, port, the port-present flag and the scheme-less URL, as
		// built by parseUrlParts.
		String[] urlParts = WtpBlockerHelper.parseUrlParts(url);
		UrlResult urlResult = new UrlResult();

		WtpUrlCheckerImpl mBlock;
		mBlock = new WtpUrlCheckerImpl(getApplicationContext());
		boolean blockResult = mBlock.shouldBlock(urlParts[0], urlParts[1], urlParts[2], urlResult, urlParts[3]);
		lastCheckTime = System.currentTimeMillis();
		
		if(blockResult) 
		{
			Log.d(LOG_TAG, "bblockedflag: " + urlResult.blocked);
			if (urlResult.blocked) 
			{
				//Process repeat interceptor page
				long currentTime = lastCheckTime;

				Log.d(LOG_TAG, "lastRecordTime: " + lastRecordTime + "  lastRecordURL: " + lastRecordUrl + "  current url:" + url + " currentTime: " + currentTime);
				// On the first block lastRecordTime is 0, so the time test passes. Record time and
				// URL are updated on every blocked result, so repeats of the same URL less than
				// 2300 ms apart keep extending the quiet period.
				if(currentTime - lastRecordTime > 2300 || !isSameUrl(url, lastRecordUrl))
				{//Whether the interval is greater than 2.3 seconds or whether the URL is the same. Not the same URL can continue to operation. Also if the interval is more than 2.3 seconds to continue the operation
					Log.d(LOG_TAG, "do history blocked action");
					boolean isFromChrome = true;
					boolean isSamsungBrowser = false;
					
					if(!TextUtils.isEmpty(packageName)) 
					{
						// An empty package leaves the first flag true, and any package other than
						// the three listed also sets it. Only the second listed package sets the
						// second flag.
						isFromChrome = !packageName.equalsIgnoreCase("com.android.browser")
							&&!packageName.equalsIgnoreCase("com.sec.android.app.sbrowser")
							&&!packageName.equalsIgnoreCase("com.htc.sense.browser");
						
						isSamsungBrowser = packageName.equalsIgnoreCase("com.sec.android.app.sbrowser");
					}
										
					WtpBlockerHelper.getInstance(getApplicationContext()).blockUrl(getApplicationContext(), url, urlResult, isFromChrome, false, isSamsungBrowser, packageName);	
				}
				
				//Modify last filtering time and last filtered site
				lastRecordTime = currentTime;
				lastRecordUrl = url;
			}
		}
		else
		{
			Log.d(LOG_TAG, "This url is not blocked!");
		}

		return true;
	}

	private boolean isSameUrl(String url1, String url2)
	{
		if (url1.compareToIgnoreCase(url2) == 0)
		{
			return true;
		}
				
		String strTmp1 = url1;
		String strTmp2 = url2;
		
		if(strTmp1.endsWith("/"))
		{
			strTmp1 = strTmp1.substring(0, strTmp1.length()-1);
		}
		
		if(strTmp2.endsWith("/"))
		{
			strTmp2 = strTmp2.substring(0, strTmp2.length()-1);
		}

		if ( strTmp1.compareToIgnoreCase(strTmp2) == 0)
		{
			return true;
		}

		return false;
	}
	
	/**
	 * The last blocked URL and time, and the last URL sent for checking. All start as null or 0
	 * for each service instance.
	 */
	private String lastRecordUrl;
	private String lastCheckedUrl;
	private long lastRecordTime;
}
