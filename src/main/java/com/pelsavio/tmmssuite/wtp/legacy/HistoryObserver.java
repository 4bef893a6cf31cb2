/*
 * Watches a browser history content URI and, on each change, checks the newest visited URLs
 * through WtpHelper. The constructor fills the static state that the static check reads: the
 * application context, the history URI and the browser package name. So an instance must be
 * constructed before checkHistory runs. onChange returns early when WtpHelper reports the feature
 * disabled. Otherwise it queues checkHistory on the instance's single-thread executor, so queries
 * run one at a time and off the observer's handler thread.
 */
package com.pelsavio.tmmssuite.wtp.legacy;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.pelsavio.android.base.util.LogUtil;
import com.pelsavio.android.base.util.StringUtil;
import com.pelsavio.tmmssuite.wtp.WtpHelper;
import com.pelsavio.tmmssuite.wtp.util.UrlUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HistoryObserver extends ContentObserver {
    private static final String LOG_TAG = "HistoryObserver";

    /**
     * Static, so it is shared by every instance; each constructor call overwrites it, as it also
     * does historyUri and browserPackage.
     */
    private static Context appContext = null;

    private static String browserPackage = "com.android.browser";

    private static Uri historyUri = null;
    /**
     * The trailing numbers are the column indexes that cursor.getLong and getString use below, so
     * reordering this array changes what those reads return.
     */
    private static final String[] historyColumns = { "_id", // 0
            "url", // 1
            "visits", // 2
            "date", // 3
            "bookmark", // 4
            "title", // 5
            "favicon", // 6
            "thumbnail", // 7
            "touch_icon", // 8
            "user_entered" // 9
    };

    /**
     * The placeholder is bound to now + 100 ms at query time, so rows dated slightly ahead of the
     * clock are still included; newest rows come first.
     */
    private static final String historySelection = historyColumns[3] + "<= ?";
    private static final String historySortOrder = historyColumns[3] + " desc";

    private ExecutorService executor;

    public HistoryObserver(Context context, Uri uri) {
        // The no-argument Handler attaches to the constructing thread's Looper, so onChange is
        // delivered on that thread.
        super(new Handler());
        appContext = context.getApplicationContext();

        // On devices whose manufacturer is Samsung, a different browser package name is passed to
        // checkUrl.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            browserPackage = "com.sec.android.app.sbrowser";
        }

        historyUri = uri;
        executor = Executors.newSingleThreadExecutor();
        LogUtil.debug(LOG_TAG, "new HistoryObserver");
    }

    static void checkHistory() {
        checkRecentUrls();
    }

    /**
     * Synchronized on the class, so calls from the executor and any other caller of checkHistory
     * in the package never overlap.
     */
    private synchronized static void checkRecentUrls() {
        long now = System.currentTimeMillis();
        Cursor cursor = null;
        try {
            cursor = appContext.getContentResolver().query(historyUri, historyColumns,
                    historySelection, new String[] { String.valueOf(now + 100) }, historySortOrder);
            // A null cursor or an empty result ends the check without doing anything.
            if (cursor == null || cursor.getCount() < 1) {
                return;
            }

            cursor.moveToFirst();
            int checked = 0;
            // only the two most recent entries are checked; stop at the first blocked one
            do {
                // Counted before any skip, so at most two rows are read whether or not they are
                // ignored.
                checked++;
                final long timestamp = cursor.getLong(3);
                final String firedURL = StringUtil.normalize(cursor.getString(1));
                LogUtil.debug(LOG_TAG, "get URL " + firedURL + " timestamp: " + timestamp);
                // continue inside a do-while jumps to the loop condition, so an ignored URL still
                // uses up one of the two rows.
                if (UrlUtils.isIgnored(firedURL)) {
                    continue;
                }
                if (WtpHelper
                        .checkUrl(browserPackage, firedURL, UrlUtils.getHost(firedURL))) {
                    LogUtil.info(LOG_TAG, "Block url: " + firedURL);
                    break;
                }
            } while (cursor.moveToNext() && checked < 2);
        } catch (Exception e) {
            // Any query or check failure is only printed; the finally block still closes the
            // cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see
     * android.database.ContentObserver#onChange(boolean)
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        if (!WtpHelper.isEnabled()) {
            return;
        }
        LogUtil.debug(LOG_TAG, "onChange() called " + selfChange);

        // The single-thread executor runs queued checks one after another in submission order,
        // keeping the content query off the handler thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUtil.info(LOG_TAG, "Begin checkHistory...");
                HistoryObserver.checkHistory();
                LogUtil.info(LOG_TAG, "Completed checkHistory.");
            }
        });
    }
}
