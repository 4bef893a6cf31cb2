/*
 * Caches URL check results both in memory and in a database through UrlCacheDao. Each entry is
 * keyed by scheme plus the URL cut to the entry's path depth, so one result covers every deeper
 * path. putEntry trims, persists and stores an entry and records its depth for the host in
 * pathDepths. fillEntry tries each recorded depth for the URL's host, shallowest first, and copies
 * a live hit into the caller's object. Entries expire after max(2100000 ms, ttl) and are removed
 * from both stores when found stale. The constructor starts a background reload of unexpired rows;
 * all map access holds this object's lock.
 */
package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.text.TextUtils;

import com.pelsavio.android.base.util.ContextHolder;
import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.database.UrlRecord;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class WtpUrlCacher {

    private static final String TAG = "WtpUrlCacher";

    /**
     * Caps urlEntries: putEntry evicts the oldest entry when the cap is reached, while the
     * database reload simply stops adding.
     */
    protected int maxCacheSize = 10000;

    protected LinkedHashMap<String, HistoryItem> urlEntries = null;

    /**
     * Maps a host (first "/" segment, no scheme) to the depths that have entries, so lookups build
     * only prefixes that can match.
     */
    protected HashMap<String, TreeSet<Integer>> pathDepths = null;

    /**
     * Maps a URL with trailing slashes stripped to an absolute expiry time in milliseconds.
     */
    private HashMap<String, Long> whiteList;

    public WtpUrlCacher() {
        urlEntries = new LinkedHashMap<String, HistoryItem>(maxCacheSize);
        pathDepths = new HashMap<String, TreeSet<Integer>>();
        whiteList = new HashMap<String, Long>();
        loadFromDatabase();
    }

    /**
     * Runs on its own thread, so the constructor returns before rows are loaded and early lookups
     * can miss. A row is dropped when its ttl is not positive or its age exceeds max(2100000,
     * ttl); otherwise it is added.
     */
    private void loadFromDatabase() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Context context = ContextHolder.getContext();
                if (context == null) {
                    return;
                }

                try {
                    List<UrlRecord> webRepResults = com.pelsavio.tmmssuite.wtp.client.UrlCacheDao
                            .getInstance(context).queryAll();

                    if (null != webRepResults && webRepResults.size() > 0) {
                        for (UrlRecord item : webRepResults) {
                            long checkedTimestamp = item.getTimestamp();
                            long now = System.currentTimeMillis();
                            long diffMillis = now - checkedTimestamp;
                            long ttlMills = Math.max(2100000L,
                                    item.getTtl());
                            if (item.getTtl() <= 0
                                    || diffMillis > ttlMills) {
                                deleteFromDatabase(item.getUrl());
                            } else {
                                // Taken because the maps are shared with the synchronized public
                                // methods running on other threads.
                                synchronized (WtpUrlCacher.this) {
                                    putFromRecord(item.getUrl(), item);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Keeps the first pathDepth + 1 "/" segments of a scheme-less URL. For example, "a.com/x/y/z"
     * at depth 1 gives "a.com/x". Depth -1, or a URL with fewer segments than needed, returns the
     * trimmed URL unchanged, and a null or blank URL gives "".
     */
    private String trimToDepth(String url, int pathDepth) {
        if (url == null || url.trim().isEmpty()) {
            return "";
        }
        url = url.trim();
        if (pathDepth == -1) {
            return url;
        }

        String[] dirs = url.split("/");
        if (dirs.length <= 1) {
            return url;
        }

        if (dirs.length > pathDepth) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= pathDepth; ++i) {
                if (i > 0) {
                    sb.append("/");
                }
                sb.append(dirs[i]);
            }
            url = sb.toString();
        }
        return url;
    }

    /**
     * Removes every trailing "/", so "a.com/x//" becomes "a.com/x". It returns null for null or
     * blank input.
     */
    private String stripTrailingSlash(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        String newUrl = url.trim();
        try {
            String separator = "/";

            while (newUrl.endsWith(separator)) {
                newUrl = newUrl.substring(0, newUrl.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.verbose(TAG, "remove last separator failed");
            newUrl = null;
        }

        return newUrl;
    }

    private void indexPathDepth(String url, int pathDepth) {
        String firstPart = extractHost(url);

        if (firstPart == null || firstPart.trim().isEmpty()) {
            return;
        }

        firstPart = firstPart.trim();

        // A TreeSet keeps the depths ascending and without duplicates, which getCachedEntry relies
        // on to try shorter prefixes first.
        TreeSet<Integer> depths = pathDepths.get(firstPart);
        if (depths != null) {
            depths.add(pathDepth);
        } else {
            depths = new TreeSet<Integer>();
            depths.add(pathDepth);
            pathDepths.put(firstPart, depths);
        }
    }

    private void putFromRecord(String url, UrlRecord item) {
        if (url == null || item == null) {
            return;
        }

        // During reload a full cache ignores further rows instead of evicting.
        if (urlEntries.size() >= maxCacheSize) {
            return;
        }

        url = stripTrailingSlash(url);

        loadEntryFromRecord(url, item);

        // The scheme is cut off first because extractHost takes the first "/" segment, which would
        // otherwise be "http:".
        indexPathDepth(url.substring(schemeLength(url)), item.getPathDepth());
    }

    private HistoryItem getCachedEntry(String urlToCheck, int port) {
        if (TextUtils.isEmpty(urlToCheck)) {
            return null;
        }

        HistoryItem historyItem = null;
        int pathDepth = -1;
        String matchedUrl = "";
        String firstPart = extractHost(urlToCheck);
        if (TextUtils.isEmpty(firstPart)) {
            return null;
        }
        firstPart = firstPart.trim();

        String[] dirs = urlToCheck.trim().split("/");
        if (dirs.length == 0) {
            return null;
        }

        int numberOfDirectories = dirs.length;
        TreeSet<Integer> availableDepths = pathDepths.get(firstPart);

        if (availableDepths == null || availableDepths.isEmpty()) {
            return null;
        }

        Iterator<Integer> ai = availableDepths.iterator();
        while (ai.hasNext()) {
            int pd = ai.next();
            // Depths are ascending, so once one needs more segments than the URL has, every later
            // one does too.
            if (pd + 1 > numberOfDirectories) {
                break;
            }

            StringBuilder sb = new StringBuilder();
            // append the scheme
            if (port == 80 || port == 8080) {
                sb.append("http://");
            } else if (port == 443) {
                sb.append("https://");
            }

            for (int i = 0; i <= pd; ++i) {
                if (i > 0) {
                    sb.append("/");
                }
                sb.append(dirs[i]);
            }
            if (urlEntries.containsKey(sb.toString())) {
                historyItem = urlEntries.get(sb.toString());
                matchedUrl = sb.toString();
                pathDepth = pd;
                break;
            }
        }

        // port 80 or 443 maybe not set up in the record
        if (historyItem == null) {
            // Fallback exact lookup of the whole URL. addProtocol leaves it unchanged if it
            // already starts with "http".
            urlToCheck = addProtocol(urlToCheck, port);
            // only one chance here
            if (urlEntries.containsKey(urlToCheck)) {
                historyItem = urlEntries.get(urlToCheck);
                matchedUrl = urlToCheck;
            }
        }

        if (historyItem != null) {
            // The effective lifetime is at least 2,100,000 ms even when the stored ttl is smaller.
            // A ttl of 0 or less always counts as expired.
            long ttl = Math.max(2100000L, historyItem.ttl);
            long currentTime = System.currentTimeMillis();
            if ((historyItem.ttl <= 0)
                    || (currentTime - historyItem.timestamp) > ttl) {
                urlEntries.remove(matchedUrl); // expired
                removePathDepth(urlToCheck, pathDepth);
                // delete record from db.
                deleteFromDatabase(matchedUrl + historyItem.pathSuffix);
                historyItem = null;
            } else if (historyItem != null && isBlockedAddress(historyItem.ip)) {
                return null;
            }
        }
        return historyItem;
    }

    private void removePathDepth(String urlToCheck, int pathDepth) {
        String firstPart = extractHost(urlToCheck);

        if (firstPart == null || firstPart.trim().isEmpty()) {
            return;
        }

        firstPart = firstPart.trim();

        TreeSet<Integer> depths = pathDepths.get(firstPart);
        // The depth is kept while any other entry for the same host still uses it; the host key is
        // dropped once no depths remain.
        if (depths != null && !hasEntryAtDepth(firstPart, pathDepth)) {
            depths.remove(pathDepth);
            if (depths.isEmpty()) {
                pathDepths.remove(firstPart);
            }
        }
    }

    public synchronized boolean isWhiteListed(String urlToCheck) {
        if (urlToCheck == null || urlToCheck.isEmpty()) {
            return false;
        }

        urlToCheck = stripTrailingSlash(urlToCheck);
        LogUtil.verbose("WtpCache", "check url in white list:" + urlToCheck);

        if (!whiteList.containsKey(urlToCheck)) {
            return false;
        }

        // A positive remainder means the whitelisting is still valid; an expired entry is removed
        // lazily on this lookup.
        long live = whiteList.get(urlToCheck) - System.currentTimeMillis();

        if (live > 0) {
            return true;
        }
        whiteList.remove(urlToCheck);
        return false;
    }

    private int schemeLength(String url) {
        if (url.startsWith("http://")) {
            return 7;
        }
        if (url.startsWith("https://")) {
            return 8;
        }
        return 0;
    }

    /**
     * Linear scan over all cached entries, stripping each key's scheme before comparing hosts.
     */
    private boolean hasEntryAtDepth(String host, int pathDepth) {
        for (Map.Entry<String, HistoryItem> e : urlEntries.entrySet()) {
            String key = e.getKey();
            if (e.getValue().pathDepth == pathDepth
                    && host.equals(extractHost(key.substring(schemeLength(key))))) {
                return true;
            }
        }
        return false;
    }

    private String extractHost(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }

        url = url.trim();
        String[] dirs = url.split("/");
        // split returns an empty array only when the string is all slashes, such as "///".
        if (dirs.length == 0) {
            return null;
        }

        String firstPart = dirs[0];
        return firstPart;
    }

    public synchronized boolean putEntry(String url, int port,
            boolean filterPort, HistoryItem entry) {
        if (WtpHelper.getAppContext() == null) {
            return false;
        }
        if (url == null || entry == null) {
            return false;
        }

        if (entry.ttl <= 0) {
            return false;
        }

        // With filterPort set and a port other than 80, ":port" is appended to the end of the URL.
        // For example, "a.com/x" with 8080 becomes "a.com/x:8080". fillEntry applies the same rule
        // so that keys match.
        if ((filterPort) && (port != 80)) {
            url = url + ":" + port;
        }
        url = stripTrailingSlash(url);

        String trimmedUrl = trimToDepth(url, entry.pathDepth);
        String trimmedKey = addProtocol(trimmedUrl, port);
        // Replacing a key removes the old entry and its database row first. The row key is rebuilt
        // as cache key plus the old pathSuffix.
        if (urlEntries.containsKey(trimmedKey)) {
            HistoryItem oldEntry = urlEntries.remove(trimmedKey);
            if (oldEntry == null) {
                return false;
            }
            deleteFromDatabase(trimmedKey + oldEntry.pathSuffix);
        } else if (urlEntries.size() >= maxCacheSize) {
            // Only one entry is evicted, which is enough because the cache is at the cap and one
            // put follows.
            if (evictOldest() == false) {
                return false;
            }
        }

        // The part beyond the trimmed prefix. For example, "a.com/x/y" at depth 1 gives key
        // "a.com/x" and suffix "/y". It is kept so the full URL can be rebuilt for database
        // deletes.
        entry.pathSuffix = url.substring(trimmedUrl.length());
        entry.timestamp = System.currentTimeMillis();

        // should store the added protocol
        saveToDatabase(addProtocol(url, port), entry);

        indexPathDepth(url, entry.pathDepth);

        // Any existing key was removed above, so put returns null here and the method reports true
        // once it gets this far.
        return (urlEntries.put(addProtocol(trimmedUrl, port), entry) == null) ? true : false;
    }

    private void loadEntryFromRecord(String url, UrlRecord item) {
        HistoryItem entry = new HistoryItem();

        entry.source = item.getSource();
        entry.ip = item.getIp();
        entry.category = item.getCategory();
        entry.port = item.getPort();
        entry.pathDepth = item.getPathDepth();
        entry.timestamp = item.getTimestamp();
        entry.ttl = item.getTtl();

        String scheme = url.substring(0, schemeLength(url));
        String bareUrl = url.substring(scheme.length());
        String trimmedUrl = trimToDepth(bareUrl, entry.pathDepth);
        entry.pathSuffix = bareUrl.substring(trimmedUrl.length());
        urlEntries.put(scheme + trimmedUrl, entry);
    }

    private String addProtocol(String url, int port) {
        // Prefixing happens only for URLs not starting with "http". Ports other than 80, 8080 and
        // 443 leave the URL unchanged.
        if (!url.startsWith("http")) {
            if (port == 80 || port == 8080) {
                url = "http://" + url;

            } else if (port == 443) {
                url = "https://" + url;
            }
        }
        LogUtil.log("addProtocolForUrl, url = " + url);
        return url;
    }

    public synchronized boolean fillEntry(String originalUrl, String url,
            int port, boolean filterPort, HistoryItem entry) {
        if (url == null || entry == null) {
            return false;
        }

        String urlToCheck = url;
        if (filterPort && (port != 80)) {
            urlToCheck = url + ":" + port;
        }

        urlToCheck = stripTrailingSlash(urlToCheck);
        HistoryItem currentEntry = getCachedEntry(urlToCheck, port);
        if (currentEntry != null) {
            // The caller's object receives every cached field and is marked updated; the cached
            // entry itself is not handed out.
            copyEntry(entry, currentEntry);
            return true;
        }

        return false;
    }

    private void deleteFromDatabase(String url) {
        Context context = WtpHelper.getAppContext();
        if (context == null) {
            return;
        }

        com.pelsavio.tmmssuite.wtp.client.UrlCacheDao.getInstance(context).delete(url);
    }

    private boolean evictOldest() {
        if (WtpHelper.getAppContext() == null) {
            return false;
        }
        int removedCount = 0;

        // With LinkedHashMap insertion order, the first entry is the least recently put. A
        // replaced key moves to the end because putEntry removes it before re-adding.
        Iterator<Map.Entry<String, HistoryItem>> mapIterator = urlEntries.entrySet().iterator();
        if (mapIterator.hasNext()) {
            Map.Entry<String, HistoryItem> entry = mapIterator.next();
            String trimmedUrl = entry.getKey();
            HistoryItem item = entry.getValue();
            if (TextUtils.isEmpty(trimmedUrl)
                    || (urlEntries.remove(trimmedUrl) == null)) {
                return false;
            }
            removePathDepth(trimmedUrl.substring(schemeLength(trimmedUrl)) + item.pathSuffix, item.pathDepth);
            // delete record from db.
            deleteFromDatabase(trimmedUrl + item.pathSuffix);
            removedCount++;

        }
        return removedCount > 0 ? true : false;
    }

    private void copyEntry(HistoryItem dest, HistoryItem src) {
        dest.ip = src.ip;
        dest.port = src.port;
        dest.category = src.category;
        dest.pathDepth = src.pathDepth;
        dest.ttl = src.ttl;
        dest.timestamp = src.timestamp;
        dest.source = src.source;
        dest.pathSuffix = src.pathSuffix;
        dest.updated = true;
    }

    // true if any octet of the address is in the reserved octet list
    private boolean isBlockedAddress(int ip) {
        for (int i = 0; i < 4; i++) {
            // The left shift moves octet i to the top and the unsigned right shift brings it down.
            // For address bytes 10,0,0,1 this gives 10, 0, 0, 1 for i = 0 to 3.
            int n = (ip << (i * 8)) >>> 24;
            for (int j = 0; j < ReservedAddresses.octets.length; j++) {
                if (ReservedAddresses.octets[j] == n) {
                    return true;
                }
            }
        }
        return false;
    }

    private void saveToDatabase(String url, HistoryItem entry) {
        Context context = WtpHelper.getAppContext();
        if (context == null) {
            return;
        }

        com.pelsavio.tmmssuite.wtp.client.UrlCacheDao.getInstance(context).save(url, entry);
    }
}
