/*
 * Shows a full-screen blocked-page notice in a WebView. onCreate binds MsgToService, builds the
 * layout, configures the WebView and reads the launching Intent's extras into a BlockInfo.
 * loadBlockPage turns that BlockInfo into HTML through BlockPageBuilder, then asks ActivityManager
 * to restart the package named by the browsername extra. The activity finishes itself in onStop
 * after sending a message to the service, and when it is already finishing, onPause opens homeUrl
 * in browserComponent.
 */
package com.pelsavio.tmmssuite.wtp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.service.MsgToService;
import com.pelsavio.tmmssuite.util.LogTagUtil;

/**
 * WTP Block Activity.
 */
public class BlockPageWebView extends Activity {

	static int layoutMode = 1;
	static int layoutVariant = 1;
	LinearLayout layoutRoot;
    private static final String LOG_TAG = LogTagUtil.getLogTag(BlockPageWebView.class);
    private WebView webView;
    private String browserName = null;
    private BlockInfo blockInfo = null;
    /**
     * This is the fixed target for the launch in onPause; when no such activity exists, the launch
     * is caught and only logged.
     */
    private final static ComponentName browserComponent = new ComponentName("com.android.browser",
            "com.android.browser.BrowserActivity");

    private class BlockInfo {
        private int blockType;
        private int wtpType;
        private int wtpRisk;
        private String url;

        public BlockInfo(int blockType, int wtpType, int wtpScore, int wtpRisk, String url) {
            this.blockType = blockType;
            this.wtpType = wtpType;
            this.wtpRisk = wtpRisk;
            this.url = url;
        }
    }

    /**
     * Keeps link navigation inside this WebView: each clicked URL reapplies the view settings and
     * backgrounds and loads in place, and returning true stops the system from handing the link to
     * another app.
     */
    private class BlockWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setNeedInitialFocus(false);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setBackgroundColor(Color.BLACK);

    	    webView.setBackgroundResource(R.color.white);

        	layoutRoot.setBackgroundColor(Color.BLACK);
            view.loadUrl(url);
            return true;
        }
    }

    private String homeUrl = "http://www.pelsavio.com/";
    MsgToService msgService = null;
    @Override
    public void onResume() {
        super.onResume();
    }
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// Binding comes first so that onStop can send its message and onDestroy can unbind.
    	msgService = new MsgToService(getApplicationContext());
    	msgService.bindService();
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.block_page_main);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title_webview);

        layoutRoot = (LinearLayout) findViewById(R.id.block_page_layout);
        updateBackground(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        webView = (WebView) findViewById(R.id.webview_compontent);
        // remove searchBoxJavaBridge_ on API levels 11 to 16
        if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 17) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(true);
        webView.setWebViewClient(new BlockWebViewClient());

        // prepare data for html page
        blockInfo = readBlockInfo();
        // readBlockInfo must run first because it also stores browserName, which loadBlockPage
        // uses when restarting the package.
        loadBlockPage(blockInfo);
        webView.setBackgroundColor(Color.TRANSPARENT);
    }

    private BlockInfo readBlockInfo() {
        Intent intent = new Intent();
        intent = getIntent();

        // Missing int extras become -1, so a launch without blocktype falls to the unknown-type
        // branch and loads an empty page.
        int blockType = intent.getIntExtra("blocktype", -1);
        int wtpType = intent.getIntExtra("type", -1);
        int wtpScore = intent.getIntExtra("score", -1);
        int wtpRisk = intent.getIntExtra("risk", -1);
        String url = intent.getStringExtra("url");
        browserName = intent.getStringExtra("browsername");
        Log.i(LOG_TAG, "blockType " + blockType + "wtpType = " + wtpType
                + "wtpScore = " + wtpScore + "wtpRisk = " + wtpRisk);
        blockInfo = new BlockInfo(blockType, wtpType, wtpScore, wtpRisk, url);
        return blockInfo;

    }

    private void loadBlockPage(BlockInfo mBlockInfo) {
        String buff = "";
        boolean showHomeBtn = false;
        // escape the url before it is placed into the html template
        String safeUrl = mBlockInfo.url == null ? null : TextUtils.htmlEncode(mBlockInfo.url);

        // Block type picks the builder: 0 gives the WRS page with a risk label, 1 the PC page, 2
        // and 5 the WRS black page, and 3 the PC black page; a null url is formatted as the text
        // null.
        if (mBlockInfo.blockType == 0) {
            buff = BlockPageBuilder.buildWrsBlockPage(
                    getApplicationContext(), safeUrl,
                    mBlockInfo.wtpType, mBlockInfo.wtpRisk,
                    getResources().getConfiguration().orientation,
                    getPackageCodePath(), showHomeBtn);
        } else if (mBlockInfo.blockType == 1) {
            buff = BlockPageBuilder.buildPcBlockPage(getApplicationContext(),
                    safeUrl, mBlockInfo.wtpType,
                    getResources().getConfiguration().orientation,
                    getPackageCodePath(), showHomeBtn);
        } else if (mBlockInfo.blockType == 2 || mBlockInfo.blockType == 5) {
            buff = BlockPageBuilder.buildWrsBlackBlockPage(
                    getApplicationContext(), safeUrl, getPackageCodePath(),
                    showHomeBtn);
        } else if (mBlockInfo.blockType == 3) {
            buff = BlockPageBuilder.buildPcBlackBlockPage(
                    getApplicationContext(), safeUrl, getPackageCodePath(),
                    showHomeBtn);
        } else
            Log.e(LOG_TAG, "Function blockPageCreate, unkown block type : "
                    + mBlockInfo.blockType);

        // The asset base URL lets relative references in the template resolve to files under the
        // app's assets.
        webView.loadDataWithBaseURL("file:///android_asset/", buff, "text/html",
                "UTF-8", null);
        ((ActivityManager) getApplicationContext().getSystemService(
                ACTIVITY_SERVICE)).restartPackage(browserName);
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Unbinding pairs with the bindService call in onCreate.
        msgService.unbindService();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing is true here only when finish was requested before the pause, as with the
        // back key; a pause from leaving the screen is followed by onStop, which calls finish
        // after this check has passed.
        if (isFinishing()) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(homeUrl));
            i.setComponent(browserComponent);
            i.addCategory(Intent.CATEGORY_BROWSABLE);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Log.e(LOG_TAG, "no browser to go back to: " + browserComponent);
            }
        }
    }

    @Override
    public void onStop() {
    	super.onStop();
    	if (msgService != null) {
    		msgService.sendMessage(7, 0, 0);
    	}
    	// Finishing here means the block page never stays in the background; showing it again
    	// needs a new launch.
    	finish();
    }

	public void updateBackground(boolean isPortrait) {
		// This runs from onCreate and again on rotation; both orientations use the same drawable.
		if(layoutRoot != null) {
			if(isPortrait)
				layoutRoot.setBackgroundResource(R.drawable.bg_w);
			else
				layoutRoot.setBackgroundResource(R.drawable.bg_w);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientations other than landscape and portrait leave the background unchanged.
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			updateBackground(false);
		else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			updateBackground(true);
	}
}
