/*
 * Process-wide store of parsed wildcard patterns, kept in six lists selected by a type index from
 * 0 to 5; any other index throws IndexOutOfBoundsException. Every method locks the singleton, and
 * WildCardCheck locks the same object while it walks a list, so edits and checks do not
 * interleave.
 */
package com.pelsavio.tmmssuite.wtp.blocklogic;

import android.util.Log;

import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.blocklogic.PatternParser.UrlPattern;

import java.util.ArrayList;
import java.util.List;

public class PatternSync {
	
	public static final String TAG = LogTagUtil.getLogTag(PatternSync.class);

	private static PatternSync instance = null;
	
	private List<UrlPattern> patterns0 = new ArrayList<UrlPattern>();
	private List<UrlPattern> patterns1 = new ArrayList<UrlPattern>();
	private List<UrlPattern> patterns2 = new ArrayList<UrlPattern>();
	private List<UrlPattern> patterns3 = new ArrayList<UrlPattern>();
	private List<UrlPattern> patterns4 = new ArrayList<UrlPattern>();
	private List<UrlPattern> patterns5 = new ArrayList<UrlPattern>();
	private List<List<UrlPattern>> patternLists = new ArrayList<List<UrlPattern>>();
	
	public synchronized static PatternSync getInstance() {
		if (instance == null) {
			instance = new PatternSync();
		}
		return instance;
	}

	private PatternSync() {
		patternLists.add(patterns0);
		patternLists.add(patterns1);
		patternLists.add(patterns2);
		patternLists.add(patterns3);
		patternLists.add(patterns4);
		patternLists.add(patterns5);
	}

	/**
	 * urls and ids are parallel lists, so the i-th url gets the i-th id. If ids is shorter than
	 * urls, the loop throws partway through, after the old patterns have already been cleared.
	 */
	public synchronized void replacePatterns(int type, List<String> urls, List<Integer> ids) {
		List<UrlPattern> l = patternLists.get(type);
		l.clear();
		
		int i = 0;
		for (String url : urls) {
			l.add(createPattern(url, ids.get(i)));
			i++;
		}
	}
	
	private UrlPattern createPattern(String url, long record) {
		UrlPattern pattern = PatternParser.parse(url);
		Log.d(TAG, "Original url:" + url + " Generated pattern:" + pattern);
		pattern.id = record;
		return pattern;
	}
	
	public synchronized void clearPatterns(int type) {
		patternLists.get(type).clear();
	}
	
	public synchronized void addPattern(int type, String url, long record) {
		patternLists.get(type).add(createPattern(url, record));
	}
	
	/**
	 * Only the first pattern with this id is replaced. Later duplicates stay unchanged, and an
	 * unknown id changes nothing.
	 */
	public synchronized void updatePattern(int type, int record, String url) {
		List<UrlPattern> l = patternLists.get(type);
		int i = 0;
		for (UrlPattern pattern : l) {
			if (pattern.id==record) {
				l.set(i, createPattern(url, record));
				break;
			}
			i++;
		}
	}
	
	public synchronized void removePattern(int type, long record) {
		List<UrlPattern> l = patternLists.get(type);
		int i = 0;
		for (UrlPattern pattern : l) {
			if (pattern.id==record) {
				// Removing inside the for-each works only because the loop breaks right after,
				// before the iterator is used again.
				l.remove(i);
				break;
			}
			i++;
		}
	}
	
	/**
	 * Returns the live list, not a copy, so a caller iterating it must hold this object's lock, as
	 * WildCardCheck does.
	 */
	public synchronized List<UrlPattern> getPatterns(int type) {
		return patternLists.get(type);
	}
	
}
