package com.pelsavio.tmmssuite.wtp.store;

import com.pelsavio.tmmssuite.wtp.blocklogic.PatternParser;
import com.pelsavio.tmmssuite.wtp.blocklogic.PatternParser.UrlPattern;
import com.pelsavio.tmmssuite.wtp.database.BwListEntity;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * In-memory copy of the URL lists, one per list type, keyed by entry id. Entries are wildcard
 * URLs, matched the way PatternParser reads them.
 */
public class BwListStore {
    private static final BwListStore instance = new BwListStore();

    private final Map<Integer, LinkedHashMap<String, UrlPattern>> lists =
            new HashMap<Integer, LinkedHashMap<String, UrlPattern>>();

    public static BwListStore getInstance() {
        return instance;
    }

    private LinkedHashMap<String, UrlPattern> list(int type) {
        LinkedHashMap<String, UrlPattern> list = lists.get(type);
        if (list == null) {
            list = new LinkedHashMap<String, UrlPattern>();
            lists.put(type, list);
        }
        return list;
    }

    public synchronized void putAll(int type, List<BwListEntity> entries) {
        LinkedHashMap<String, UrlPattern> list = list(type);
        for (BwListEntity entry : entries) {
            list.put(entry.getId(), PatternParser.parse(entry.getUrl()));
        }
    }

    public synchronized void add(int type, String url, String id) {
        list(type).put(id, PatternParser.parse(url));
    }

    /** Only an existing entry is changed. */
    public synchronized void update(int type, String id, String url) {
        LinkedHashMap<String, UrlPattern> list = list(type);
        if (list.containsKey(id)) {
            list.put(id, PatternParser.parse(url));
        }
    }

    public synchronized void remove(int type, String id) {
        list(type).remove(id);
    }

    public synchronized void removeAll(int type) {
        list(type).clear();
    }

    /**
     * Whether the URL (with or without scheme) matches an entry of the list: the domain part and
     * the path part must both match the same entry.
     */
    public synchronized boolean isMatch(int type, String url) {
        if (url == null || url.length() == 0) {
            return false;
        }
        String[] parts = PatternParser.splitDomainPath(stripScheme(url));
        for (UrlPattern pattern : list(type).values()) {
            if (pattern.domainPattern.matcher(parts[0]).matches()
                    && pattern.pathPattern.matcher(parts[1]).matches()) {
                return true;
            }
        }
        return false;
    }

    private static String stripScheme(String url) {
        int index = url.indexOf("://");
        return index < 0 ? url : url.substring(index + 3);
    }
}
