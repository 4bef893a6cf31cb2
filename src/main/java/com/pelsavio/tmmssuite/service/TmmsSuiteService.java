/*
 * Runs as a long-lived Android service that sets up SMS, MMS and call listeners, watches browser
 * bookmark and history providers, rates bookmark URLs through WtpUrlCheckerImpl, and runs a minute
 * timer that starts scheduled malware scans. onCreate and onStart both go through initializeOnce,
 * which builds the observers, applies call and message settings, starts the first bookmark scan
 * and registers the content observers. Bookmark results flow through checkWithRatingServer into
 * the shared blockedBookmarks set, which showBookmarkAlarmPage turns into an activity launch. The
 * full bookmark scan and the bookmark observer keep out of each other's way through status strings
 * in the BMSCAN_ONCHANGE_SHARED preferences. Bound clients steer rescans and list clearing through
 * Messenger messages handled by IncomingHandler.
 */
package com.pelsavio.tmmssuite.service;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.pelsavio.tmmssuite.antimalware.scan.ScanSharePreference;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antispam.service.MessageBroadcastReceiver;
import com.pelsavio.tmmssuite.antispam.service.MyMMSContentObserver;
import com.pelsavio.tmmssuite.antispam.service.MyPhoneStateListener;
import com.pelsavio.tmmssuite.antispam.service.MySMSContentObserver;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.setting.PcSettings;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.PhoneCapabilityChecker;
import com.pelsavio.tmmssuite.wtp.data.CheckResult;
import com.pelsavio.tmmssuite.wtp.blocklogic.BlockConfig;
import com.pelsavio.tmmssuite.wtp.bookmark.BookmarkCheck;
import com.pelsavio.tmmssuite.wtp.browseroper.DefaultBrowserBlocker;
import com.pelsavio.tmmssuite.wtp.db.PcExceptionList;
import com.pelsavio.tmmssuite.wtp.db.WrsExceptionList;
import com.pelsavio.tmmssuite.wtp.db.WtpLog;
import com.pelsavio.tmmssuite.wtp.logcatexecutor.LogcatExecutor;
import com.pelsavio.tmmssuite.wtp.logcatfilter.UrlValidator;
import com.pelsavio.tmmssuite.wtp.urlcheck.UrlResult;
import com.pelsavio.tmmssuite.wtp.urlcheck.WtpUrlCheckerImpl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Service impl for Tmms Suite.
 * <p/>
 * The responsibility of this impl is to initial internal objects(Configuration, MMS block, SMS block,
 * etc.) & register the content observer.
 */
public class TmmsSuiteService extends Service {
    /**
     * Tag for the outer class's log calls; the bookmark observer, the restartable scan holder and
     * the Chrome observer each declare their own tag that shadows this one inside them.
     */
    private static final String LOG_TAG = LogTagUtil.getLogTag(TmmsSuiteService.class);

