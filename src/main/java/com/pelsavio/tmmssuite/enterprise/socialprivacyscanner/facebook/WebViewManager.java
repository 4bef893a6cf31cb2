package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One step of the scan flow on the shared WebView: start() loads a page, onPageLoaded(url) runs
 * the pattern's javascript on it, onError reports a failed load. The javascript comes from the
 * pattern files that UpdateManager installs and updates; init reads them once per process.
 */
public abstract class WebViewManager {
	private final static String TAG = LogTagUtil.getLogTag(WebViewManager.class);

	/**
	 * Name under which the pattern's javascript reaches JScriptNotifyHandler.
	 */
	public static final String NOTIFY_INTERFACE = "fpsa_notify";

	private static String jsLib = "javascript:";
	private static String patternLib = "javascript:";

	protected WebView webView;
	/**
	 * The scanner and fixer library as a javascript: URL, so it runs through loadUrl and, the
	 * prefix being a label, through evaluateJavascript as well.
	 */
	protected String helperScript = patternLib;
	protected Handler handler;

	public static synchronized void init(Context context) {
		UpdateManager.getInstance(context);
		jsLib = "javascript:" + readScripts(UpdateManager.getFpsaJsPath());
		patternLib = "javascript:" + readScripts(UpdateManager.getJQueryPath(), UpdateManager.getJsonJsPath(),
				UpdateManager.getSprintfPath(), UpdateManager.getPSEngineContextHelperPath(),
				UpdateManager.getPSEnginePUtilPath(), UpdateManager.getFacebookConstantsPath(),
				UpdateManager.getFacebookScannerHelperPath(), UpdateManager.getFacebookScannerPath(),
				UpdateManager.getFacebookFixerHelperPath(), UpdateManager.getFacebookFixerPath(),
				UpdateManager.getMFacebookConstantsPath(), UpdateManager.getMFacebookScannerHelperPath(),
				UpdateManager.getMFacebookScannerPath(), UpdateManager.getMFacebookFixerHelperPath(),
				UpdateManager.getMFacebookFixerPath());
	}

	/**
	 * The page library (account lookup and login notice) as a javascript: URL.
	 */
	public static String getJsLib() {
		return jsLib;
	}

	private static String readScripts(String... paths) {
		StringBuilder sb = new StringBuilder();
		for (String path : paths) {
			File file = new File(path);
			if (!file.isFile()) {
				Log.w(TAG, "pattern file missing: " + path);
				continue;
			}
			InputStream in = null;
			try {
				in = new FileInputStream(file);
				byte[] data = new byte[(int) file.length()];
				int off = 0;
				int n;
				while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
					off += n;
				}
				sb.append(new String(data, 0, off, "UTF-8")).append('\n');
			} catch (IOException e) {
				Log.e(TAG, "cannot read " + path, e);
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return sb.toString();
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public void setWebView(WebView view, WebViewClient client) {
		this.webView = view;
		this.helperScript = patternLib;
		view.getSettings().setJavaScriptEnabled(true);
		view.addJavascriptInterface(new JScriptNotifyHandler(), NOTIFY_INTERFACE);
		view.setWebViewClient(client);
	}

	/**
	 * Goes back to the WebView's own (mobile) user agent, so the site serves its mobile pages.
	 */
	protected void disableDesktopSite() {
		webView.getSettings().setUserAgentString(null);
	}

	public abstract void start();

	public abstract void onPageLoaded(String url);

	public abstract void onError(int errorCode, String description, String failingUrl);
}
