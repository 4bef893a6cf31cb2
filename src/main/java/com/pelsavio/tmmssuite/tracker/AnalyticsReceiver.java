/*
 * Handles the install-referrer broadcast. The referrer query string is split into a map, and its
 * five campaign keys are stored in the ReferralParamsFile preferences, which Tracker.getVisitorId
 * later reads. A label built from source, medium, term and content is then sent as an install
 * event named after the campaign. A content value containing @ is also handed to NetworkJobManager
 * as a prefill e-mail.
 */
package com.pelsavio.tmmssuite.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.pelsavio.tmmssuite.service.NetworkJobManager;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsReceiver extends BroadcastReceiver {

	private static final String LOG_TAG = LogTagUtil
	.getLogTag(AnalyticsReceiver.class);
    /**
     * Overwritten by each referrer that parses to a map, and set to null when that map has no
     * utm_campaign.
     */
    static String campaignName = null;
	
	public static final String UTM_PARAM_KEYS[] = { "utm_source", "utm_medium",
			"utm_term", "utm_content", "utm_campaign" };

	@Override
	public void onReceive(final Context context, Intent intent) {
		Log.e(LOG_TAG, "onReceive = " + intent.getAction());
		// Querying a key makes the Bundle read its extras, so an exception from that read is
		// caught here and ends handling before any referrer work.
		try {
			final Bundle extras = intent.getExtras();
			if (extras != null) {
				final boolean b = extras.containsKey(null);
			}
		} catch (final Exception e) {
			e.printStackTrace();
			return;
		}
		if (intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			final String referrer = intent.getStringExtra("referrer");
			if (referrer == null || referrer.length() == 0) {
				Log.e(LOG_TAG, "referrer == null");
			}
			else {
				Log.v(LOG_TAG, "referrer=" + referrer);
				final Map<String, String> values = parseReferrerParams(referrer);
				saveReferralParams(context, values);

				if (values != null) {
					campaignName = values.get("utm_campaign");
					final String content = values.get("utm_content");
					final String source = values.get("utm_source");
					final String medium = values.get("utm_medium");
					final String term = values.get("utm_term");
					// Parts go in a fixed order whatever the referrer order, e.g.
					// utm_medium=cpc&utm_source=store gives #Source-store#Medium-cpc; keys that
					// are absent add nothing.
					final StringBuffer label = new StringBuffer();
					if (source != null) {
						label.append("#Source-").append(source);
					}
					if (medium != null) {
						label.append("#Medium-").append(medium);
					}
					if (term != null) {
						label.append("#Term-").append(term);
					}
					if (content != null) {
						label.append("#Content-").append(content);

						// content holding an e-mail address is saved as the prefill e-mail
						if (!TextUtils.isEmpty(content) && content.contains("@")) {
							NetworkJobManager.getInstance(context).savePreFillEmail(
									content);
						}
					}
					Log.e(LOG_TAG, "Campaign_Name = " + campaignName + ", label = " + label);
					// No event is sent without a campaign, even when the label has parts; the
					// preferences were already saved above.
					if (campaignName != null) {
						Tracker.trackEvent2(context, Tracker.TYPE_INSTALL,
								campaignName, label.toString(), 1);
					}
				}
			}
		}
	}

	/**
	 * Save the parameters to a file in shared preference for later access by
	 * tracker
	 */
	public static void saveReferralParams(final Context context,
			final Map<String, String> values) {
		if (values == null) {
			return;
		}
		final SharedPreferences.Editor edit = context
				.getSharedPreferences("ReferralParamsFile",
						Context.MODE_PRIVATE).edit();
		final int length=AnalyticsReceiver.UTM_PARAM_KEYS.length;
		for (int i = 0; i < length; ++i) {
			final String key = AnalyticsReceiver.UTM_PARAM_KEYS[i];
			final String value = values.get(key);
			Log.v(LOG_TAG,"value = "+value);
			// Keys missing from this referrer are not removed, so values from an earlier save stay
			// in the file.
			if (value != null) {
				edit.putString(key, value);
			}
		}
		// commit writes before returning, so a later getVisitorId call sees the new campaign.
		edit.commit();
	}

	/**
	 * Takes the referrer string and decodes it into to a map containing the
	 * parameters
	 */
	static Map<String, String> parseReferrerParams(String s) {
		// Returns null for null input or for input with neither = nor %3D. If only the encoded
		// form is present, the whole string is URL-decoded first, e.g.
		// utm_source%3Dstore%26utm_medium%3Dcpc becomes utm_source=store&utm_medium=cpc; a string
		// that already contains = is not decoded.
		HashMap<String, String> hashMap = null;
		if (s != null) {
			boolean b = s.contains("=");
			if (!b) {
				b = s.contains("%3D");
				if (!b) {
					return hashMap;
				}
				try {
					s = URLDecoder.decode(s, "UTF-8");
				} catch (UnsupportedEncodingException ex) {
					return hashMap;
				}
			}
			Log.v(LOG_TAG,"In parseURLParameters, s = "+s);
			hashMap = new HashMap<String, String>();
			final String[] split = s.split("&");
			final int length = split.length;
			Log.v(LOG_TAG,"length = "+length);
			for (int i = 0; i < length; ++i) {
				// split drops trailing empty parts, so key= and a bare key both map to null, a=b=c
				// keeps only b, and a repeated key keeps its last value.
				final String[] as2 = split[i].split("=");
				if (as2.length > 1) {
					hashMap.put(as2[0], as2[1]);
					Log.v(LOG_TAG,"as2[0] = "+as2[0]+", as2[1] = "+as2[1]);
				} else if (as2.length == 1) {
					hashMap.put(as2[0], (String) null);
				}
			}
		}
		return hashMap;
	}
}
