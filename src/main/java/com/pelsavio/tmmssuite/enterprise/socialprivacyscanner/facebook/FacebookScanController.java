/*
 * Drives a shared WebView through the social site's settings pages and hands each finished page to
 * whichever WebViewManager the builder installed last; that manager injects the helper script and
 * calls one of its functions to scan privacy settings, change one setting or log out. The manager
 * reference is static and the page client forwards every load and error to it, so setManager must
 * run before pages load and before stop. builder() resets the manager, settings and listeners, so
 * each task is configured from scratch. Page listeners are called as soon as a script is injected
 * or a redirect issued, not when the script finishes.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Drives a WebView through Facebook pages; the WebViewManager subclasses
 * inject javascript into the webview to scan, configure settings or log out.
 */
@SuppressLint("JavascriptInterface")
public class FacebookScanController {
	private final static String TAG = LogTagUtil.getLogTag(FacebookScanController.class);
	/**
	 * Static, so every controller and its page client share the one manager; the builder
	 * constructor clears it.
	 */
	private static WebViewManager manager;

	private Map<String, Object> settings = new HashMap<String, Object>();
	private Context context;
	private WebView webView;
	/**
	 * Static and set after the manager handles each finished page, so inside onPageLoaded it still
	 * holds the previous page's URL; SettingConfigManager.start falls back on it when the view has
	 * no URL.
	 */
	public static String currentUrl = "";

	private FacebookScanController.PreScanListener preScanListener = null;
	private FacebookScanController.PageFinishedListener pageFinishedListener = null;
	private FacebookScanController.ErrorListener errorListener = null;

	private Handler handler;
	private ScanWebViewClient webViewClient;

	public interface PreScanListener {
		void onBeforeScan();
	}

	public interface PageFinishedListener {
		void onPageFinished(String message);
	}

	public interface ErrorListener {
		void onReceivedError(int errorCode, String description, String failingUrl);
	}

	public FacebookScanController(Context c, WebView v, Handler h) {
		this.context = c;
		this.webView = v;
		this.handler = h;

		// Cookies are accepted and synced so the login session carries across the page loads that
		// the managers chain.
		WebViewManager.init(context);
	    CookieManager.getInstance().setAcceptCookie(true);
	    CookieSyncManager.createInstance(c);
	    CookieSyncManager.getInstance().sync();

		webViewClient = new ScanWebViewClient();

		Log.i(TAG, "FacebookScanController constructing");
	}

	public ScanControllerBuilder builder() {
		return new ScanControllerBuilder();
	}

	public class ScanControllerBuilder {
		private ScanControllerBuilder() {
			manager = null;
			settings.clear();
			preScanListener = null;
			pageFinishedListener = null;
			errorListener = null;

			Log.i(TAG, "FacebookScanController builder constructing");
		}

		public ScanControllerBuilder setManager(WebViewManager m) {
			manager = m;
			manager.setHandler(handler);
			manager.setWebView(webView, webViewClient);
			return this;
		}

		public ScanControllerBuilder putSetting(String key, Object value) {
			settings.put(key, value);
			return this;
		}

		public ScanControllerBuilder setPreScanListener(PreScanListener l) {
			preScanListener = l;
			return this;
		}

		public ScanControllerBuilder setPageFinishedListener(PageFinishedListener l) {
			pageFinishedListener = l;
			return this;
		}

		public ScanControllerBuilder setErrorListener(ErrorListener l) {
			errorListener = l;
			return this;
		}

		/**
		 * Cancels any load in progress, then begins the current manager's task, so setManager must
		 * come first.
		 */
		public void stop() {
			webView.stopLoading();
			manager.start();
		}
	}

