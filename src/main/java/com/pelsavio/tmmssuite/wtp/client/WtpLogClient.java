package com.pelsavio.tmmssuite.wtp.client;

import android.content.Context;

import com.pelsavio.tmmssuite.wtp.database.WtpDataBase;
import com.pelsavio.tmmssuite.wtp.database.WtpRepository;
import com.pelsavio.tmmssuite.wtp.list.WtpListUploader;
import com.pelsavio.tmmssuite.wtp.urlcheck.HistoryItem;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry to the WTP database of the accessibility path: the block history, the URL lists and the
 * rating cache.
 */
public class WtpLogClient {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static WtpLogClient instance;
    private final Context context;

    private WtpLogClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized WtpLogClient getInstance(Context context) {
        if (instance == null) {
            instance = new WtpLogClient(context);
        }
        return instance;
    }

    /** Adds a blocked URL to the block history. */
    public void log(String url, String packageName, HistoryItem item) {
        getRepository(context).addEntryFromRule(url, packageName, item);
    }

    public static WtpRepository getRepository(Context context) {
        return WtpRepository.getInstance(context, WtpDataBase.getDatabase(context).getDao(), executor);
    }

    /** Writer of the URL list of the given type. */
    public static WtpListUploader getClient(Context context, int type) {
        return new WtpListUploader(getRepository(context), type);
    }
}
