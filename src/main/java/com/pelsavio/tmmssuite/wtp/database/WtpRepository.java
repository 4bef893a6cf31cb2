/*
 * Sits in front of WtpDao and decides, per call, whether database work runs immediately or on the
 * executor, and keeps WtpBWListCache in step with whitelist writes. Reads that return LiveData or
 * plain values go straight to the DAO. Writes go through runAsync, which posts them to the
 * executor only when called from the main thread. getInstance must run first, because it sets the
 * static appContext that the whitelist methods pass to WtpBWListCache.
 */
package com.pelsavio.tmmssuite.wtp.database;

import android.content.Context;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.pelsavio.android.base.util.AppLogger;
import com.pelsavio.tmmssuite.wtp.client.WtpBWListCache;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

import java.util.List;
import java.util.concurrent.Executor;

public class WtpRepository {
    private static final String LOG_TAG = "WtpRepository";
    private static WtpRepository instance;
    private final WtpDao dao;
    private static Context appContext;
    private final Executor executor;
    private static final Object lock = new Object();

    public WtpRepository(WtpDao dao, Executor executor) {
        this.dao = dao;
        this.executor = executor;
    }

    /**
     * Only the first call builds the instance and stores the application context. Later calls
     * return that same instance and ignore their ctx, dao and executor arguments.
     */
    public static synchronized WtpRepository getInstance(final Context ctx, final WtpDao dao,
            final Executor executor) {
        AppLogger.log(LOG_TAG, "Getting the repository");
        if (instance == null) {
            synchronized (lock) {
                appContext = ctx.getApplicationContext();
                instance = new WtpRepository(dao, executor);
                AppLogger.log(LOG_TAG, "Made new repository");
            }
        }

        return instance;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    public LiveData<List<HistoryEntity>> observeCache() {
        return dao.observeHistory();
    }

    public void deleteByPkgName(final String pkgName) {
        runAsync(() -> dao.deleteByPkgName(pkgName));
    }

    public void clearAll() {
        runAsync(dao::clearAll);
    }

    /**
     * Runs the DAO query on the calling thread without going through runAsync, as do getAll and
     * getWhitelistByType.
     */
    public int count() {
        return dao.count();
    }

    public void deleteAll() {
        runAsync(dao::deleteAll);
    }

    public LiveData<List<HistoryEntity>> observeAll() {
        return dao.observeAll();
    }

    public List<BwListEntity> getWhitelistByType(int type) {
        return dao.getWhitelistByType(type);
    }

    public LiveData<List<BwListEntity>> observeWhitelistByType(int type) {
        return dao.observeWhitelistByType(type);
    }

    // Database work is moved off the main thread; other threads run it directly.
    private void runAsync(final Runnable runnable) {
        if (isMainThread()) {
            postTask(runnable);
        } else {
            runnable.run();
        }
    }

    public void addEntry(String url, String pkgName, int type, int category, int level) {
        final HistoryEntity entity = new HistoryEntity(url, pkgName, type, category, level);
        runAsync(() -> dao.insertHistory(entity));
    }

    /**
     * Copies only type, category and level from the rule. insertEntryFromRule also copies score,
     * wildcardLevel and ttl.
     */
    public void addEntryFromRule(String url, String pkgName, HistoryItem rule) {
        addEntry(url, pkgName, rule.type, rule.category, rule.level);
    }

    public void deleteById(long id) {
        runAsync(() -> {
            try {
                dao.deleteById(id);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        });
    }

    public void insertEntry(String url, int type, int category, int level, int score, int wildcardLevel,
            long ttl) {
        final CacheEntity entity = new CacheEntity(url, type, category, level, score, wildcardLevel, ttl);
        runAsync(() -> dao.insertCache(entity));
    }

    public void insertEntryFromRule(String url, HistoryItem item) {
        insertEntry(url, item.type, item.category, item.level, item.score, item.wildcardLevel, item.ttl);
    }

    public void removeUrl(String url) {
        runAsync(() -> dao.deleteByUrl(url));
    }

    public List<CacheEntity> getAll() {
        return dao.getAll();
    }

    public void addWhitelistEntry(String url, String name, int type) {
        final BwListEntity entity = new BwListEntity(url, name, type);
        runAsync(() -> dao.insertWhitelist(entity));
        // The cache is changed right after runAsync returns. When called on the main thread, the
        // cache can therefore hold the entry before the database insert has run. type selects
        // which cache instance is changed, and the same ordering holds for the update, remove and
        // clear methods below.
        WtpBWListCache.getInstance(appContext, type).addItem(entity);
    }

    public void updateWhitelist(String key, int type, String newUrl, String newName) {
        runAsync(() -> dao.updateWhitelist(key, newUrl, newName));
        WtpBWListCache.getInstance(appContext, type).editItem(key, newUrl, newName);
    }

    public void removeWhitelistEntry(String url, int type) {
        runAsync(() -> dao.deleteWhitelistByUrl(url));
        WtpBWListCache.getInstance(appContext, type).deleteItem(url);
    }

    public void clearWhitelist(int type) {
        runAsync(() -> dao.clearWhitelist(type));
        WtpBWListCache.getInstance(appContext, type).deleteAll();
    }

    private void postTask(final Runnable runnable) {
        executor.execute(runnable);
    }
}