	/**
	 * Routes page-finished and error events to the current manager; page starts are only logged.
	 */
	private class ScanWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.i(TAG, "'" + url + "' loading");
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i(TAG, "'" + url + "' loaded");
			manager.onPageLoaded(url);
			currentUrl = url;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Log.e(TAG, "Url: " + failingUrl + "  errorCode:" + errorCode + "  " + description);
			manager.onError(errorCode, description, failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	// In the managers below, webView and helperScript are the fields inherited from WebViewManager.
	public class PrivacyScanManager extends WebViewManager {
		@Override
		public void start() {
			if (preScanListener != null) {
				preScanListener.onBeforeScan();
			}

			// Loads the mobile settings page; onPageLoaded then picks the scan for whichever page
			// the site actually lands on.
			webView.loadUrl("https://m.facebook.com/settings/");
		}

		@SuppressLint("NewApi")
		@Override
		public void onPageLoaded(String url) {
			// The desktop privacy settings page, or a login page that returns to it, runs the
			// desktop scan. Hosts other than these and the mobile one are only logged, and no
			// listener is told.
			if (url.equals("https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu") ||
					url.equals("http://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu") ||
					url.equals("https://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu")) {
				Log.i(TAG, "scan privacy");
				// evaluateJavascript exists from API 19; older versions run script through
				// javascript: URLs. The helper script goes first so the trigger function is
				// defined when it is called.
				if (Build.VERSION.SDK_INT < 19) {
					webView.loadUrl(helperScript);
					webView.loadUrl("javascript:TriggerScan();");
				} else {
					webView.evaluateJavascript(helperScript, null);
					webView.evaluateJavascript("javascript:TriggerScan();", null);
				}

				if (pageFinishedListener != null) {
					pageFinishedListener.onPageFinished("");
				}
			} else if (url.startsWith("http://m.facebook.com/") || url.startsWith("https://m.facebook.com/")) {
				Log.i(TAG, "not correct url, redirct to mFB");
				disableDesktopSite();

				if (url.startsWith("https://m.facebook.com/settings/") ||
						url.startsWith("http://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr") ||
						url.startsWith("https://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr")) {
					Log.i(TAG, "scan mFB privacy");
					if (Build.VERSION.SDK_INT < 19) {
						webView.loadUrl(helperScript);
						webView.loadUrl("javascript:TriggerMFBScan();");
					} else {
						webView.evaluateJavascript(helperScript, null);
						webView.evaluateJavascript("javascript:TriggerMFBScan();", null);
					}

					if (pageFinishedListener != null) {
						pageFinishedListener.onPageFinished("");
					}
				} else {
					// Any other mobile page is sent to the mobile settings page, whose load comes
					// back here and matches the scan branch above, since its URL starts with the
					// settings prefix.
					webView.loadUrl("https://m.facebook.com/settings/");

					if (pageFinishedListener != null) {
						pageFinishedListener.onPageFinished("");
					}
				}
			} else {
				Log.i(TAG, "not match setting page " + url);
			}
		}

		@Override
		public void onError(int errorCode, String description, String failingUrl) {
			Log.i(TAG, "privacy error occur! " + description);

			if (errorListener != null) {
				errorListener.onReceivedError(errorCode, description, failingUrl);
			}
		}
	}

	public class LogoutManager extends WebViewManager {
		@Override
		public void start() {
			// No URL means nothing is loaded yet: the desktop privacy page is opened, and
			// onPageLoaded injects logout once it arrives. Already being on the logout page means
			// the task is done.
			String url = webView.getUrl();
			Log.d(TAG, "current url: " + url);

			if (url != null) {
				if (url.equals("http://www.facebook.com/logout.php")) {
					if (pageFinishedListener != null) {
						pageFinishedListener.onPageFinished("");
					}
				} else {
					webView.loadUrl(helperScript);
					webView.loadUrl("javascript:logout();");
				}
			} else {
				webView.loadUrl("https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu");
			}
		}

		@Override
		public void onPageLoaded(String url) {
			// A URL containing stype=lo, or the logout page, counts as logged out;
			// clearCache(true) also removes cached files on disk.
			if (url.indexOf("stype=lo") != -1 || url.equals("http://www.facebook.com/logout.php")) {
				Log.i(TAG, "logout sucess");

				webView.clearFormData();
				webView.clearHistory();
				webView.clearCache(true);

				if (pageFinishedListener != null) {
					pageFinishedListener.onPageFinished("");
				}
			} else if (url.equals("https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu")) {
				// The desktop privacy page opened by start is where logout is injected.
				webView.loadUrl(helperScript);
				webView.loadUrl("javascript:logout();");
			}
		}

		@Override
		public void onError(int errorCode, String description, String failingUrl) {
			Log.i(TAG, "logout error occur! " + description);

			if (errorListener != null) {
				errorListener.onReceivedError(errorCode, description, failingUrl);
			}
		}
	}

	public class SettingConfigManager extends WebViewManager {
		/**
		 * Keys into the settings map filled by putSetting; their values must be Strings, since
		 * they are cast when read.
		 */
		public final String itemIdKey = "itemId";
		public final String currentKey = "current";

		@Override
		public void start() {
			String url = webView.getUrl();
			Log.d(TAG, "current url: " + url);

			if (url != null) {
				String itemId = (String) settings.get(itemIdKey);
				String current = (String) settings.get(currentKey);

				webView.loadUrl(helperScript);

				if (url.startsWith("http://m.facebook.com/") || url.startsWith("https://m.facebook.com/")) {
					Log.d(TAG, "SetMFBPSetting");
					// itemId is quoted as a script string but current is spliced in bare, so
					// current must be a valid script expression: itemId abc with current 1 yields
					// SetMFBPSetting('abc',1). A missing key is written as null.
					webView.loadUrl("javascript:SetMFBPSetting('" + itemId + "'," + current + ")");
				} else {
					Log.d(TAG, "SetFBPSetting");
					webView.loadUrl("javascript:SetFBPSetting('" + itemId + "'," + current + ")");
				}
			} else {
				// With no page in the view, the last URL any controller finished on picks the
				// start: after a mobile page, disableDesktopSite is called and the desktop privacy
				// page loaded; otherwise the mobile settings page is loaded.
				if (currentUrl.startsWith("http://m.facebook.com/") ||
					currentUrl.startsWith("https://m.facebook.com/")) {
					disableDesktopSite();
					webView.loadUrl("https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu");
				} else {
					webView.loadUrl("https://m.facebook.com/settings/");
				}
			}
		}

		@Override
		public void onPageLoaded(String url) {
			String itemId, current;

			// Mirrors PrivacyScanManager's branches but calls the setting functions with the
			// stored item and value; here the mobile settings page must match exactly, so other
			// settings subpages are redirected to it.
			if (url.equals("https://www.facebook.com/settings/?tab=privacy&privacy_source=settings_menu") ||
				url.equals("http://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu") ||
				url.equals("https://www.facebook.com/login.php?next=https%3A%2F%2Fwww.facebook.com%2Fsettings%2F%3Ftab%3Dprivacy%26privacy_source%3Dsettings_menu")) {
				itemId = (String) settings.get(itemIdKey);
				current = (String) settings.get(currentKey);

				webView.loadUrl(helperScript);
				webView.loadUrl("javascript:SetFBPSetting('" + itemId + "'," + current + ")");

				if (pageFinishedListener != null) {
					pageFinishedListener.onPageFinished("");
				}
			} else if (url.startsWith("http://m.facebook.com/") ||
					   url.startsWith("https://m.facebook.com/") ||
					   url.startsWith("https://www.facebook.com/settings?ref=mb&drop")) {
				Log.i(TAG, "config setting but not correct url, redirct to mFB");
				itemId = (String) settings.get(itemIdKey);
				current = (String) settings.get(currentKey);

				if (url.equals("https://m.facebook.com/settings/") ||
					url.startsWith("http://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr") ||
					url.startsWith("https://m.facebook.com/login.php?next=https%3A%2F%2Fm.facebook.com%2Fsettings%2F&refsrc=http%3A%2F%2Fm.facebook.com%2Fsettings%2F&_rdr")) {
					Log.i(TAG, "config mFB privacy");

					webView.loadUrl(helperScript);
					webView.loadUrl("javascript:SetMFBPSetting('" + itemId + "'," + current + ")");

					if (pageFinishedListener != null) {
						pageFinishedListener.onPageFinished("");
					}
				} else {
					disableDesktopSite();
					webView.loadUrl("https://m.facebook.com/settings/");

					if (pageFinishedListener != null) {
						pageFinishedListener.onPageFinished("");
					}
				}
			} else {
				// Any other page is reported as url_not_found instead of being ignored as the scan
				// does.
				if (pageFinishedListener != null) {
					pageFinishedListener.onPageFinished("url_not_found");
				}
			}
		}

		@Override
		public void onError(int errorCode, String description, String failingUrl) {
			// Errors are only logged; unlike the other managers, the error listener is not called.
			Log.i(TAG, "config setting error occur! " + description);
		}
	}

}
