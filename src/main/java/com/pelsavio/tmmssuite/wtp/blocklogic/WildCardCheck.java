/*
 * Answers whether a URL matches any stored wildcard pattern of one type. It splits the URL at its
 * first slash and requires both the host regex and the path regex from PatternSync to match in
 * full.
 */
package com.pelsavio.tmmssuite.wtp.blocklogic;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.PatternParser.UrlPattern;

import java.util.List;

public class WildCardCheck {

	public static final String TAG = LogTagUtil.getLogTag(WildCardCheck.class);

	private static WildCardCheck instance = null;
	private PatternSync patternSync = null;

	public synchronized static WildCardCheck getInstance() {
		if (instance == null) {
			instance = new WildCardCheck();
		}
		return instance;
	}

	private WildCardCheck() {
		patternSync = PatternSync.getInstance();
	}

	public synchronized boolean isWildcardMatch(int nType, String url) {
		if (url == null || url.length() == 0)
			return false;
		
		String[] normalized = PatternParser.splitDomainPath(url);
		// getPatterns hands back the live list, so the PatternSync lock is held for the whole scan
		// to keep edits from changing the list mid-iteration.
		synchronized (patternSync) {
			List<UrlPattern> l = patternSync.getPatterns(nType);
			
			for (UrlPattern pattern : l) {
				if (pattern.domainPattern.matcher(normalized[0]).matches() &&
						pattern.pathPattern.matcher(normalized[1]).matches()) {
					Log.d(TAG, "match type " + nType + " for pattern " + pattern);
					return true;
				}
			}
		}
	
		return false;
	}
}
