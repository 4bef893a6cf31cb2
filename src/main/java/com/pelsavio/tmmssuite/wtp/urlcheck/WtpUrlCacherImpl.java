package com.pelsavio.tmmssuite.wtp.urlcheck;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.wtp.db.WtpLogContract;
import com.pelsavio.tmmssuite.wtp.db.WtpLogDao;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public class WtpUrlCacherImpl implements UrlCacher {
    private static final String LOG_TAG = LogTagUtil.getLogTag(WtpUrlCacherImpl.class);

    protected int maxSize = 100;

    protected LinkedHashMap<String, UrlResult> cache = null;

    private Cursor cursor = null;

    /**
     * Constructor
     */
    public WtpUrlCacherImpl() {
        this.cache = new LinkedHashMap<String, UrlResult>(maxSize);

        loadFromDatabase();
    }

    /**
     * Load from database
     */
    private void loadFromDatabase() {
        Context context = AppConfig.getContext();
        if (null != context) {
            cursor =
                    WtpLogDao.queryLog(context, WtpLogContract.UrlColumns.contentUri, null, null,
                            null, null);
            if (null != cursor) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {

                    UrlResult result = new UrlResult();
                    result.type = cursor.getInt(cursor.getColumnIndex("type"));
                    result.score = cursor.getInt(cursor.getColumnIndex("score"));
                    result.risk = cursor.getInt(cursor.getColumnIndex("risk"));
                    result.blocked =
                            (cursor.getInt(cursor.getColumnIndex("blockedFlag")) == 1) ? true
                                    : false;
                    result.blockedType = cursor.getInt(cursor.getColumnIndex("blockedType"));
                    result.pcException =
                            (cursor.getInt(cursor.getColumnIndex("pcException")) == 1) ? true
                                    : false;
                    result.wtpException =
                            (cursor.getInt(cursor.getColumnIndex("wtpException")) == 1) ? true
                                    : false;

                    String url = cursor.getString(cursor.getColumnIndex("name"));
                    Long created = Long.parseLong(cursor.getString(cursor.getColumnIndex("created")));
                    Long seconds = System.currentTimeMillis();

                    // entries older than three days are dropped
                    if (seconds - created > 259200000L)
                        WtpLogDao.deleteLog(context, url);
                    else
                        putEntry(url, result);

                    cursor.moveToNext();
                }
            }
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Put entry
     * 
     * @param url is URL
     * @param result is UrlResult
     */
    private void putEntry(String url, UrlResult result) {
        if (null == url) {
            return;
        }

        if (null == result) {
            return;
        }

        if (this.cache.size() >= maxSize) {

            // cache is full, skip this entry
            return;
        }

        this.cache.put(url, result);
    }

    /**
     * Add URL
     * 
     * @param url is URL
     * @param searchEngine is search engine
     * @param utmsrc is UTM source
     * @param urlResult is UrlResult
     * @return boolean
     */
    @Override
    public synchronized boolean addUrl(String url, String searchEngine, String utmsrc,
            UrlResult urlResult) {
        boolean success = false;

        Context context = AppConfig.getContext();
        if (null == context) {
            return success;
        }

        if (null == url || null == searchEngine || null == utmsrc || null == urlResult) {
            return success;
        }

        if (utmsrc.contentEquals("true")) {
            url = url + ":" + searchEngine;
        }

        Log.i(LOG_TAG, "In addUrl, cacheUrl = " + url);

        // check if this entry already in the cache
        if (this.cache.containsKey(url)) {

            // remove from this cache and insert to the end of this cache
            if (null == this.cache.remove(url)) {

                // remove failed means cannot insert the new one so return false
                return success;
            }

            // Remove log from database
            WtpLogDao.deleteLog(context, url);

        } else {

            if (this.cache.size() >= maxSize) {

                // remove oldest entry
                if (!evictOldest()) {

                    // evict fail. Can't add this entry so return false
                    return success;
                }
            }
        }

        // Insert log to datbase
        WtpLogDao.insertLog(context, url, urlResult);

        // insert the new entry
        if (null == this.cache.put(url, urlResult)) {

            // No entry with the same key exists on the hash table
            success = true;
        }

        return success;
    }

    /**
     * Check URL
     * 
     * @param url is URL
     * @param searchEngine is search engine
     * @param utmsrc is UTM source
     * @param urlResult is UrlResult
     * @return boolean
     */
    @Override
    public synchronized boolean checkUrl(String url, String searchEngine, String utmsrc, UrlResult urlResult) {
        boolean hit = false;

        if ((null == url) || (null == searchEngine) || (null == utmsrc) || (null == urlResult)) {
            return hit;
        }

        if (utmsrc.contentEquals("true")) {
            url = url + ":" + searchEngine;

        }

        Log.i(LOG_TAG, "In checkUrl, cacheUrl = " + url);

        Log.i(LOG_TAG, "Cache Item count : " + this.cache.size());

        UrlResult urlCache = this.cache.get(url);

        // If found, get the blocker type and result from cache entry and return true
        if (null != urlCache) {

            copyResult(urlResult, urlCache);

            hit = true;
        }

        return hit;
    }

    // Removes the oldest cache entry and its database log.
    private synchronized boolean evictOldest() {

        Context context = AppConfig.getContext();
        if (null == context) {
            return false;
        }

        Set<String> keySet = this.cache.keySet();
        Iterator<String> keysInDescendingOrder = keySet.iterator();

        if (keysInDescendingOrder.hasNext()) {
            String key = keysInDescendingOrder.next();
            if (key != null && key.length() > 0) {
                if (this.cache.remove(key) != null) {
                    WtpLogDao.deleteLog(context, key);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Copy result
     * 
     * @param urlResultDest is UrlResult
     * @param urlResultSrc is UrlResult
     */
    private void copyResult(UrlResult urlResultDest, UrlResult urlResultSrc) {
        urlResultDest.type = urlResultSrc.type;
        urlResultDest.score = urlResultSrc.score;
        urlResultDest.risk = urlResultSrc.risk;
        urlResultDest.blocked = urlResultSrc.blocked;
        urlResultDest.blockedType = urlResultSrc.blockedType;
        urlResultDest.pcException = urlResultSrc.pcException;
        urlResultDest.wtpException = urlResultSrc.wtpException;
        urlResultDest.cacheHit = true;
    }
}
