/*
 * Builds blocked-page HTML by choosing a template from the app's assets, reading it with readAsset
 * and filling its %s slots through String.format. Each of the four builders follows the same
 * steps: check arguments, prefer a locale-specific template when the APK has one, read it, then
 * insert the URL, any looked-up labels and the exit-site text. An empty string comes back when an
 * argument fails its check, and an unreadable template also yields empty HTML, because formatting
 * an empty string gives an empty string.
 */
package com.pelsavio.tmmssuite.wtp.ui;

import android.content.Context;
import android.content.res.AssetManager;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.util.ApkAssetChecker;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockConfig;

import java.io.IOException;
import java.io.InputStream;

public class BlockPageBuilder {
    public final static String buildWrsBlockPage(Context context, String url,
            int wtpType, int wtpRisk, int orientation, String apkPath,
            boolean showHomeBtn) {
        // wtpType and wtpRisk index the label tables in BlockConfig, so out-of-range values return
        // empty before any resource lookup.
        if (context == null || wtpType < 0
                || wtpType >= BlockConfig.blockTypeNames.length)
            return "";
        if (wtpRisk < 0 || wtpRisk >= BlockConfig.riskTypeNames.length)
            return "";

        String templateName = "WrsBlockPage.html";

        // Any locale string containing en keeps the default template; for locale zh_CN the builder
        // looks for WrsBlockPage_zh_CN.html and falls back to WrsBlockPage.html when the check
        // against the APK at apkPath does not find it.
        String lang = context.getResources().getConfiguration().locale
                .toString();
        if (!lang.contains("en")) {
            String templateNameLang = "WrsBlockPage_" + lang + ".html";
            ApkAssetChecker apkAc = new ApkAssetChecker();
            if (apkAc.hasApkAsset(apkPath, templateNameLang))
                templateName = templateNameLang;
        }

        String page = readAsset(context, templateName);

        // Argument order must match the template's placeholders: URL, block type label, risk
        // label, then the exit-site text, or an empty string when showHomeBtn is false.
        String buff = String.format(page, url, context.getResources()
                .getString(BlockConfig.blockTypeNames[wtpType]), context
                .getResources().getString(BlockConfig.riskTypeNames[wtpRisk]),
                showHomeBtn ? context.getString(R.string.exit_site)
                        : "");
        return buff;
    }

    public final static String buildWrsBlackBlockPage(Context context,
            String url, String apkPath, boolean showHomeBtn) {
        if (context == null)
            return "";
        String templateName = "WrsBlackBlockPage.html";
        String lang = context.getResources().getConfiguration().locale
                .toString();
        if (!lang.contains("en")) {
            String templateNameLang = "WrsBlackBlockPage_" + lang + ".html";
            ApkAssetChecker apkAc = new ApkAssetChecker();
            if (apkAc.hasApkAsset(apkPath, templateNameLang))
                templateName = templateNameLang;
        }

        String page = readAsset(context, templateName);
        // These templates take only two values: the URL and the exit-site text.
        String buff = String
                .format(page, url,
                        showHomeBtn ? context.getString(R.string.exit_site)
                                : "");
        return buff;
    }

    public final static String buildPcBlackBlockPage(Context context,
            String url, String apkPath, boolean showHomeBtn) {
        if (context == null)
            return "";
        String templateName = "PcBlackBlockPage.html";
        String lang = context.getResources().getConfiguration().locale
                .toString();
        if (!lang.contains("en")) {
            String templateNameLang = "PcBlackBlockPage_" + lang + ".html";
            ApkAssetChecker apkAc = new ApkAssetChecker();
            if (apkAc.hasApkAsset(apkPath, templateNameLang)) {
                templateName = templateNameLang;
            }
        }
        String page = readAsset(context, templateName);

        String buff = String
                .format(page, url,
                        showHomeBtn ? context.getString(R.string.exit_site)
                                : "");
        return buff;
    }

    public final static String buildPcBlockPage(Context context, String url,
            int wtpType, int orientation, String apkPath, boolean showHomeBtn) {
        String buff = "";
        if (context == null || wtpType < 0
                || wtpType >= BlockConfig.blockTypeNames.length)
            return buff;

        String templateName = "PcBlockPage.html";

        String lang = context.getResources().getConfiguration().locale
                .toString();
        if (!lang.contains("en")) {
            String templateNameLang = "PcBlockPage_" + lang + ".html";
            ApkAssetChecker apkAc = new ApkAssetChecker();
            if (apkAc.hasApkAsset(apkPath, templateNameLang)) {
                templateName = templateNameLang;
            }
        }

        String page = readAsset(context, templateName);
        // This follows the WRS page but has no risk label: URL, block type label, then exit-site
        // text.
        buff = String.format(page, url,
                context.getResources().getString(
                        BlockConfig.blockTypeNames[wtpType]),
                showHomeBtn ? context.getString(R.string.exit_site)
                        : "");
        return buff;
    }

    /**
     * Reads the whole asset in one read sized by available() and decodes it with the platform
     * default charset; a short read or an IOException leaves the result empty.
     */
    private static String readAsset(Context context, String assetName) {
        String asset = "";
        try {
            AssetManager amgr = context.getAssets();
            InputStream is = amgr.open(assetName);
            if (is != null) {
                int size = is.available();
                byte[] buffer = new byte[size];
                if (buffer != null) {
                    int readSize = is.read(buffer);
                    if (readSize == size) {
                        asset = new String(buffer);
                    }
                }
                is.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return asset;
    }
}
