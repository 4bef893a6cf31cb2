/*
 * Drives a Facebook privacy scan inside a WebView. When the network is up, onResume clears
 * cookies, shows the mobile login page in storeWebView and creates a FacebookScanController on the
 * shared WebViewControl view. It watches page URLs and JavaScript callbacks to detect a finished
 * login and to collect the account name, then hands over to the settings-fetch task. Progress and
 * results come back as messages to messageHandler, which shows FacebookScanActivity with the
 * result bundle. Broadcasts carrying a "message" extra report progress, and a connectivity
 * broadcast from NoNetworkActivity resumes whichever step scanState says was interrupted.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.FacebookScanController;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.JScriptNotifyHandler;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.facebook.WebViewManager;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.ui.FacebookScanActivity;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.update.UpdateManager;
import com.pelsavio.tmmssuite.enterprise.socialprivacyscanner.util.PreferencesHelper;
import com.pelsavio.tmmssuite.tracker.TrackedActivity;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.IOException;

public class MainActivity extends TrackedActivity {
	private static final String TAG = LogTagUtil.getLogTag(MainActivity.class);

	enum ScanState {
		INIT, PRIVACY, SCAN
	}

	FacebookScanController scanController;

	/**
	 * Static flag, set in onCreate and cleared in onDestroy; canShowUi uses it to decide whether
	 * dialogs or finish() are still allowed.
	 */
	private static boolean active = false;
	ScanState scanState = ScanState.INIT;
	AsyncTask<Void, Void, Void> asyncTask;
	Button button = null;

	public WebView webView = null;
	public WebView storeWebView = null;
	/**
	 * While true, every onResume restarts the login flow; it is cleared once the home page or the
	 * login page finishes loading.
	 */
	private boolean loginFlowStarted = true;
	/**
	 * Set on any load error and never reset in this class, so after a failure progress dialogs are
	 * suppressed and openSettingsPage returns at once.
	 */
	private boolean pageLoadFailed = false;
	/** URL of the page most recently started in storeWebView. */
	private volatile String currentPageUrl;
	private ProgressDialog progressDialog;

	/**
	 * Receives messages from the scan controller and JScriptNotifyHandler, both given this handler
	 * in onResume, and from the fpsa_js bridge. 2 only logs a settings update, 3 carries the scan
	 * result bundle, and 4 signals a login detected by page script.
	 */
	Handler messageHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			Log.d(TAG, "msg id: " + msg.what);
			switch (msg.what) {
			case JScriptNotifyHandler.UPDATE_SETTING_TASK:
				Bundle b = msg.getData();
				String updateSetting = b.getString("updatesetting");
				Log.i(TAG, "setting has updated: " + updateSetting);
				break;
			case JScriptNotifyHandler.SCAN_TASK:
				// Tells progress listeners to close before the result page opens.
				Intent dismiss = new Intent(
						Intent.ACTION_MAIN)
						.putExtra(
								"message",
								"dismiss");
				sendBroadcast(dismiss);
				Bundle result = msg.getData();

				dismissProgress();
				gotoResultPage(result);
				break;
			case JScriptNotifyHandler.LOGGED_TASK:
				// Hides the login view and starts the settings fetch with the login progress
				// screen, then shows the action bar that goLogin hid.
				storeWebView.setVisibility(View.GONE);
				openSettingsPage(true);
				getSupportActionBar().show();
			}

		}
	};

	private void initUpdateManager() {
		Log.d(TAG, "init update manager");
		try {
			UpdateManager.installOrUpdatePattern(this);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_scanner_main);

		active = true;

		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setTitle(R.string.title_activity_main);
			bar.setIcon(R.drawable.icon_logo_mobilesecurity);
		}

		// initialize update manager
		initUpdateManager();

		// Without a connection, NoNetworkActivity is shown; it later broadcasts the connectivity
		// action that connectivityReceiver handles.
		if (!hasNetwork()) {
			Log.d(TAG, "no network on MainActivity");
			startActivity(new Intent(MainActivity.this, NoNetworkActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Log.i(TAG, "Resume FPSA");
		if (loginFlowStarted) {
			com.facebook.Settings.publishInstallAsync(
					getApplicationContext(),
					MainActivity.this
							.getString(R.string.facebook_id));
			if (!hasNetwork()) {
				Log.i(TAG, "Resume - no network");
				startActivity(new Intent(MainActivity.this,
						NoNetworkActivity.class).setFlags(
						Intent.FLAG_ACTIVITY_CLEAR_TOP));
			} else {
				IntentFilter filter = new IntentFilter(
						"com.pelsavio.network.action.connectivity");
				// Registered only on this branch, which is why onDestroy wraps the unregister in a
				// try block.
				registerReceiver(connectivityReceiver, filter);

				setupWebView();

				// The scan controller uses the shared hidden WebView from WebViewControl, not
				// storeWebView, which is the visible login view.
				webView = WebViewControl.getInstance(this);

				scanController = new FacebookScanController(this, webView,
						messageHandler);
				JScriptNotifyHandler.setCallbackHandler(messageHandler);

				goLogin();
			}
		}

	}

	@Override
	protected void onDestroy() {
		active = false;

		if (asyncTask != null) {
			asyncTask.cancel(true);
		}

		Intent dismiss = new Intent(
				Intent.ACTION_MAIN).putExtra(
				"message", "dismiss");
		sendBroadcast(dismiss);

		// unregisterReceiver throws IllegalArgumentException when onResume never registered the
		// receiver, such as on the no-network path; that case is swallowed here.
		try{
		unregisterReceiver(connectivityReceiver);
		}catch (Exception e){
			
		}
		super.onDestroy();

	}

	/**
	 * Handles the broadcast NoNetworkActivity sends when the network returns. In INIT it restarts
	 * login; in PRIVACY or SCAN it refetches settings without reopening the login progress screen.
	 */
	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.pelsavio.network.action.connectivity".equals(action)) {
				Log.i(TAG, "receive recovery action: " + scanState);
				switch (scanState) {
				case INIT:
					goLogin();
					break;

				case PRIVACY:
				case SCAN:
					openSettingsPage(false);
					break;
				}

			}
		}
	};

	@Override
	public void onBackPressed() {
		// Clears form data, history and cache of the shared scan WebView before leaving, then asks
		// FINISH listeners to close only the license screen.
		webView.clearFormData();
		webView.clearHistory();
		webView.clearCache(true);

		sendBroadcast(new Intent(
				"android.intent.action.FINISH").putExtra(
				"action",
				"onlyFinishLicense"));
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	/**
	 * Reuses one dialog instance; exceptions are swallowed because showing a dialog for a window
	 * that is no longer attached can throw.
	 */
	private void showProgress(String msg) {
		try {
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", msg, true,
						false);
			} else {
				progressDialog.show();
			}
		} catch (Exception e) {
		}
	}

	private void dismissProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			try {
				progressDialog.dismiss();
			} catch (Exception e) {
			}

		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	private void setupWebView() {

		String jsLib = WebViewManager.getJsLib();

		storeWebView = (WebView) findViewById(R.id.store_webviw);
		storeWebView.getSettings().setUseWideViewPort(true);
		storeWebView.getSettings().setLoadWithOverviewMode(false);
		storeWebView.getSettings().setJavaScriptEnabled(true);

		Utils.removeSearchBoxBridge(storeWebView);

		CookieManager cm = CookieManager.getInstance();
		// Removing all cookies makes each login attempt start from a signed-out session.
		cm.removeAllCookie();
		cm.setAcceptCookie(true);

		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();

		// Exposed to page script as fpsa_js. Its methods run off the UI thread, so notifyLoggedIn
		// posts message 4 instead of touching views directly.
		class JsObject {
			@JavascriptInterface
			public void notifyLoginAccount(String acc) {
				Log.i(TAG, "notifyLoginAccount: " + acc);
				if (!isTrustedPage()) {
					return;
				}
				// Empty names are ignored, so BackToFPSA keeps treating the account as unknown.
				if(!TextUtils.isEmpty(acc)){
					PreferencesHelper.getInstance(getApplicationContext())
					.putString("logingAcc",
							acc);
				}
				
			}

			@JavascriptInterface
			public void notifyLoggedIn() {
				Log.i(TAG, "notifyLoggedIn");
				if (!isTrustedPage()) {
					return;
				}
				messageHandler.sendEmptyMessage(JScriptNotifyHandler.LOGGED_TASK);
			}

		}
		storeWebView.addJavascriptInterface(new JsObject(), "fpsa_js");

		storeWebView.requestFocus(View.FOCUS_DOWN);
		// Requesting focus on touch down and up lets text fields in the page receive keyboard
		// input; returning false leaves the touch to the WebView.
		storeWebView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		storeWebView.setWebViewClient(new WebViewClient() {

			private void loadJsLib() {
				// evaluateJavascript needs API 19; older versions fall back to loadUrl with the
				// same string.
				if (Build.VERSION.SDK_INT >= 19) {
					storeWebView.evaluateJavascript(jsLib,
							new ValueCallback<String>() {
								@Override
								public void onReceiveValue(String s) {
									Log.i(TAG, "onReceiveValue value=" + s);
								}
							});
				} else {
					storeWebView.loadUrl(jsLib);
				}
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.d(TAG, "onPageStarted - " + url);
				currentPageUrl = url;
				// Progress is shown only while the login view is visible and no load has failed.
				if (storeWebView.getVisibility() != View.GONE&&!pageLoadFailed) {
					showProgress(getString(R.string.wv_loading));
				}
				
				// Checked on page start so a post-login URL redirects at once, before it finishes
				// loading.
				CheckURL(url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d(TAG, "shouldOverrideUrlLoading - " + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d(TAG, "OnPageFinished - " + url);

				dismissProgress();
				// Home page loaded: the library is injected and BackToFPSA decides the next step.
				// Clearing loginFlowStarted stops later resumes from restarting login.
				if (url.equals("https://m.facebook.com/")) {
					Log.d(TAG, "check if already signed in");
					loadJsLib();

					BackToFPSA();
					loginFlowStarted = false;
				} else if (url.contains("https://m.facebook.com/settings/email/")) {
					Log.d(TAG, "account page loaded");
					
					// Injects the library, runs GetAccount() in the page, then reloads the home
					// page, whose finish calls BackToFPSA again.
					loadJsLib();
					storeWebView.loadUrl("javascript:GetAccount()");
					
					storeWebView.loadUrl("https://m.facebook.com/");
				} else if (url.equals("https://m.facebook.com/login.php")) {
					loginFlowStarted = false;
				}
			}

			@SuppressLint("NewApi")
			private void BackToFPSA() {
				    // With no stored account it opens the email settings page, which leads back
				    // here through the home page. Once an account is stored it moves to the
				    // settings fetch and hides the login view.
				    String account=PreferencesHelper.getInstance(getApplicationContext()).getStringWithDefault("logingAcc", null);
				    if(TextUtils.isEmpty(account)){
				    	storeWebView.loadUrl("https://m.facebook.com/settings/email/");
				    }else{
				    	openSettingsPage(true);
				    	storeWebView.setVisibility(View.GONE);
				    	getSupportActionBar().show();
				    }
			}

			private void CheckURL(String url) {
				Log.d(TAG, "CheckURL= " + url);
				if (url.indexOf("add_friend.php") != -1) {
					BackToFPSA();
				} else if (url.indexOf("home.php?refsrc") != -1) {
					BackToFPSA();
				} else if (url.indexOf("home.php?_dmr") != -1) {
					BackToFPSA();
				} else if (url.equals("http://m.facebook.com/?_rdr")
						|| url.equals("https://m.facebook.com/login.php")) {
					// do nothing
				} else if (url.startsWith("http://m.facebook.com/home.php?refsrc")
						|| url.startsWith("http://m.facebook.com/download.php")
						|| url.startsWith("http://m.facebook.com/home.php")
						|| url.equals("http://www.facebook.com/")
						|| url.equals("https://www.facebook.com/?sk=welcome")
						|| url.equals("http://www.facebook.com/?sk=welcome")
						|| url.startsWith("https://m.facebook.com/home.php")) {
					Log.i(TAG, "manual login sucess");
					BackToFPSA();
				}
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Marking the failure also blocks later openSettingsPage calls; the dialog choice
				// depends on whether any network is connected.
				pageLoadFailed = true;
				if (!hasNetwork()) {
					showNoNetworkDialog();

				} else {
					showErrorDialog();
				}

			}
		});
	}

	@SuppressLint("NewApi")
	private void goLogin() {
		Log.i(TAG, "flow - go login");
		// The action bar stays hidden while the login page fills the screen; message 4 and
		// BackToFPSA show it again.
		getSupportActionBar().hide();
		
		storeWebView.loadUrl("https://m.facebook.com/login.php");
		storeWebView.setVisibility(View.VISIBLE);
	}

	private void openSettingsPage(boolean showLogin) {
		Log.i(TAG, "flow - setting page");
		// After a load failure an error dialog is already up, so no fetch is started.
		if (pageLoadFailed) {
			return;
		}

		scanState = ScanState.PRIVACY;
		if (showLogin) {
			startActivity(new Intent(MainActivity.this,
					LoginProgressActivity.class)
					.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		}
		 sendBroadcast(new Intent(
		 Intent.ACTION_MAIN).putExtra(
		 "message",
		 "fetching_settings"));
	
		// Builds the controller request that loads the settings page; its finish moves scanState
		// to SCAN and broadcasts "privacy", and its errors lead to the same dialogs as login
		// errors.
		scanController.builder().setManager(scanController.new PrivacyScanManager())
				.setPageFinishedListener(new FacebookScanController.PageFinishedListener() {

					@Override
					public void onPageFinished(String url) {
						Log.i(TAG, "flow - trigger scan");
						scanState = ScanState.SCAN;
						
						Intent intent = new Intent(
								Intent.ACTION_MAIN).putExtra(
								"message",
								"privacy");
						sendBroadcast(intent);

					}
				})
				.setErrorListener(new FacebookScanController.ErrorListener() {

					@Override
					public void onReceivedError(int errorCode,
							String description, String failingUrl) {
						Log.i(TAG, "onReceivedError...");
						pageLoadFailed = true;
						if (!hasNetwork()) {
							showNoNetworkDialog();

						} else {
							showErrorDialog();
						}

					}
				}).stop();

	}

	private void gotoResultPage(Bundle result) {
		Log.d(TAG, "goPrivacyResultPage");
		// Resets the state so a later connectivity broadcast would restart login, then tells
		// FINISH listeners to close all screens before opening the result screen.
		scanState = ScanState.INIT;
		setResult(1);
		sendBroadcast(new Intent(
				"android.intent.action.FINISH").putExtra(
				"action",
				"finishAll"));
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), FacebookScanActivity.class);
		intent.putExtra("bundle", result);
		startActivity(intent);

		// finish() is skipped when the activity is already finishing or destroyed.
		if (canShowUi()) {
			finish();
		}
	}

	private boolean hasNetwork() {
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return (info != null && info.isConnected()) ? true : false;
	}

	/**
	 * Not cancelable, so OK is the only way out: it reports result 1, dismisses progress, opens
	 * WelcomeActivity flagged as coming from an error, and finishes.
	 */
	private void showNoNetworkDialog() {
		if (canShowUi()) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setTitle(getString(R.string.no_network_title))
					.setMessage(getString(R.string.no_network_content))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									setResult(1);
									Intent dismiss = new Intent(
											Intent.ACTION_MAIN).putExtra(
											"message", "dismiss");
									sendBroadcast(dismiss);
									goWelcome();
									dialog.dismiss();
									if (canShowUi()) {
										finish();
									}
								}
							}).show();
		}
	}

	private void showErrorDialog() {
		if (canShowUi()) {
			new AlertDialog.Builder(this)
					.setCancelable(false)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.errorMsgDialogMsg))
					.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int arg1) {
									setResult(1);
									Intent dismiss = new Intent(
											Intent.ACTION_MAIN).putExtra(
											"message", "dismiss");
									sendBroadcast(dismiss);
									goWelcome();
									dialog.dismiss();
									if (canShowUi()) {
										finish();
									}
								}
							}).show();
		}
	}

	private void goWelcome() {
		Intent intent = new Intent();
		intent.setClass(this, WelcomeActivity.class);
		intent.putExtra(WelcomeActivity.EXTRA_FROM_ERROR, true);
		startActivity(intent);
	}

	private boolean canShowUi() {
		return active && !this.isFinishing();
	}

	private boolean isTrustedPage() {
		String url = currentPageUrl;
		return url != null && url.startsWith("https://m.facebook.com/");
	}

}
