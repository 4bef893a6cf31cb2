/*
 * Builds a localized support-article URL by filling the url_ikb format resource with the group, a
 * fixed product token, the article id and a language code, in that order.
 */
package com.pelsavio.tmmssuite.enterprise.ui.ikb;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class IKBConst {
    public static final String LOG_TAG = LogTagUtil.getTag(IKBConst.class);

    public static String buildIkbUrl(Context context, String group, String id) {
        String url = null;
        String language = context.getResources().getConfiguration().locale.toString();
        // Any locale text containing "ja", such as "ja_JP", yields "ja"; every other locale, such
        // as "en_US", falls back to "en".
        language = (language.contains("ja")) ? "ja" : "";
        language = (language.isEmpty()) ? "en" : language;

        String tmp = context.getString(R.string.url_ikb);
        if(null == tmp){
            return "";
        }

        url = String.format(tmp, group, "TMMS25", id, language);
        Log.d(LOG_TAG, "formatted url:" + url);

        return url;
    }
}
