package com.pelsavio.tmmssuite.wtp.client;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.database.UrlRecord;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored side of the URL rating cache (the WtpCache table).
 */
public class UrlCacheDao {
    private static UrlCacheDao instance;
    private final WtpRepository repository;

    private UrlCacheDao(Context context) {
        repository = WtpLogClient.getRepository(context);
    }

    public static synchronized UrlCacheDao getInstance(Context context) {
        if (instance == null) {
            instance = new UrlCacheDao(context);
        }
        return instance;
    }

    public List<UrlRecord> queryAll() {
        return new ArrayList<UrlRecord>(repository.getAll());
    }

    public void delete(String url) {
        repository.removeUrl(url);
    }

    public void save(String url, HistoryItem item) {
        repository.insertEntryFromRule(url, item);
    }
}