    static {
        // The library is loaded once per process when the class initializes; an
        // UnsatisfiedLinkError is caught and logged so that class loading, and with it the
        // service, still proceeds.
        try {
            System.loadLibrary("tmms-license-jni");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "load tmms-license-jni library failed");
        }
    }

    private final int typeCode = 7;

    private Timer timer = null;
    /**
     * Static so the state outlives a single service instance in the same process and can be read
     * through isSmsListening; setSmsControl flips it and onDestroy clears it.
     */
    private static boolean smsListening = false;
    /**
     * Guards setPhoneControl so the call-state listener is added or removed only on a real change
     * of state; static for the same reason as smsListening.
     */
    private static boolean phoneListening = false;
    private Timer scanTimer = null;

    /**
     * Scan settings read by runScan to decide whether to mark a malware scan as pending until the
     * network returns.
     */
    private ScanSettings settingStore = null;

    /**
     * WRS and PC switches and levels; when both are off the bookmark scan and the bookmark
     * observer stop early and logcat checks are skipped. The scan runnable and the observer
     * rebuild it if it is null.
     */
    private PcSettings wtpcInfo = null;
    /**
     * Created and started by initializeOnce; ensureLogcatExecutor only creates it when it is still
     * missing.
     */
    private LogcatExecutor logcatExecutor = null;

    /**
     * Resolver used for the bookmark and Chrome observers and for the observer's bookmark queries;
     * the observer's onChange returns early while it is null.
     */
    private ContentResolver contentResolver = null;
    private TmmsBookMarkContentObserver bookmarkObserver = null;
    /**
     * Resolver on which the SMS and MMS observers are registered and removed.
     */
    private ContentResolver smsContentResolver = null;
    private MySMSContentObserver smsObserver = null;
    private MyMMSContentObserver mmsObserver = null;
    private MyPhoneStateListener phoneStateListener = null;

    /**
     * Cache of bookmark entries keyed by bookmark id. The full scan fills it with setBookmark, and
     * the bookmark observer compares its size with the provider's row count to choose between
     * update, add and delete.
     */
    private BookmarkCheck bookmarkCheck = new BookmarkCheck();
    private TelephonyManager telephonyManager = null;
    /**
     * Shared by the logcat executor, the browser blocker and checkWithRatingServer, so it has to
     * exist before any of them is built.
     */
    private WtpUrlCheckerImpl urlChecker = null;
    /**
     * Created once in initializeOnce and used by every bookmark and Chrome observer callback;
     * those observers are registered only after it is built.
     */
    DefaultBrowserBlocker browserBlocker;

    /**
     * Bookmarks the rating check reported as blocked. checkWithRatingServer adds to it, messages
     * 4, 5 and 6 clear it, and showBookmarkAlarmPage reads it; as a HashSet, repeats merge only as
     * far as CheckResult's equals and hashCode allow.
     */
    private HashSet<CheckResult> blockedBookmarks = null;
    /**
     * Built with the service; a scan thread only starts when createWorker is called.
     */
    private RestartableThread4BookmarkScan bookmarkScanThread = new RestartableThread4BookmarkScan();

    /**
     * start state, initialed with 0, could set to 1 if data/configuration is prepared.
     */
    public int startState = 0;
    /**
     * Reassigned by each mark helper, by the scan runnable and by the observer; every assignment
     * in this class points it at BMSCAN_ONCHANGE_SHARED.
     */
    private SharedPreferences prefs = null;

    /**
     * Created lazily; unregisterSmsReceiver drops it so the next registration builds a fresh
     * instance.
     */
    private MessageBroadcastReceiver smsReceiver = null;
    /**
     * Tracks registration so registerReceiver and unregisterReceiver are not called twice in a row
     * through these methods; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    private Timer minuteTimer = null;

    /**
     * Returned from onBind. Messages from bound clients are handled by IncomingHandler on the
     * Looper of the thread that constructed the service.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Registers the SMS_RECEIVED receiver once; synchronized with unregisterSmsReceiver so the
     * flag and the actual registration change together.
     */
    private synchronized void registerSmsReceiver() {
        if (!receiverRegistered) {
            receiverRegistered = true;
            if (smsReceiver == null) {
                smsReceiver = new MessageBroadcastReceiver(
                        getApplicationContext());
            }
            IntentFilter filter = new IntentFilter(
                    "android.provider.Telephony.SMS_RECEIVED");

            // Highest integer priority, so this receiver is ordered ahead of lower-priority
            // receivers of the same ordered broadcast.
            filter.setPriority(Integer.MAX_VALUE);

            registerReceiver(smsReceiver, filter);
        }
    }

    /**
     * Counterpart to registerSmsReceiver; nulls the receiver so a later registration creates a new
     * one.
     */
    private synchronized void unregisterSmsReceiver() {
        if (receiverRegistered) {
            receiverRegistered = false;
            unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(LOG_TAG, "service onBind");
        // Clients reach the service only through this Messenger binder.
        return messenger.getBinder();
    }

    public TmmsSuiteService() {

    }

    /**
     * Lets other code ask whether SMS monitoring is on; the static flag is read without
     * synchronization.
     */
    public static boolean isSmsListening() {
        return smsListening;
    }

    /**
     * Marks the bookmark observer as running, which makes a full bookmark scan that starts
     * meanwhile quit. commit writes synchronously, so the status is stored before the observer
     * queries the provider.
     */
    private void markOnChangeRunning() {
        prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
        String statusValue = prefs.getString("KEY_ONCHANGE_STATUS", "N/A");

        Log.d(LOG_TAG, "Update status is " + statusValue);

        if (!statusValue.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_ONCHANGE_STATUS", "Running");
            editor.commit();
        }
    }

    /**
     * Moves the observer status from Running to Quit; any other stored value, including the N/A
     * default, is left unchanged.
     */
    private void markOnChangeQuit() {
        prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
        String statusValue = prefs.getString("KEY_ONCHANGE_STATUS", "N/A");

        Log.d(LOG_TAG, "BOnchangeStatus status is " + statusValue);

        if (statusValue.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_ONCHANGE_STATUS", "Quit");
            editor.commit();
        }
    }

    /**
     * Marks the full bookmark scan as running; TmmsBookMarkContentObserver.onChange reads
     * KEY_BMSCAN_STATUS and returns early while it is Running.
     */
    private void markBmScanRunning() {
        prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
        String statusValue = prefs.getString("KEY_BMSCAN_STATUS", "N/A");

        Log.d(LOG_TAG, "BMScan status is " + statusValue);

        if (!statusValue.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_BMSCAN_STATUS", "Running");
            editor.commit();
        }
    }

    /**
     * Clears the scan mark at the end of a pass so later observer callbacks can do their
     * incremental checks again.
     */
    private void markBmScanQuit() {
        prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
        String statusValue = prefs.getString("KEY_BMSCAN_STATUS", "N/A");

        Log.d(LOG_TAG, "Update status is " + statusValue);

        if (statusValue.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_BMSCAN_STATUS", "Quit");
            editor.commit();
        }
    }

    /**
     * Settings are built before initializeOnce because it reads wtpcInfo for logging and for the
     * logcat switch; AppConfig is initialized before any anti-spam object is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(LOG_TAG, "onCreate()");

        Context appContext = getApplicationContext();

        AppConfig.init(appContext);

        wtpcInfo = new PcSettings(appContext);
        settingStore = new ScanSettings(appContext);

        initializeOnce();

        // Asset copying runs on its own thread so onCreate returns quickly.
        new Thread() {
            @Override
            public void run() {
                DefaultBrowserBlocker.copyAllAssets(TmmsSuiteService.this);
            }
        }.start();

        // The first tick comes after 1 second and later ticks every 60 seconds, at a fixed rate so
        // that they do not drift. checkScheduledScan relies on this to match exact minutes.
        if (minuteTimer == null) {
            minuteTimer = new Timer();
            minuteTimer.scheduleAtFixedRate(new MinuteTimerTask(), 1000, 60 * 1000);
        }
    }

    /**
     * Provider URIs to observe; indices 0 and 1 are bookmark stores and index 2 is history, and
     * initializeOnce ties index 2 back to index 0.
     */
    private final String[] chromeHistoryUris = {
            "content://com.android.chrome.browser/bookmarks",
            "content://com.chrome.beta.browser/bookmarks",
            "content://com.android.chrome.browser/history",
    };
    /**
     * Filled in initializeOnce in the same order as chromeHistoryUris; onDestroy walks it using
     * that array's length.
     */
    private ChromeHistoryObserver[] chromeObservers = null;

    /**
     * Picks the history provider URI: a fixed URI when Build.MANUFACTURER matches the name checked
     * here (case ignored), sbrowserHistoryUri when BrowserHelper.hasSamsungBrowser is true, and
     * BrowserHistoryConfig.defaultHistoryUri otherwise. It is both the fallback URI for the
     * bookmark observer and the URI that bookmark queries run against.
     */
    public static Uri getHistoryUri(Context context) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            return Uri.parse("content://com.android.browser.history/history");
        } else {
            if (BrowserHelper.hasSamsungBrowser(context)) {
                return Uri.parse(sbrowserHistoryUri);
            } else {
                return BrowserHistoryConfig.defaultHistoryUri;
            }
        }
    }

    /**
     * Set on the first pass through initializeOnce and reset by onDestroy; onCreate and every
     * onStart call initializeOnce, and this flag limits the setup to one run per service instance.
     */
    private boolean initialized = false;

    /**
     * Order matters here: urlChecker must exist before browserBlocker and the logcat executor
     * receive it, bookmarkObserver must exist before LogcatExecutor is given it, and startState
     * becomes 1 only after settings are applied and the first scan has been started.
     */
    private void initializeOnce() {
        if (this.initialized == false) {
            this.initialized = true;
            // startState is 0 on a fresh instance, and onDestroy sets it back to 0 together with
            // initialized.
            if (this.startState == 0) {
                Context appContext = this.getApplicationContext();

                // Anti-Spam MMS / SMS
                this.smsContentResolver = getContentResolver();
                // Created before the first scan starts, because checkWithRatingServer adds to it
                // from the scan thread.
                this.blockedBookmarks = new HashSet<CheckResult>();

                if (smsReceiver == null) {
                    smsReceiver = new MessageBroadcastReceiver(
                            getApplicationContext());
                }
                // The observers are only built here; setSmsControl(0) is what registers them on
                // the resolver.
                this.smsObserver = new MySMSContentObserver(
                        this.getApplicationContext(), new Handler());
                this.mmsObserver = new MyMMSContentObserver(
                        this.getApplicationContext(), new Handler());

                // Anti-Spam Phone
                this.phoneStateListener = new MyPhoneStateListener(
                        this.getApplicationContext());
                // May be null on devices without telephony; setPhoneControl checks it again before
                // calling listen.
                this.telephonyManager = (TelephonyManager) this
                        .getSystemService(Context.TELEPHONY_SERVICE);

                if (urlChecker == null) {
                    urlChecker = new WtpUrlCheckerImpl(getApplicationContext());
                }

                // WTP data
                if (browserBlocker == null) {
                    browserBlocker = new DefaultBrowserBlocker(urlChecker);
                }

                Log.i(LOG_TAG, "wtpcInfo.isWrsstatus = " + wtpcInfo.isWrsEnabled());
                Log.i(LOG_TAG, "wtpcInfo.getWrslevel = " + wtpcInfo.getWrsLevel());
                Log.i(LOG_TAG, "wtpcInfo.isPcstatus = " + wtpcInfo.isPcEnabled());
                Log.i(LOG_TAG, "wtpcInfo.getPclevel = " + wtpcInfo.getPcLevel());

                // Call and message blocking is set up only when PhoneCapabilityChecker reports a
                // phone-capable device; otherwise no SMS or call listening is started from here.
                if (PhoneCapabilityChecker.isPhoneCapable(getApplicationContext())) {
                    applySettings();
                }

                Log.d(LOG_TAG, "onStarting");
                // Starts the first full bookmark scan on its own worker thread; the worker quits
                // at once if both WRS and PC are off.
                startBookmarkScan();

                this.startState = 1;

                // register content observer for bookmark
                this.contentResolver = this.getContentResolver();
                this.bookmarkObserver = new TmmsBookMarkContentObserver(appContext, new Handler());
                // A URI from BrowserHelper.getBrowserUri wins; when it is null the history URI
                // from getHistoryUri is observed instead. Passing true also reports changes to
                // descendant URIs.
                Uri u = BrowserHelper.getBrowserUri(appContext);
                this.contentResolver.registerContentObserver(
                        u == null ? TmmsSuiteService.getHistoryUri(this)
                                : u, true,
                                this.bookmarkObserver);

                final int len = chromeHistoryUris.length;
                chromeObservers = new ChromeHistoryObserver[len];

                // Indices 0 and 1 get a plain ChromeHistoryObserver on their own URI. Index 2
                // watches history, and after its own check also runs checkBlock on the bookmark
                // URI at index 0, so one history change leads to two checks.
                for (int i = 0; i < len; i++) {
                    if (i != 2) {
                        Uri uri = Uri.parse(chromeHistoryUris[i]);
                        chromeObservers[i] = new ChromeHistoryObserver(appContext, new Handler(), uri);
                        this.contentResolver.registerContentObserver(uri, true, chromeObservers[i]);
                    } else {
                        final Uri uri1 = Uri.parse(chromeHistoryUris[0]);  // bookmark
                        final Uri uri2 = Uri.parse(chromeHistoryUris[2]);  // history
                        chromeObservers[2] = new ChromeHistoryObserver(appContext, new Handler(), uri2) {
                            @Override
                            public void onChange(boolean selfChange) {
                                super.onChange(selfChange);
                                // a history change also re-checks the Chrome bookmarks
                                browserBlocker.checkBlock(getApplicationContext(), true, uri1);
                            }
                        };
                        this.contentResolver.registerContentObserver(uri2, true, chromeObservers[2]);
                    }
                }

                // Started once here; later calls through ensureLogcatExecutor reuse this instance.
                if (logcatExecutor == null) {
                    logcatExecutor = new LogcatExecutor(urlChecker, this.contentResolver, this.bookmarkObserver);
                    logcatExecutor.start();
                }

                // skipLogcat is static; this class sets it to true here and in
                // ensureLogcatExecutor and never sets it back to false.
                if (!wtpcInfo.isPcEnabled() && !wtpcInfo.isWrsEnabled()) {
                    LogcatExecutor.skipLogcat = true;
                }
            }
        }
    }

    /**
     * Copies the stored call and message settings into the static switches of the listener
     * classes, then starts SMS and call monitoring. A block type of 0 disables blocking and any
     * other value enables it; the MMS switch follows the SMS block type, since no separate MMS
     * setting is read here.
     */
    private void applySettings() {
        // set anti-spam settings
        CallSmsSettings callSmsSettings = new CallSmsSettings(this.getApplicationContext());

        int type = callSmsSettings.getBlockPhoneType();
        MyPhoneStateListener.setAnnoyCheckEnabled(callSmsSettings.isAntiAnnoyPhone());
        MyPhoneStateListener.setAutoHangupEnabled(type != 0);

        type = callSmsSettings.getBlockSmsType();
        MySMSContentObserver.setAnnoyCheckEnabled(callSmsSettings.isAntiAnnoySms());
        MySMSContentObserver.setBlockEnabled(type != 0);

        MyMMSContentObserver.setBlockEnabled(type != 0);

        // 0 and 2 are the start commands of setSmsControl and setPhoneControl; both do nothing
        // when monitoring is already on.
        this.setSmsControl(0);
        this.setPhoneControl(2);
    }

    /**
     * Queries bookmarked rows (bookmark != 0) from the history provider, most visited first.
     * Returns null when the query throws or yields no cursor, so callers must check for null, and
     * the caller owns the cursor and must close it.
     */
    private Cursor queryBookmarkCursor() {
        Cursor mCursor = null;
        ContentResolver metaContentResolver;
        metaContentResolver = getContentResolver();

        try {
            mCursor = metaContentResolver.query(
                    getHistoryUri(this),
                    BrowserHistoryConfig.bookmarkProjection, "bookmark != 0",
                    null, "visits DESC");
        } catch (Exception e) {
            Log.e(LOG_TAG, "Query cursor got exception!");
            e.printStackTrace();
            mCursor = null;
        }

        if (mCursor != null) {
            Log.d(LOG_TAG, "gettingBrowserCursor count = " + mCursor.getCount());
        } else {
            Log.e(LOG_TAG, "gettingBrowserCursor getting cursor Error!");
            mCursor = null;
        }
        return mCursor;
    }

    /**
     * Resets the init flags so the next initialization runs the setup again, stops the minute
     * timer, then releases the receiver, the listeners and the observers.
     */
    @Override
    public void onDestroy() {
        this.initialized = false;
        this.startState = 0;

        if (this.minuteTimer != null) {
            this.minuteTimer.cancel();
            this.minuteTimer = null;
        }

        // Asks the system to start this service again while it is being destroyed, so monitoring
        // resumes in a new instance.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), TmmsSuiteService.class);
        this.startService(intent);

        this.unregisterSmsReceiver();

        // unregister sms content observer
        if (smsListening && this.smsContentResolver != null) {
            // The static flag is cleared first, so that setSmsControl(0) on a new instance
            // registers the observers again.
            smsListening = false;
            this.smsContentResolver.unregisterContentObserver(this.smsObserver);
            this.smsContentResolver.unregisterContentObserver(this.mmsObserver);
        }

        // unregister phone state listener
        if (phoneListening) {
            phoneListening = false;
            // LISTEN_NONE removes the call-state listener that setPhoneControl attached.
            this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        // unregister bookmark content observer
        if (this.bookmarkObserver != null) {
            this.contentResolver.unregisterContentObserver(this.bookmarkObserver);
        }

        // unregister chrome content observer
        for (int i = 0; i < chromeHistoryUris.length; i++) {
            if (chromeObservers[i] != null) {
                this.contentResolver.unregisterContentObserver(chromeObservers[i]);
            }
        }

        super.onDestroy();
    }

    /**
     * Used by the WRS and PC change messages: creates the logcat executor if it is missing and
     * applies the same skip rule as initializeOnce.
     */
    private void ensureLogcatExecutor() {
        if (logcatExecutor == null) {
            logcatExecutor = new LogcatExecutor(urlChecker, this.contentResolver, this.bookmarkObserver);
        }

        if (!wtpcInfo.isPcEnabled() && !wtpcInfo.isWrsEnabled()) {
            LogcatExecutor.skipLogcat = true;
        }
    }

    /**
     * Each call replaces the worker thread; a previous worker that is still running stops at its
     * next loop check, because it is no longer the current worker.
     */
    private void startBookmarkScan() {
        bookmarkScanThread.createWorker();
    }

    /**
     * Holds a worker thread that scans the browser bookmarks; the worker is
     * recreated when it dies from an uncaught exception.
     */
    public class RestartableThread4BookmarkScan extends Thread {
        private static final String LOG_TAG = "RestartableThread4BookmarkScan";
        /**
         * Numbers the worker thread names, so restarted workers appear with increasing suffixes in
         * logs.
         */
        private AtomicInteger threadCounter = null;
        /**
         * Set by requestExit and read by ScanRunnable; createWorker clears it for each new worker.
         */
        private boolean exitRequested = false;

        public RestartableThread4BookmarkScan() {
            exitRequested = false;
            worker = null;
            threadCounter = new AtomicInteger(0);
        }

        /**
         * Creates and starts a fresh worker running ScanRunnable. Its uncaught exception handler
         * calls createWorker again, so a crash during a pass starts a new pass from the beginning
         * with a new cursor, and the crashed thread's name is logged after the restart.
         */
        public synchronized void createWorker() {
            exitRequested = false;
            worker = new Thread(new ScanRunnable(), "Restartable thread "
                    + threadCounter.getAndIncrement());
            worker.setUncaughtExceptionHandler(new UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    createWorker();
                    Log.e(LOG_TAG, "Thread " + thread.getName()
                            + "has an uncaught exception and was restarted", ex);
                }
            });
            worker.start();
        }

        /** Ends the calling runnable's passes, unless createWorker has replaced it already. */
        private synchronized void requestExit() {
            if (worker == Thread.currentThread()) {
                exitRequested = true;
            }
        }

        /**
         * One scan pass: read the settings, query the bookmarks, rate each valid URL, cache the
         * entries in bookmarkCheck, show the alarm page for blocked ones, then request exit. After
         * requestExit the loop returns at its next check, so each worker makes a single pass.
         */
        private class ScanRunnable implements Runnable {
            @Override
            public void run() {
                // The loop ends as soon as another worker has replaced this one.
                while (worker == Thread.currentThread()) {
                    synchronized (this) {
                        if (exitRequested) {
                            Log.e(LOG_TAG, "RestartableRunnable exit");
                            return;
                        }
                    }

                    if (wtpcInfo == null) {
                        wtpcInfo = new PcSettings(
                                getApplicationContext());
                    }

                    // Nothing is rated when both features are off; returning here ends the worker
                    // without touching the status marks.
                    if (!wtpcInfo.isWrsEnabled()
                            && !wtpcInfo.isPcEnabled()) {
                        // Simply kill the thread and quit.
                        return;
                    }

                    long time1 = System.currentTimeMillis();

                    // The cursor is queried before the observer guard, so the guard branch below
                    // has to close it.
                    Cursor bookCursor = queryBookmarkCursor();
                    int countValid = 0;

                    prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
                    String statusValue = prefs.getString("KEY_ONCHANGE_STATUS", "N/A");

                    // While the observer is marked Running, this pass records exit, closes the
                    // cursor and returns without marking itself running.
                    if (statusValue.equals("Running")) {
                        Log.w(LOG_TAG, "Browser OnChange is scanning, quit this bookmark Scan function");
                        requestExit();
                        if (bookCursor != null) {
                            bookCursor.close();
                        }
                        return;
                    }

                    /**
                     * Mark bookmark scan running
                     */
                    markBmScanRunning();
                    if (bookCursor != null) {
                        bookCursor.moveToFirst();

                        int ratingCnt = 0;

                        // Walks every bookmarked row. Column 0 is read as the id, column 1 as the
                        // URL and column 5 as the title, following
                        // BrowserHistoryConfig.bookmarkProjection.
                        while (!bookCursor.isAfterLast()) {
                            TmmsBookmarkEntry bookmarkEntry = new TmmsBookmarkEntry();
                            int bookmarkId = bookCursor.getInt(0);
                            String bookmarkUrl = bookCursor.getString(1);
                            String bookmarkTitle = bookCursor.getString(5);

                            bookmarkEntry.setBookmarkId(bookmarkId);
                            bookmarkEntry.setUrl(bookmarkUrl);
                            bookmarkEntry.setTitle(bookmarkTitle);

                            // Invalid URLs are neither rated nor cached, but the cursor still has
                            // to move on, or the loop would see the same row again.
                            if (!UrlValidator.isValidUrl(bookmarkUrl)) {
                                Log.d(LOG_TAG, "Invalid bookmark URL: " + bookmarkUrl);
                                // skip ahead if the cursor fails to advance

                                int pos = bookCursor.getPosition();
                                Log.e(LOG_TAG, "cursor position is: " + pos);

                                // If moveToNext throws IllegalStateException without moving, the
                                // cursor jumps two rows ahead, for example from position 4 to 6,
                                // which passes over the row after the invalid one.
                                try {
                                    bookCursor.moveToNext();
                                } catch (IllegalStateException ise) {
                                    ise.printStackTrace();
                                    if (pos == bookCursor.getPosition()) {
                                        Log.e(LOG_TAG, "occur llegalStateException, cursor.moveToPosition: " + (pos + 2));
                                        bookCursor.moveToPosition(pos + 2);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                continue;
                            }

                            Log.d(LOG_TAG, "ratingCnt :" + ratingCnt
                                    + " bookmarkId = " + bookmarkId
                                    + "bookmarkUrl = " + bookmarkUrl
                                    + " bookmarkTitle = " + bookmarkTitle);

                            try {
                                URL urlTemp = new URL(bookmarkUrl);
                                String urlStrip = null;
                                String portFlg = null;

                                int portValue = urlTemp.getPort();
                                int port = portValue;
                                if (portValue == -1) {
                                    port = 80;
                                    portFlg = "false";
                                    bookmarkEntry.setPortFlag("false");
                                } else {
                                    portFlg = "true";
                                    bookmarkEntry.setPortFlag("true");
                                }

                                String urlTemp1 = urlTemp.getHost()
                                        + urlTemp.getPath();
                                bookmarkEntry.setPort(port);

                                Log.d(LOG_TAG, "checked bookmark url = "
                                        + urlTemp1);

                                countValid++;
                                ratingCnt++;

                                // Rates the stripped URL; a blocked result is added to
                                // blockedBookmarks and logged inside the call.
                                checkWithRatingServer(urlTemp1, port, portFlg,
                                        bookmarkUrl, bookmarkTitle, bookmarkId);

                                if (portFlg.contentEquals("true")) {
                                    urlStrip = urlTemp1 + ":" + port;
                                } else {
                                    urlStrip = urlTemp1;
                                }

                                bookmarkEntry.setSummary(urlStrip);
                                // Caches the entry under its id so the bookmark observer can later
                                // tell adds, updates and deletes apart by comparison.
                                bookmarkCheck.setBookmark(bookmarkId, bookmarkEntry);

                            } catch (MalformedURLException e) {
                                // A URL that UrlValidator accepts but java.net.URL rejects is
                                // still rated and cached, using the raw URL on port 80 with flag
                                // false.
                                countValid++;
                                checkWithRatingServer(bookmarkUrl, 80,
                                        "false", bookmarkUrl, bookmarkTitle, bookmarkId);
                                bookmarkEntry.setPort(80);
                                bookmarkEntry.setPortFlag("false");
                                bookmarkEntry.setSummary(bookmarkUrl);
                                bookmarkCheck.setBookmark(bookmarkId, bookmarkEntry);
                                Log.d(LOG_TAG, "Bookmark URL MalFormedException");
                                e.printStackTrace();
                            }

                            int pos = bookCursor.getPosition();
                            Log.d(LOG_TAG, "cursor position is: " + pos);

                            try {
                                bookCursor.moveToNext();
                            } catch (IllegalStateException ise) {
                                ise.printStackTrace();
                                if (pos == bookCursor.getPosition()) {
                                    Log.e(LOG_TAG, "occur llegalStateException, cursor.moveToPosition: " + (pos + 2));
                                    bookCursor.moveToPosition(pos + 2);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The cursor is released here once the last row has been passed.
                        bookCursor.deactivate();
                        bookCursor.close();
                    }

                    // Any blocked results gathered so far trigger the alarm activity, including
                    // ones from earlier passes or observer callbacks that no message has cleared
                    // yet.
                    if (blockedBookmarks != null
                            && !blockedBookmarks.isEmpty()) {
                        Log.d(LOG_TAG, "In ScanBookmark, showBookmarkAlarmPage");
                        showBookmarkAlarmPage();
                    }

                    long time2 = System.currentTimeMillis();
                    long timeConsumed = TimeUnit.MILLISECONDS.toSeconds(time2
                            - time1);

                    Log.d(LOG_TAG, "In ScanBookmark, Time consume = "
                            + timeConsumed);

                    // Clears the scan mark so the bookmark observer may act again.
                    markBmScanQuit();

                    // Records exit so the while loop returns at its next check, which gives each
                    // worker a single pass.
                    requestExit();
                }
                requestExit();
            }
        }

        private volatile Thread worker;
    }

    /**
     * Rates one URL through urlChecker.shouldBlock and records a block. urlString is the stripped
     * form to rate, port and portFlg describe the original port, and bookmarkUrl is the full
     * bookmark used for the block record and the scheme-less form. Returns 0 when blocked, -1 when
     * not blocked or when the answer came from cache, and 1 when shouldBlock returned false after
     * a non-cached check; callers in this class ignore the value.
     */
    private int checkWithRatingServer(String urlString, int port, String portFlg, String bookmarkUrl, String bookmarkTitle, int bookmarkId) {
        String url = urlString;

        // strip all schemes
        try {
            // When urlString parses and has an explicit port, only host and path are kept.
            // Stripped input such as example.com/a has no scheme, throws MalformedURLException and
            // passes through unchanged.
            URL url1 = new URL(urlString);
            int port1 = url1.getPort();

            Log.i(LOG_TAG, "The URL port is " + port1);

            if (port1 != -1) {
                url = url1.getHost() + url1.getPath();
            }

            if (url.contains("http://")) {
                url = url.substring("http://".length());
            } else if (url.contains("https://")) {
                url = url.substring("https://".length());
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        String tmpUrl = null;
        if (bookmarkUrl.contains("http://")) {
            tmpUrl = bookmarkUrl.substring("http://".length());
        } else if (bookmarkUrl.contains("https://")) {
            tmpUrl = bookmarkUrl.substring("https://".length());
        }

        Log.d(LOG_TAG, "In checkWithRatingServer, url = " + url
                + " port = " + port + " portFlg = " + portFlg);
        Log.d(LOG_TAG, "In checkWithRatingServer, origUrl = " + bookmarkUrl);

        UrlResult urlResult = new UrlResult();
        int bookmarkCnt = 0;
        // shouldBlock fills urlResult; the returned boolean together with the result's blocked,
        // checked and cacheHit fields decides the return value.
        boolean flag = urlChecker.shouldBlock(url, String.valueOf(port),
                portFlg, urlResult, tmpUrl);
        if (flag) {
            if (urlResult.blocked) {
                // Each blocked hit adds a new CheckResult; showBookmarkAlarmPage later drops
                // repeats by bookmark id.
                CheckResult checkResult = new CheckResult();

                checkResult.setUrl(bookmarkUrl);
                checkResult.setBookmarkId(bookmarkId);
                checkResult.setResult(urlResult);
                blockedBookmarks.add(checkResult);

                if (bookmarkUrl.substring(0, "http://".length())
                        .equalsIgnoreCase("http://")) {
                    logBlockedBookmark(bookmarkUrl.substring("http://".length()),
                            urlResult);
                } else if (bookmarkUrl.substring(0, "https://".length())
                        .equalsIgnoreCase("https://")) {
                    logBlockedBookmark(bookmarkUrl.substring("https://".length()),
                            urlResult);
                } else {
                    logBlockedBookmark(bookmarkUrl, urlResult);
                }
                bookmarkCnt = 0;

            } else {
                bookmarkCnt = -1;

                Log.d(LOG_TAG, "This bookmark url is not blocked, url = " + url);
            }
        } else {
            bookmarkCnt = (urlResult.checked) ? 1 : -1;
            if (urlResult.cacheHit) {
                bookmarkCnt = -1;
            }
        }

        return bookmarkCnt;
    }

    /**
     * Writes a block record: the blockedType, the URL, the display name taken from
     * BlockConfig.blockTypeNames at index result.type and resolved as a string resource, and the
     * risk as text.
     */
    private void logBlockedBookmark(String url, UrlResult result) {
        Log.d(LOG_TAG, "Bookmark block log insert!");
        WtpLog.insertLog(getApplicationContext(), result.blockedType, url, getApplicationContext().getResources().getString(BlockConfig.blockTypeNames[result.type]), String.valueOf(result.risk));
    }

    /**
     * Splits blocked results by blockedType, with 0, 2 and 5 going to the WRS lists and 1 and 3 to
     * the PC lists, keeping the first URL per bookmark id in each, and starts
     * BookmarkResultActivity with them. The set is not cleared here, so later alarms show the same
     * results until a clearing message arrives.
     */
    private void showBookmarkAlarmPage() {
        Log.d(LOG_TAG, "showBookmarkAlarmPage");

        ArrayList<String> listWrs = new ArrayList<String>();
        ArrayList<Integer> listWrsId = new ArrayList<Integer>();
        ArrayList<String> listPc = new ArrayList<String>();
        ArrayList<Integer> listPcId = new ArrayList<Integer>();

        Iterator<CheckResult> iterator = blockedBookmarks.iterator();

        while (iterator.hasNext()) {
            CheckResult checkresult = iterator.next();

            if ((checkresult.getResult().blockedType == 0)
                    || (checkresult.getResult().blockedType == 2)
                    || (checkresult.getResult().blockedType == 5)) {
                // The id lists keep URLs and ids aligned by index, so the activity can pair the
                // URL at one position of WRSURL with the id at the same position of WRSID.
                if (!listWrsId.contains(checkresult.getBookmarkId())) {
                    listWrs.add(checkresult.getUrl());
                    listWrsId.add(checkresult.getBookmarkId());
                }

            } else if ((checkresult.getResult().blockedType == 1)
                    || (checkresult.getResult().blockedType == 3)) {
                if (!listPcId.contains(checkresult.getBookmarkId())) {
                    listPc.add(checkresult.getUrl());
                    listPcId.add(checkresult.getBookmarkId());
                }

            } else {
                Log.e(LOG_TAG, "In showBookmarkAlarmPage, getted blockBookmarkInfoSet's block type is unknown");
            }
        }

        Intent i = new Intent();
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
        // as this service.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.setClassName(getApplicationContext().getPackageName(),
                "com.pelsavio.tmmssuite.wtp.ui.BookmarkResultActivity");

        i.putStringArrayListExtra("WRSURL", listWrs);
        i.putStringArrayListExtra("PCURL", listPc);
        i.putIntegerArrayListExtra("WRSID", listWrsId);
        i.putIntegerArrayListExtra("PCID", listPcId);

        getApplicationContext().startActivity(i);
    }

    /**
     * Makes sure setup has run, then handles the AntiSpamCommand extra. A null intent, which the
     * system passes when it recreates a sticky service, skips both steps, and values outside 0 to
     * 3, including the -1 default, do nothing.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        if (intent != null) {
            AppConfig.init(getApplicationContext());

            this.initializeOnce();

            int cmd = intent.getIntExtra("AntiSpamCommand", -1);
            Log.d(LOG_TAG, "onStart() - " + String.format("%d", cmd));

            switch (cmd) {
                // 0 - SMS, 1 - STOP_SMS, 2 - PHONE, 3 - STOP_PHONE
                case 0:
                case 1: {
                    this.setSmsControl(cmd);
                    break;
                }
                case 2:
                case 3: {
                    this.setPhoneControl(cmd);
                    break;
                }
            }
        }
    }

    /**
     * Runs the anti-spam handling first, then reads the separate cmd extra, where 1 and 2 both
     * start a scan. START_STICKY asks the system to recreate the service after it is killed and
     * call this again with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        if (intent != null) {
            int cmd = intent.getIntExtra("cmd", -1);
            // 1 - CMD_SERVER_SCAN, 2 - CMD_CLIENT_SCAN
            switch (cmd) {
                case 1: {
                    Log.d(LOG_TAG, "received cmd server trigger scan, trigger scan immediately!");
                    triggerScanNow();
                    break;
                }
                case 2: {
                    Log.d(LOG_TAG, "received cmd client trigger scan, trigger scan immediately!");
                    triggerScanNow();
                    break;
                }
            }
        }

        return START_STICKY;
    }

    /**
     * Runs the scan on a new thread so onStartCommand, which runs on the main thread, does not
     * block.
     */
    private void triggerScanNow() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runScan(1);
            }
        }).start();
    }

    /**
     * Starts (2) or stops (3) call-state listening; the static phoneListening flag makes a
     * repeated command do nothing. The listener and telephony manager are created on demand, so
     * this works even before initializeOnce has built them.
     */
    private void setPhoneControl(int cmd) {
        Log.d(LOG_TAG, "SetPhoneControl() - " + String.format("%d", cmd));

        // 2 - PHONE, 3 - STOP_PHONE
        if (cmd == 2) {
            if (!phoneListening) {
                phoneListening = true;
                if (this.phoneStateListener == null) {
                    this.phoneStateListener = new MyPhoneStateListener(this.getApplicationContext());
                }

                if (this.telephonyManager == null) {
                    this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                }

                if (this.telephonyManager != null && this.phoneStateListener != null) {
                    this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
        } else if (cmd == 3) {
            if (phoneListening) {
                phoneListening = false;
                if (this.phoneStateListener == null) {
                    this.phoneStateListener = new MyPhoneStateListener(this.getApplicationContext());
                }

                if (this.telephonyManager == null) {
                    this.telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                }

                if (this.telephonyManager != null && this.phoneStateListener != null) {
                    this.telephonyManager.listen(this.phoneStateListener, PhoneStateListener.LISTEN_NONE);
                }
            }
        }
    }

    /**
     * Starts (0) or stops (1) SMS and MMS monitoring: the broadcast receiver plus content
     * observers on the SMS and MMS/SMS provider URIs. The static smsListening flag stops a start
     * or stop from being applied twice.
     */
    private void setSmsControl(int cmd) {
        Log.d(LOG_TAG, "SetPhoneControl() - " + String.format("%d", cmd));

        // 0 - SMS, 1 - STOP_SMS
        if (cmd == 0) {
            if (!smsListening) {
                smsListening = true;
                this.registerSmsReceiver();
                if (this.smsContentResolver == null) {
                    this.contentResolver = this.getContentResolver();
                }

                if (this.smsObserver == null) {
                    this.smsObserver = new MySMSContentObserver(this.getApplicationContext(), new Handler());
                }

                if (this.mmsObserver == null) {
                    this.mmsObserver = new MyMMSContentObserver(this.getApplicationContext(), new Handler());
                }

                if (this.smsContentResolver != null && this.smsObserver != null) {
                    // Observe the SMS database
                    this.smsContentResolver.registerContentObserver(Uri.parse("content://sms/"), true, this.smsObserver);
                }

                if (this.smsContentResolver != null && this.mmsObserver != null) {
                    // Observe the MMS/SMS messages database
                    this.smsContentResolver.registerContentObserver(Uri.parse("content://mms-sms/messages/byphone"), true, this.mmsObserver);
                }
            }
        } else if (cmd == 1) {
            if (smsListening) {
                smsListening = false;
                this.unregisterSmsReceiver();
                if (this.smsContentResolver == null) {
                    this.contentResolver = this.getContentResolver();
                }

                if (this.smsObserver == null) {
                    this.smsObserver = new MySMSContentObserver(this.getApplicationContext(), new Handler());
                }

                if (this.mmsObserver == null) {
                    this.mmsObserver = new MyMMSContentObserver(this.getApplicationContext(), new Handler());
                }

                if (this.smsContentResolver != null && this.smsObserver != null) {
                    // Stop observing the SMS database
                    this.smsContentResolver.unregisterContentObserver(this.smsObserver);
                }

                if (this.smsContentResolver != null && this.mmsObserver != null) {
                    // Stop observing the MMS/SMS messages database
                    this.smsContentResolver.unregisterContentObserver(this.mmsObserver);
                }
            }
        }
    }

    /**
     * Reacts to changes at the observed browser URI: runs the browser blocker check, then, unless
     * a full scan is marked running, reconciles bookmarkCheck with the provider and rates new or
     * changed bookmarks. onChange runs on the Looper of the Handler passed in, which
     * initializeOnce creates on its calling thread.
     */
    public class TmmsBookMarkContentObserver extends ContentObserver {
        /**
         * Holds the latest query result while onChange runs; reassigned on each call.
         */
        private Cursor cursor = null;
        public static final String LOG_TAG = "TmmsBookMarkContentObserver";

        /**
         * context is accepted but not stored; the outer service's application context is used
         * instead.
         */
        public TmmsBookMarkContentObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Log.d(LOG_TAG, "onChange() called " + selfChange);

            // An expired license stops all work, including the blocker check.
            if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
                return;
            }

            // Runs on every change, even while a full scan is marked running, because the scan
            // guard below only covers bookmark reconciliation.
            browserBlocker.checkBlock(getApplicationContext(), false, null);

            prefs = getSharedPreferences("BMSCAN_ONCHANGE_SHARED", Context.MODE_PRIVATE);
            String statusValue = prefs.getString("KEY_BMSCAN_STATUS", "N/A");

            // While KEY_BMSCAN_STATUS is Running the observer backs off without marking itself.
            if (statusValue.equals("Running")) {
                Log.w(LOG_TAG, "Bookmark is scanning, quit this onChange function");
                return;
            }

            // The null-resolver and expired-license returns below both call markOnChangeQuit
            // before leaving, and so does the normal end of the method.
            markOnChangeRunning();

            long time1 = System.currentTimeMillis();

            if (contentResolver == null) {
                Log.d(LOG_TAG, "In onChange(), mContentResolver is NULL");
                markOnChangeQuit();
                return;

            } else if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
                Log.d(LOG_TAG, "TmmsBookMarkContentObserver.onChange License expired!");
                markOnChangeQuit();
                return;
            } else {
                if (wtpcInfo == null) {
                    wtpcInfo = new PcSettings(getApplicationContext());
                }

                if (!wtpcInfo.isWrsEnabled() && !wtpcInfo.isPcEnabled()) {
                    return;
                }

                // Same query as queryBookmarkCursor: bookmarked rows ordered by visit count.
                try {
                    cursor = contentResolver.query(getHistoryUri(TmmsSuiteService.this),
                            BrowserHistoryConfig.bookmarkProjection, "bookmark != 0",
                            null, "visits DESC");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The branch is chosen by comparing the cached count with the provider's row
                // count. Example: with 10 cached entries, 10 rows means update, 12 means add and 8
                // means delete. A change that adds one bookmark and removes another keeps the
                // counts equal and takes the update path.
                if (cursor != null) {
                    int tmp = cursor.getCount();
                    Log.d(LOG_TAG, "m_Cursor count = " + tmp);
                    Log.d(LOG_TAG, "bookmarkCheck.getBookmarkCnt = "
                            + bookmarkCheck.getBookmarkCount());

                    if (bookmarkCheck.getBookmarkCount() == tmp) {
                        Log.d(LOG_TAG, "onChange, in update");

                        try {
                            cursor.moveToFirst();

                            // One try block wraps the whole loop, so an exception on any row ends
                            // this pass over the cursor.
                            while (!cursor.isAfterLast()) {
                                int bookmarkId = cursor.getInt(0);

                                TmmsBookmarkEntry bookmarkEntry = new TmmsBookmarkEntry();

                                String url = cursor.getString(1);

                                String title = cursor.getString(5);

                                bookmarkEntry.setBookmarkId(bookmarkId);
                                bookmarkEntry.setUrl(url);
                                bookmarkEntry.setTitle(title);

                                if (!UrlValidator.isValidUrl(url)) {
                                    Log.d(LOG_TAG, "Invalid bookmark URL: " + url);
                                } else {
                                    // updateBookmark reports whether the cached entry changed;
                                    // only then is the URL rated again, using the cached URL, port
                                    // and flag.
                                    if (bookmarkCheck.updateBookmark(bookmarkId, bookmarkEntry)) {
                                        Log.d(LOG_TAG, "bookmark url updated, Id : "
                                                + bookmarkId
                                                + " updated ok. bookmark Url = "
                                                + bookmarkCheck
                                                .getBookmarkUrl(bookmarkId)
                                                + " bookmark Title = "
                                                + bookmarkCheck
                                                .getBookmarkTitle(bookmarkId));

                                        String bookmarkUrl = bookmarkCheck.getBookmarkUrl(bookmarkId);
                                        int port = bookmarkCheck.getBookmarkPort(bookmarkId);
                                        String portFlg = bookmarkCheck.getBookmarkPortFlag(bookmarkId);

                                        // The rating is skipped unless the cached URL and flag are
                                        // present and the cached port is not -1.
                                        if (bookmarkUrl != null && port != -1 && portFlg != null) {
                                            checkWithRatingServer(bookmarkUrl, port, portFlg, url, title, bookmarkId);
                                        }
                                    }
                                }

                                cursor.moveToNext();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (bookmarkCheck.getBookmarkCount() < tmp) {

                        Log.d(LOG_TAG, "onChange, in add");

                        try {
                            // Entries are built as in the full scan, except that when a port is
                            // given it is already part of urlTemp1.
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                int bookmarkId = cursor.getInt(0);

                                TmmsBookmarkEntry bookmarkEntry = new TmmsBookmarkEntry();

                                String url = cursor.getString(1);

                                String title = cursor.getString(5);

                                bookmarkEntry.setBookmarkId(bookmarkId);
                                bookmarkEntry.setUrl(url);
                                bookmarkEntry.setTitle(title);

                                if (!UrlValidator.isValidUrl(url)) {
                                    Log.d(LOG_TAG, "Invalid bookmark URL: " + url);
                                } else {
                                    try {
                                        URL urlTemp = new URL(url);
                                        String urlStrip = null;
                                        String portFlg = null;

                                        int portValue = urlTemp.getPort();
                                        int port = portValue;
                                        String urlTemp1;
                                        // No explicit port gives host plus path, port 80 and flag
                                        // false; an explicit port gives host, ":port" and path,
                                        // for example example.com:8080/a, with flag true.
                                        if (portValue == -1) {
                                            bookmarkEntry.setPortFlag("false");
                                            urlTemp1 = urlTemp.getHost() + urlTemp.getPath();
                                            port = 80;
                                            portFlg = "false";
                                        } else {
                                            urlTemp1 = urlTemp.getHost() + ":" + urlTemp.getPort() + urlTemp.getPath();
                                            bookmarkEntry.setPortFlag("true");
                                            portFlg = "true";
                                        }

                                        bookmarkEntry.setPort(port);

                                        Log.d(LOG_TAG, "checked bookmark url = " + urlTemp1);

                                        if (portFlg.contentEquals("true")) {
                                            urlStrip = urlTemp1 + ":" + port;
                                        } else {
                                            urlStrip = urlTemp1;
                                        }

                                        bookmarkEntry.setSummary(urlStrip);

                                    } catch (MalformedURLException e) {
                                        // Entries whose URL java.net.URL rejects are cached with
                                        // port 80, flag false and the raw URL as summary.
                                        bookmarkEntry.setPort(80);
                                        bookmarkEntry.setPortFlag("false");
                                        bookmarkEntry.setSummary(url);
                                        e.printStackTrace();
                                    }

                                    // The new entry is rated through checkWithRatingServer only
                                    // when addBookmark reports success.
                                    if (bookmarkCheck.addBookmark(bookmarkId, bookmarkEntry)) {
                                        Log.d(LOG_TAG, "Id : " + bookmarkId
                                                + "added ok. bookmark Url = "
                                                + bookmarkCheck
                                                .getBookmarkUrl(bookmarkId)
                                                + " bookmark Title = "
                                                + bookmarkCheck
                                                .getBookmarkTitle(bookmarkId));

                                        String bookmarkUrl = bookmarkCheck.getBookmarkUrl(bookmarkId);
                                        int port = bookmarkCheck.getBookmarkPort(bookmarkId);
                                        String portFlg = bookmarkCheck.getBookmarkPortFlag(bookmarkId);

                                        if (bookmarkUrl != null && port != -1 && portFlg != null) {
                                            checkWithRatingServer(bookmarkUrl, port, portFlg, url, title, bookmarkId);
                                        }
                                    }
                                }
                                cursor.moveToNext();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (bookmarkCheck.getBookmarkCount() > tmp) {
                        Log.d(LOG_TAG, "onChange, in delete");

                        // Ids to remove are collected first and deleted after the iteration, so
                        // the map is not changed under its own iterator.
                        HashSet<Integer> mDeleteKey = new HashSet<Integer>();
                        // Iterating the key set inside synchronized (map) follows the rule that
                        // iterating a synchronized map's views must hold the map's lock. The lock
                        // is this wrapper, so it only excludes code that locks the same wrapper.
                        Map<Integer, TmmsBookmarkEntry> map = Collections.synchronizedMap(bookmarkCheck.getBookmarks());

                        Set<Integer> keySet = map.keySet();

                        synchronized (map) {
                            Iterator<Integer> iterator = keySet.iterator();
                            while (iterator.hasNext()) {
                                Integer key = iterator.next();

                                Log.d(LOG_TAG, "In onChange, delete, Key = "
                                        + key);
                                // For each cached id the whole cursor is scanned, so the work
                                // grows with cached count times row count.
                                try {
                                    cursor.moveToFirst();
                                    boolean found = false;

                                    while (!cursor.isAfterLast()) {
                                        int bookmarkId = cursor.getInt(0);

                                        Log.d(LOG_TAG,
                                                "In onChange, delete, bookmarkId = " + bookmarkId);

                                        // key is an Integer, unboxed for the comparison with the
                                        // int id.
                                        if (key == bookmarkId) {
                                            found = true;
                                        }

                                        cursor.moveToNext();
                                    }

                                    // keys no longer present in the browser are removed
                                    if (!found) {
                                        Log.d(LOG_TAG, "In onChange, delete, add Key ( "
                                                + key
                                                + ") to arrayList for deleting");
                                        mDeleteKey.add(key);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        Iterator<Integer> delIterator = mDeleteKey.iterator();
                        while (delIterator.hasNext()) {
                            Integer deleteKey = delIterator.next();
                            if (bookmarkCheck.deleteBookmark(deleteKey)) {
                                Log.d(LOG_TAG, "In onChange, delete deleteKey OK.");
                            } else {
                                Log.e(LOG_TAG, "In onChange, delete Error.");
                            }
                        }
                        mDeleteKey.clear();
                    }

                    cursor.deactivate();
                    cursor.close();
                }

                // The alarm shows the whole blockedBookmarks set, not only results found in this
                // callback.
                if (blockedBookmarks != null && !blockedBookmarks.isEmpty()) {
                    Log.d(LOG_TAG, "In onChange, showBookmarkAlarmPage");
                    showBookmarkAlarmPage();
                }

                long time2 = System.currentTimeMillis();
                long timeConsumed = TimeUnit.MILLISECONDS.toSeconds(time2
                        - time1);

                Log.d(LOG_TAG, "on Change, time consume = " + timeConsumed);

                markOnChangeQuit();
            }
        }
    }

    /**
     * Handles messages from bound clients. what 3 rescans bookmarks; 4 and 5 clear blocked
     * results; 6 builds WrsExceptionList and PcExceptionList, clears results and rescans; 7 clears
     * the ignored URL after a delay; 1 and 2 handle WRS and PC setting changes; anything else goes
     * to Handler.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "IncomingHandler handleMessage");
            switch (msg.what) {
                case 3: {
                    startBookmarkScan();
                    break;
                }
                case 4: {
                    if (blockedBookmarks != null) {
                        blockedBookmarks.clear();
                    }
                    break;
                }
                case 5: {
                    if (blockedBookmarks != null) {
                        blockedBookmarks.clear();
                    }
                    break;
                }
                case 6: {
                    // Both list objects are built and then discarded before the clear and the
                    // rescan.
                    new WrsExceptionList(
                            getApplicationContext());
                    new PcExceptionList(
                            getApplicationContext());
                    if (blockedBookmarks != null) {
                        blockedBookmarks.clear();
                    }
                    startBookmarkScan();
                    break;
                }
                case 7: {
                    // The ignored address is cleared 6 seconds later, without holding up the
                    // handler's thread.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            DefaultBrowserBlocker.setIgnoredUrl(false, null);
                        }
                    }, 6000);
                    break;
                }
                case 1: {
                    // With an expired license the change is ignored; otherwise the logcat executor
                    // is ensured and a new bookmark scan replaces any running worker, while arg1
                    // and arg2 are only logged.
                    if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
                        Log.d(LOG_TAG, "IncomingHandler MSG_WRS_CHANGE License expired!");
                        return;
                    }
                    int onOff = msg.arg1;
                    if (onOff == 1) {
                    }
                    int level = msg.arg2;
                    Log.d(LOG_TAG, String.valueOf(msg.arg1) + " "
                            + String.valueOf(msg.arg2));
                    ensureLogcatExecutor();
                    startBookmarkScan();
                    break;
                }
                case 2: {
                    // Same handling as the WRS change above, applied to a PC setting change.
                    if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
                        Log.d(LOG_TAG, "IncomingHandler MSG_PC_CHANGE License expired!");
                        return;
                    }
                    int onOff = msg.arg1;
                    if (onOff == 1) {
                    }
                    int level = msg.arg2;
                    Log.d(LOG_TAG, String.valueOf(msg.arg1) + " "
                            + String.valueOf(msg.arg2));
                    ensureLogcatExecutor();
                    startBookmarkScan();
                    break;
                }
                default: {
                    super.handleMessage(msg);
                    break;
                }
            }
        }
    }

    /**
     * Fired by minuteTimer on the Timer's own background thread, so checkScheduledScan and runScan
     * run off the main thread.
     */
    private class MinuteTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.d(LOG_TAG, "minutly timer task begin");
            checkScheduledScan();
        }
    }

    /**
     * Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this returns 0 for Sunday
     * through 6 for Saturday, the range that Schedule_Scan_Value1 is compared with for weekly
     * scans.
     */
    private int getDayOfWeek() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Day 1 to 31 in the default time zone; a monthly schedule for day 31 cannot fire in a shorter
     * month.
     */
    private int getDayOfMonth() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Minutes since local midnight, 0 to 1439. Example: 14:05 gives 14 * 60 + 5 = 845.
     */
    private int getMinuteOfDay() {
        Calendar now = Calendar.getInstance();
        int res = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        return res;
    }

    /**
     * Starts or refreshes the shared ScanThread. scanType chooses which manual-scan conflict to
     * check, 1 for privacy and 2 for threat; the AU and conflict checks only write what they find
     * to the log.
     */
    private void runScan(int scanType) {
        if (this.isAuScanRunning()) {
            Log.d(LOG_TAG, "Yes,ManualScanConflictWithAU.");
        } else {
            if (scanType == 1) {
                if (this.isPrivacyScanConflict()) {
                    Log.d(LOG_TAG, "Scedule scan is conflict with manual privacy scan.");
                }
            } else if (scanType == 2) {
                if (this.isThreatScanConflict()) {
                    Log.d(LOG_TAG, "Scedule scan is conflict with manual malware scan.");
                }
            }
        }

        // check the network status
        ConnectivityManager conMan = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active. When offline with cloud
        // scan on, a preference is set so that a malware scan is marked as needed once the network
        // returns.
        NetworkInfo netInfo = conMan.getActiveNetworkInfo();

        if (netInfo == null || !netInfo.isConnectedOrConnecting()) {
            if (settingStore.isCloudScan()) {
                Log.d(LOG_TAG, "network status error, cloud scan is not enabled.");
                ScanSharePreference.set_Key_NEED_MALSCAN_WHEN_NETWORK_RESTORE(getApplicationContext(), true);
            }
        }

        // do scan logic
        ScanThread scanner = ScanThread.getInstance(getApplicationContext());

        // A scanner that is not alive is configured and started; a cancelled one is left alone; a
        // running one is asked to publish its progress again.
        if (!scanner.isAlive()) {
            Log.d(LOG_TAG, "scan init delete all");
            // sdcard_switch defaults to true, so the scan type is 7 unless the switch is stored as
            // false, in which case it is 3.
            boolean sdcard_enable = getApplicationContext().getSharedPreferences("share_preference", Context.MODE_PRIVATE).getBoolean("sdcard_switch", true);
            int type = 3;
            if (sdcard_enable) {
                type = 7;
            }

            scanner.setScanType(type, 1);
            Log.d(LOG_TAG, "start scan");
            scanner.start();
        } else if (scanner.isCancelled()) {
            Log.d(LOG_TAG, "Scan cancelled");
        } else {
            Log.d(LOG_TAG, "refresh progress");
            scanner.publishProgress();
        }
    }

    /**
     * Run every minute by MinuteTimerTask. Reads the schedule from share_preference:
     * Schedule_Scan_Type picks daily, weekly or monthly, Value1 holds the day of week or day of
     * month, and Value2 the minute of day. A disabled schedule or any other type does nothing.
     * Example: weekly with Value1 1 and Value2 1260 fires on Monday at 21:00.
     */
    private void checkScheduledScan() {
        Log.d(LOG_TAG, "enter into set schedule scan");

        SharedPreferences sp = this.getSharedPreferences("share_preference", Context.MODE_PRIVATE);
        boolean isSchedule = sp.getBoolean("Enable_Schedule_Scan", false);

        if (isSchedule) {
            int scanType = sp.getInt("Schedule_Scan_Type", 0);
            int value1 = sp.getInt("Schedule_Scan_Value1", 0);
            int value2 = sp.getInt("Schedule_Scan_Value2", 0);

            Log.d(LOG_TAG, "type : " + scanType + " value1: " + value1 + " value2: " + value2);

            // 3 - daily, 4 - weekly, 5 - monthly
            if (scanType == 3) {
                Log.d(LOG_TAG, "enter daily handle function, minute of day: " + this.getMinuteOfDay());

                int minuteOfDay = this.getMinuteOfDay();
                // The check fires only when the current minute equals the stored value exactly.
                // The timer ticks once a minute, so a minute that the device sleeps through skips
                // that day's scan. Example: 570 means 09:30.
                if (value2 == minuteOfDay) {
                    Log.d(LOG_TAG, "success to daily scan");

                    this.runScan(1);
                }
            } else if (scanType == 4) {
                Log.d(LOG_TAG, "enter weekly handle function, minute of day: "
                        + this.getMinuteOfDay() + ", day of week: " + this.getDayOfWeek());

                int dayOfWeek = this.getDayOfWeek();
                int minuteOfDay = this.getMinuteOfDay();
                // Day and minute must both match within the same tick.
                if (dayOfWeek == value1 && minuteOfDay == value2) {
                    Log.d(LOG_TAG, "success to weekly scan");

                    this.runScan(1);
                }
            } else if (scanType == 5) {
                Log.d(LOG_TAG, "enter monthly handle function, minute of day: "
                        + this.getMinuteOfDay() + ", day of month: " + this.getDayOfMonth());

                int dayOfMonth = this.getDayOfMonth();
                int minuteOfDay = this.getMinuteOfDay();
                if (dayOfMonth == value1 && minuteOfDay == value2) {
                    Log.d(LOG_TAG, "success to monthly scan");

                    this.runScan(1);
                }
            }
        }

    }

    /**
     * Reads the AU status from SCAN_AU_SHARED; only the exact string Running counts, and a missing
     * key reads as N/A.
     */
    private boolean isAuScanRunning() {
        boolean isRunning = false;
        SharedPreferences prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String statusValue = prefs.getString("KEY_AU_STATUS", "N/A");

        if (statusValue.equals("Running")) {
            Log.w(LOG_TAG, "AU is running when we want to start manual scan, quit manual scan");
            isRunning = true;
        } else {
            Log.d(LOG_TAG, "AU status is " + statusValue);
        }
        return isRunning;
    }

    /**
     * A conflict needs a manual or realtime scan marked Running in SCAN_AU_SHARED and a current
     * ScanThread instance that reports a privacy scan; with no current instance the answer is
     * false.
     */
    private boolean isPrivacyScanConflict() {
        boolean isConflict = false;
        ScanThread tempScanInstance;
        SharedPreferences prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String manualStatus = prefs.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        String threatStatus = prefs.getString("KEY_REALTIME_SCAN_STATUS", "N/A");

        if (manualStatus.equals("Running") || threatStatus.equals("Running")) {
            if (ScanThread.getCurrentInstance() != null) {
                tempScanInstance = ScanThread.getCurrentInstance();
                isConflict = tempScanInstance.isPrivacyScan();
            }
        }

        return isConflict;
    }

    /**
     * Same test as isPrivacyScanConflict, but asks the current instance whether it is a threat
     * scan.
     */
    private boolean isThreatScanConflict() {
        boolean isConflict = false;
        ScanThread tempScanInstance;
        SharedPreferences prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String manualStatus = prefs.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        String threatStatus = prefs.getString("KEY_REALTIME_SCAN_STATUS", "N/A");

        if (manualStatus.equals("Running") || threatStatus.equals("Running")) {
            if (ScanThread.getCurrentInstance() != null) {
                tempScanInstance = ScanThread.getCurrentInstance();
                isConflict = tempScanInstance.isThreatScan();
            }
        }

        return isConflict;
    }

    /**
     * Returned by getHistoryUri when BrowserHelper.hasSamsungBrowser is true.
     */
    public static String sbrowserHistoryUri = "content://com.sec.android.app.sbrowser.browser/history";

    /**
     * Observer for one provider URI; on any change it has browserBlocker check that URI with true
     * as the second argument, whereas TmmsBookMarkContentObserver passes false and no URI.
     */
    class ChromeHistoryObserver extends ContentObserver {
        private final String LOG_TAG = LogTagUtil.getLogTag(ChromeHistoryObserver.class);

        private Uri uri = null;

        /**
         * context is not kept; the outer service supplies the context when a change arrives.
         */
        public ChromeHistoryObserver(Context context, Handler handler, Uri uri) {
            super(handler);
            this.uri = uri;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            Log.d(LOG_TAG, "Chrome browser history onChange() called " + selfChange);
            browserBlocker.checkBlock(TmmsSuiteService.this.getApplicationContext(), true, uri);
        }
    }
}
