/*
 * Opens the server's app store page in a WebView, behind a progress dialog and a 60-second
 * timeout, and routes link clicks by scheme and host. Webclip and .apk links store the link in
 * jsInterface, then inject JavaScript that reads page attributes and calls back into the
 * interface, which starts the push service. HTTP auth first tries saved credentials once per page
 * load, then asks the user. The timer, authPending and canUseStoredCredentials together decide
 * whether a timeout shows the network error.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.appcontrol.AppInstaller;
import com.pelsavio.tmmssuite.appcontrol.AppPushService;
import com.pelsavio.tmmssuite.appcontrol.EnterpriseSettings;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.enterprise.util.VersionComparator;
import com.pelsavio.tmmssuite.util.jni.TmEncrypt;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class AppStoreWebView extends SherlockFragmentActivity {

	private static final String TAG = LogTagUtil.getLogTag(AppStoreWebView.class);
	
	WebViewEx webView;
	ProgressDialog progressDialog;
	/**
	 * The timer fires once after 60000 ms, which is 60 seconds; its 1000 ms ticks do nothing.
	 */
	private final int timeoutMillis = 60000;
	CountDownTimer timeoutTimer = null;
	
	/**
	 * Set to false after saved credentials are sent once, and reset in onPageFinished. If the
	 * server rejects them and challenges again, the dialog is shown instead of retrying the same
	 * pair forever.
	 */
	boolean canUseStoredCredentials = true;
	/**
	 * Cleared when the auth dialog opens. The next timer expiry then only sets it back to true and
	 * shows no error, so the user's typing time is not treated as a network failure.
	 */
	boolean authPending = true;
	String preferencesName = "share_preference";
	String usernameKey = "AUTH_USERNAME";
	String passwordKey = "AUTH_PASSWORD";
	MyJavaScriptInterface jsInterface = new MyJavaScriptInterface();

	private String domain = null;

	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		domain = EnterpriseSettings.getServerUrl(this, true);

		// With no domain, the activity shows the error and finishes before the layout is set, so
		// webView stays null for onDestroy.
		if (domain == null || domain.length() == 0) {
			Log.e(TAG, "No domain for app store!");
			showNetworkError();
			finish();
			return;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		getSupportActionBar().setTitle(R.string.app_store);

		setContentView(R.layout.appstorewebview);

		webView = (WebViewEx) findViewById(R.id.store_webviw);

		webView.getSettings().setJavaScriptEnabled(true);
		// The name HTMLOUT must match window.HTMLOUT in the javascript: URLs injected below.
		webView.addJavascriptInterface(jsInterface, "HTMLOUT");

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "The url in app store is " + url);
				if (url.startsWith("market://")) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e(TAG, "no activity for viewing market intent");
						Toast.makeText(getApplicationContext(),
								getString(R.string.app_store_external_unavailable),
								Toast.LENGTH_LONG).show();
					}
				} else if (url.startsWith("webclip://")) {
					if (url.indexOf("http//") >= 0)
						url = url.replace("http//", "http://");
					if (url.indexOf("https//") >= 0)
						url = url.replace("https//", "https://");
					jsInterface.setLink(url.substring("webclip://".length()));
					// The link must be stored before this call, because the page's callback into
					// webclip() reads it. The script passes the name and icon attributes of the
					// element with id webclip.
					webView.loadUrl("javascript:window.HTMLOUT.webclip(document.getElementById('webclip').getAttribute('name'), document.getElementById('webclip').getAttribute('icon'));");
				} else if (url.contains(".apk")) { //native app
					jsInterface.setLink(url);
					webView.loadUrl("javascript:window.HTMLOUT.nativeapp(document.getElementById('nativeapp').getAttribute('packagename'));");
				} else if (!isStoreHost(url)) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (Exception e) {
						Log.e(TAG, "no activity for viewing external link");
					}
				} else {
					// The super call returns false, so links on the store's own host load inside
					// the WebView.
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Returning true tells the WebView not to load the URL itself, since it was
				// handled above.
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				webView.onPageUpdated(view);
				dismissProgressDialog();
				cancelTimeout();
				// A completed page re-arms the saved-credential attempt for the next auth
				// challenge.
				canUseStoredCredentials = true;
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				showNetworkError();
			}
			
			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				Log.d(TAG, "onReceivedHttpAuthRequest, host = " + host + ", realm = " + realm);
				showHttpAuthDialog(view, handler, host, realm);
			}
			
			@Override
			public void onReceivedSslError(WebView view,
					final SslErrorHandler sslHandler, SslError sslError) {
					Log.e(TAG, "SSL error in app store: " + sslError);
					// The default WebViewClient behaviour cancels the load, so pages with
					// certificate errors are not shown.
					super.onReceivedSslError(view, sslHandler, sslError);
			}
			
			
			public void onLoadResource(WebView view, String url) {
				webView.onPageUpdated(view);
				super.onLoadResource(view, url);
			};
			
			public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
				webView.onPageUpdated(view);
				super.doUpdateVisitedHistory(view, url, isReload);
			};
			
			public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
				webView.onPageUpdated(view);
				super.onPageStarted(view, url, favicon);
			};
		});
		
		startTimeout();
		showProgressDialog();
		final String url = buildAppStoreUrl(this, domain);
		Log.d(TAG, "url = " + url);
		webView.loadUrl(url);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home button walks back through the WebView's history first and closes the screen
			// only when there is none.
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				finish();
			}
			break;
		}
		return super.onOptionsItemSelected(item);
	};
	
	@SuppressLint("InflateParams")
	private void showHttpAuthDialog(WebView view,
			final HttpAuthHandler handler, String host, String realm) {
		final SharedPreferences sp = this.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
		String username = null;
		String password = null;

		username = sp.getString(usernameKey, null);
		password = sp.getString(passwordKey, null);

		// The registration credentials are used only when both saved values are missing and
		// neither registration value is "N/A". They are copied into these preferences exactly as
		// returned, then passed through decryptStr below like any saved value. If only one key is
		// saved, no fallback happens and the dialog appears.
		if (username == null && password == null) {
			final String u = RegisterSharedPreferencesHandler.getUserName(getApplicationContext());
			final String p = RegisterSharedPreferencesHandler.getPassword(getApplicationContext());
			if (!(u.equals("N/A") || p.equals("N/A"))) {
				username = u;
				password = p;

				SharedPreferences.Editor editor = sp.edit();
				editor.putString(usernameKey, u);
				editor.putString(passwordKey, p);
				editor.commit();
			}
		}

		if (canUseStoredCredentials && username != null && password != null) {
			canUseStoredCredentials = false;
			//Decrypt
			handler.proceed(TmEncrypt.decryptStr(username), TmEncrypt.decryptStr(password));
		} else {
			// Stopping the timer here keeps it from expiring while the dialog waits for input.
			authPending = false;
			cancelTimeout();
			final LayoutInflater inflater = LayoutInflater.from(this);
			final View dialogView = inflater.inflate(R.layout.appstore_auth_dialog, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.appstore_auth_title));
			builder.setView(dialogView);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The timer is restarted for the authenticated request. Because authPending is
					// now false, its first expiry is absorbed rather than reported.
					startTimeout();
					EditText usernameView = (EditText) dialogView.findViewById(R.id.appstore_user);
					EditText passwordView = (EditText) dialogView.findViewById(R.id.appstore_pwd);

					String u = usernameView.getText().toString();
					String p = passwordView.getText().toString();

					//Encrypt
					SharedPreferences.Editor editor = sp.edit();
					// The encrypted forms are saved for the next challenge, while the plain values
					// typed by the user go to the handler.
					editor.putString(usernameKey, TmEncrypt.encryptStr(u, u.length() * 2));
					editor.putString(passwordKey, TmEncrypt.encryptStr(p, p.length() * 2));
					editor.commit();
					
					handler.proceed(u, p);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling fails the request, and the generic network error dialog is shown.
					handler.cancel();
					showNetworkError();
				}
			});
			builder.show();
		}
	}

	/**
	 * Compares only the host, case-insensitively, with the host of the configured domain; scheme
	 * and port are ignored.
	 */
	private boolean isStoreHost(String url) {
		String host = Uri.parse(url).getHost();
		return host != null && host.equalsIgnoreCase(Uri.parse(domain).getHost());
	}

	/**
	 * For a domain D, the result is D followed by /officescan/pls_tmms_cgi/cgiShowApp.dll?ID= and
	 * the device GUID. D is used as given, so a trailing slash in it gives a double slash.
	 */
	public static String buildAppStoreUrl(Context context, String domain) {
		String url = domain + "/officescan/pls_tmms_cgi/cgiShowApp.dll?ID=" + 
				     RegisterSharedPreferencesHandler.getDeviceGuid(context);
		return url;
	}
	
	private void showNetworkError() {
		// The spinner is dismissed first so it does not stay over the error dialog.
		dismissProgressDialog();
		final Bundle bundle = new Bundle();
        bundle.putInt("title", R.string.network_error_title);
        bundle.putInt("message", R.string.no_network);
        bundle.putInt("dialogType", 1);
		showErrorDialog(bundle);
	}

	private void startTimeout() {
		// Each call creates and starts a new timer and keeps only the latest in timeoutTimer, so
		// cancelTimeout stops only that one.
		timeoutTimer = new CountDownTimer(timeoutMillis, 1000) {
			public void onFinish() {
				if (authPending) {
					showNetworkError();
				} else {
					authPending = true;
				}
			}

			@Override
			public void onTick(long millisUntilFinished) {
				//Do nothing
			}
		}.start();
	}

	private void cancelTimeout() {
		// The catch also absorbs the NullPointerException when no timer was started, as in
		// onDestroy after the early finish in onCreate.
		try {
			timeoutTimer.cancel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		// The web view is cleared before the activity is torn down.
		clearWebView();
		super.onDestroy();

		cancelTimeout();
	}
	
	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.wait));
		progressDialog.setIndeterminate(true);
		progressDialog.setCanceledOnTouchOutside(false);
		// Back cancels the dialog, and the cancel listener then closes the whole screen rather
		// than leaving a half-loaded page.
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		try {
			progressDialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void dismissProgressDialog() {
		// The null and isShowing checks make repeated calls harmless, since onPageFinished runs
		// for every page.
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
				progressDialog = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private void showErrorDialog(Bundle args) {
		try {
			// Showing a fragment can throw once the activity state is saved, so the error dialog
			// is dropped rather than crashing.
			TmmsDialogFragment.newInstance(args).show(getSupportFragmentManager(), "dialog");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void clearWebView() {
		// The web view is never created when no domain is configured
		if (webView == null) {
			return;
		}
		webView.clearHistory();
		webView.clearCache(true);
		webView.loadUrl("about:blank");
	}

	private class MyJavaScriptInterface {
		private String link = null;

		public void setLink(String s) {
			link = s;
		}

		@JavascriptInterface
		public void webclip(String name, String icon) {
			Log.d(TAG, "webclip's name: " + name + " icon's url: " + icon);

			if (link == null) {
				Log.e(TAG, "webclip link is null!");
			} else {
				// A relative icon is resolved against the server. For example, "../img/a.png"
				// becomes domain + "/officescan/img/a.png?ID=" + GUID, because substring(2) drops
				// only the two dots.
				if (icon != null && icon.startsWith(".."))
					icon = domain + "/officescan" + icon.substring(2) + "?ID="
							+ RegisterSharedPreferencesHandler.getDeviceGuid(AppStoreWebView.this);

				AppPushService.startWebClipPush(AppStoreWebView.this, name, link, icon);
			}
		}

		@JavascriptInterface
		public void nativeapp(String packageName) {
			Log.d(TAG, "native app's package name: " + packageName);
			if (link == null) {
				Log.e(TAG, "native app link is null!");
			} else {
				AppPushService.startStoreAppPush(AppStoreWebView.this, packageName, link);
			}
		}

		//download_complete, install_cancel, install_confirmed
		//download_error, install_completed
		@JavascriptInterface
		public String queryInstallState(String packageName) {
			// The stored stage is an enum ordinal, so reordering Stage changes what saved values
			// mean. Null is returned when the key is absent or the value matches no stage.
			String status = null;
			SharedPreferences sharedPreferences = AppInstaller.UpgradeInstaller.getPrefs(AppStoreWebView.this);
			String key = AppInstaller.UpgradeInstaller.getUpgradeKey(packageName);
			if (sharedPreferences.contains(key)) {
				int stage = sharedPreferences.getInt(key, -1);
				if (stage == AppInstaller.UpgradeInstaller.Stage.UNKNOWN_STAGE.ordinal()) {
					status = "unknown_state";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.DOWNLOADING.ordinal()) {
					status = "downloading";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.DOWNLOAD_COMPLETE.ordinal()) {
					status = "download_complete";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.INSTALL_CANCEL.ordinal()) {
					status = "install_cancel";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.INSTALL_CONFIRMED.ordinal()) {
					status = "install_confirmed";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.INSTALL_COMPLETED.ordinal()) {
					status = "install_completed";
				} else if (stage == AppInstaller.UpgradeInstaller.Stage.DOWNLOAD_ERROR.ordinal()) {
					status = "download_error";
				}
			}
			return status;
		}

		@JavascriptInterface
		public String queryAppState(String packageName, String versionName) {
			String status;
			// Returns "uninstall" when the package is not found. Otherwise it returns "outdate" if
			// the installed versionName compares lower than the requested one, else "uptodate". If
			// the comparison throws, the result stays "installed".
			boolean installed = true;
			PackageInfo packageInfo = null;
			PackageManager pm = AppStoreWebView.this.getPackageManager();
			try {
				packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
				e.printStackTrace();
			}
			if (installed) {
				status = "installed";
				try {
					if (VersionComparator.compareVersions(packageInfo.versionName, versionName) < 0)
						status = "outdate";
					else
						status = "uptodate";
				} catch (Exception e) {
				}
			} else {
				status = "uninstall";
			}
			return status;
		}

		//download_complete, install_cancel, download_error, install_confirmed, install_completed
		@JavascriptInterface
		public void removeAppSp(String packageName) {
			SharedPreferences sharedPreferences = AppInstaller.UpgradeInstaller.getPrefs(AppStoreWebView.this);
			String key = AppInstaller.UpgradeInstaller.getUpgradeKey(packageName);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// The commit runs even when the key was absent, in which case nothing changes.
			if (sharedPreferences.contains(key)) {
				editor.remove(key);
			}
			editor.commit();
		}

		@JavascriptInterface
		public void showToast(String message) {
			Toast.makeText(AppStoreWebView.this, message, Toast.LENGTH_SHORT).show();
		}
	}
}
