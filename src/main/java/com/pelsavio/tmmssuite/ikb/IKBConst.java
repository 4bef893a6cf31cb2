/*
 * Builds a help-page URL by filling the url_ikb string resource with the given log and event
 * values, a fixed product code and a locale, returning an empty string when the resource is null.
 */
package com.pelsavio.tmmssuite.ikb;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class IKBConst {
    public static final String LOG_TAG = LogTagUtil.getLogTag(IKBConst.class);
    public static String buildIkbUrl(Context context,String log,String event){
        // The locale is "ja" only when AppConfig.getFallbackMode() returns 1, and "en" for every
        // other mode.
        String s_locale = AppConfig.getFallbackMode() == 1 ? "ja" : "en";
        String base_url = context.getString(R.string.url_ikb);
        if(base_url == null){
            return "";
        }
        // The resource's format specifiers take the arguments in this order: log, the product
        // code, event, then the locale.
        String buildUrl = String.format(base_url,log,"TMMS25",event,s_locale);
        Log.d(LOG_TAG, "formatted url:"+buildUrl);
        return buildUrl;
    }
}
