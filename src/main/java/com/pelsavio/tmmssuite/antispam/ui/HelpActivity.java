/*
 * Shows the app's bundled HTML help in a full-screen WebView with JavaScript on. It chooses
 * between the MDM and the security-only help sets, and for non-English locales it uses a
 * translated page when the APK holds one. The locale string gives the file name, and an asset
 * lookup in the installed APK confirms that file exists; otherwise the default page is loaded. The
 * home button simply closes the screen.
 */
package com.pelsavio.tmmssuite.antispam.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.util.ApkAssetChecker;
import com.pelsavio.tmmssuite.util.Utils;

public class HelpActivity extends SherlockActivity {

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.help);

        WebView webView = new WebView(this);
        if (android.os.Build.VERSION.SDK_INT > 10 &&
            android.os.Build.VERSION.SDK_INT < 17) {
            // remove the searchBoxJavaBridge_ interface on SDK 11 to 16
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
        }
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        String helpFile = "file:///android_asset/TMMS_Help_MDM.htm";
        String html  = "TMMS_Help_MDM_";
        if (Utils.isSecurityOnly(this)) {
            helpFile =  "file:///android_asset/" + "TMMS_Help_SECURITY.htm";
            html  = "TMMS_Help_SECURITY_";
        }
        // retrieve locale
        String language = getApplicationContext().getResources().getConfiguration().locale.toString();
        // Drops the script part of the locale string. For "zh_TW_#Hant" the '#' sits at index 6,
        // so substring(0, 5) keeps "zh_TW" without the trailing underscore.
        if (language.contains("#")) {
            language = language.substring(0, language.indexOf("#") - 1);
        }
        webView.clearCache(true);
        // Any locale string containing "en" loads the default page directly and skips the asset
        // lookup.
        if (language.contains("en")) {
            webView.loadUrl(helpFile);
        } else {
            // Builds names such as TMMS_Help_MDM_ja_JP.htm. If the APK lacks that asset, the
            // default page is shown instead.
            String real_file = html + language + ".htm";
            ApkAssetChecker checker = new ApkAssetChecker();
            boolean asset_file_exists = checker.hasApkAsset(this.getPackageCodePath(), real_file);
            if (asset_file_exists) {
                webView.loadUrl("file:///android_asset/" + real_file);
            } else {
                webView.loadUrl(helpFile);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
         switch (item.getItemId()) {
         case android.R.id.home:
             finish();
             break;
         }
         return super.onOptionsItemSelected(item);
     }

}
