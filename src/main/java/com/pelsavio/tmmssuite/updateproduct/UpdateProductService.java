/*
 * Checks for a newer version of the app through a native update library, downloads it if there is
 * room, and then posts a notification that opens the installer. onStart first checks the
 * end-of-service and end-of-life flags and a static running guard. It then empties the temp folder
 * and calls startUpdate, which either reuses an APK that is already downloaded or starts
 * UpdateProductTask. That task prepares the progress notification, queries the server, checks free
 * space and downloads. Its onPostExecute turns the code from mapResultCode into one result
 * notification and stops the service. Most state is static and shared between the service instance
 * and the static helpers (storageDir, apkPath, notification objects, captured text colors), so
 * getStorageDir must run before the download reads storageDir, and setNotification with 0 must run
 * before showProgressNotification.
 */
package com.pelsavio.tmmssuite.updateproduct;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.ui.TmmsAULibPrepare;
import com.pelsavio.tmmssuite.common.versioninfo.VersionInfo;
import com.pelsavio.tmmssuite.service.PreferenceHelper;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.NetworkChecker;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;

public class UpdateProductService extends Service {
    private static final String LOG_TAG = LogTagUtil.getLogTag(UpdateProductService.class);
    /**
     * Text color read from the system notification title by extractColors; it stays null until
     * that succeeds, and together with messageColor it decides which progress layout is used below
     * API 14.
     */
    public static Integer titleColor = null;
    /**
     * Title size in sp; the starting 15 and 11 are used until extractColors replaces them with
     * measured sizes.
     */
    public static float titleTextSize = 15;
    public static Integer messageColor = null;
    public static float messageTextSize = 11;

    static String lastApkPath = null;
    public static String statusMessage = null;
    /**
     * Set as a side effect of getStorageDir. The download in doProductUpdate reads it, so
     * getStorageDir (through hasApk or doUpdateCheck) has to run first.
     */
    public static String storageDir = null;
    /**
     * Path of the APK found by hasApk; case 2 of setNotification hands it to
     * InstallProductActivity, so it must be refreshed before that notification is built.
     */
    public static String apkPath = null;

    /**
     * Internal files directory plus /product/, set on each start that is not a duplicate;
     * getStorageDir falls back to the same path when external storage is not mounted.
     */
    public static String productDir;

    /**
     * Static, so a second start while a run is active is detected; only onDestroy resets it, and
     * each run ends with stopSelf.
     */
    private static boolean running = false;

    /**
     * Two fixed ids: the ongoing progress notification and a single result slot, so each new
     * result notification replaces the previous one.
     */
    public static int progressNotificationId = 281;
    public static int resultNotificationId = 282;

    /**
     * Built by setNotification with 0: this raw Notification below API 14, the builder below from
     * API 14 on; showProgressNotification reposts whichever applies.
     */
    public static Notification progressNotification = null;
    private static NotificationManager notificationManager = null;
    public static NotificationCompat.Builder notificationBuilder = null;

    /**
     * Version passed to the native download: the version of an already downloaded APK when it
     * passed the format and size checks, otherwise the installed version with build.
     */
    private String latestVersion;

    static {
        // A load failure is only logged, so the class still loads.
        try {
            System.loadLibrary("tmms-au-jni");
            Log.i(LOG_TAG, "load tmms-au-jni library success");
        } catch (UnsatisfiedLinkError e) {
            Log.i(LOG_TAG, "load tmms-au-jni library failed");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; binding is not supported.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.w(LOG_TAG, "onDestroy");
        // Lets the next onStart begin a new run.
        running = false;
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        Log.d(LOG_TAG, "onCreate");
        super.onCreate();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(LOG_TAG, "onStart");
        super.onStart(intent, startId);

        // add for the au jni lib
        TmmsAntiMalwareJni.setAppPath(getApplicationContext());
        // The end-of-service and end-of-life flags stop the service before the running flag is
        // set, so no update starts and no notification is cleared.
        PreferenceHelper phelper = PreferenceHelper.getInstance(getApplicationContext());
        if (null != phelper) {
            boolean eosConfirmed = phelper.isEosKey();
            boolean eolConfirmed = phelper.isEolKey();
            if (eosConfirmed || eolConfirmed) {
                Log.e(LOG_TAG, "meet EOS or EOL error! do not do product update!");
                stopSelf();
                return;
            }
        }

        // Type 2 is not 0, so this cancels the shared result notification and clears any earlier
        // install prompt or result.
        clearNotification(getApplicationContext(), 2); // clear the installation
        // message in status bar

        if (running) {
            // A start while a run is active does nothing more; that run keeps its notifications.
            Log.d(LOG_TAG, "product update is already running");
        } else {
            running = true;
            NotificationManager mgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // Removes the new-version notification, which showNewProductNotification posts with
            // this string resource as its id.
            mgr.cancel(R.string.product_update_title);

            UpdateProductService.productDir = getApplicationContext().getFilesDir()
                    .getAbsolutePath() + "/product/";

            // The temp area is emptied before any check or download begins; onPostExecute empties
            // it again at the end.
            clearTempDir();
            startUpdate();
        }
    }

    private void clearTempDir() {
        // Make sure no old files from previous product update.
        String AU_Temp_Path = Utils.getDataDir(getApplicationContext()) + "Library/AU_Data/AU_Temp";
        // Only the contents are removed; false keeps the AU_Temp folder itself.
        deletePath(AU_Temp_Path, false);
    }

    /**
     * Deletes everything below itemPath depth first; children are always deleted, the root only
     * when isDelete is true. Example: deletePath(dir, false) on dir/a.apk and dir/sub/x removes x,
     * then sub and a.apk, and leaves dir. A missing path, an unlistable folder or a failed delete
     * is logged and skipped; nothing is thrown.
     */
    private static void deletePath(String itemPath, boolean isDelete) {
        Log.d(LOG_TAG, "Path= " + itemPath + " isDelete= " + isDelete);

        File item = null;
        try {
            item = new File(itemPath);

            if (item.exists()) {
                // listFiles returns null for a plain file or an unreadable folder; then only the
                // item itself is handled.
                File[] itemFiles = item.listFiles();

                if (itemFiles != null) {
                    int subItemSize = itemFiles.length;

                    for (int subItem = 0; subItem < subItemSize; subItem++) {

                        String subItemPath = itemFiles[subItem].toString();
                        // Recursing with true empties each subfolder before deleting it, since
                        // File.delete does not remove a folder that still has entries.
                        deletePath(subItemPath, true);
                    }
                }

                if (isDelete) {
                    try {
                        // The boolean result is only logged; a failed delete does not stop the
                        // walk.
                        boolean ret = item.delete();

                        Log.d(LOG_TAG, "delete file=" + item + " flag= " + ret);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "failed to delete file: " + item + ", skip it");
                    }
                } else {
                    Log.d(LOG_TAG, "do not delete the root folder");
                }
            } else {
                Log.e(LOG_TAG, "Delete folder not exist");
            }

        } catch (Exception e) {
            Log.e(LOG_TAG, "clear path failed!");
        }
    }

    /**
     * Prepares or posts the notification for one step: 0 prepares progress, 1 user cancelled, 2
     * install ready, 3 no update needed, 4 damaged file, 5 too little space, 6 and any unknown
     * value download failed, 7 no network. Every value except 0 posts to resultNotificationId and
     * so replaces the last result. It also stores the NotificationManager that
     * showProgressNotification uses later.
     */
    public static void setNotification(Context context, int which) {
        Log.d(LOG_TAG, "Start setNotification");
        notificationManager = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        switch (which) {
            case 0:
                // Only load style while updating
                if (Build.VERSION.SDK_INT < 14) {
                    // Below API 14 a custom RemoteViews layout with a progress bar is built and
                    // posted at once.
                    progressNotification = new Notification(R.drawable.icon_notification,
                            context.getString(R.string.product_updating_title), 0);

                    // Both colors are set only after extractColors has read them from a system
                    // notification; then the layout is tinted and sized to match it, otherwise the
                    // second layout keeps its own styling.
                    if (titleColor != null && messageColor != null) { // is system
                        Log.d(LOG_TAG, "In setNotification, set to system notification color");
                        progressNotification.contentView = new RemoteViews(
                                context.getPackageName(), R.layout.product_dwd_ntf);
                        progressNotification.contentView.setTextColor(R.id.product_down_title,
                                titleColor);
                        progressNotification.contentView.setFloat(R.id.product_down_title,
                                "setTextSize", titleTextSize);
                        progressNotification.contentView.setTextColor(R.id.tv_product_down_per,
                                messageColor);
                        progressNotification.contentView.setFloat(R.id.tv_product_down_per,
                                "setTextSize", messageTextSize);
                        progressNotification.contentView.setTextColor(R.id.tv_product_cancel,
                                messageColor);
                        progressNotification.contentView.setFloat(R.id.tv_product_cancel,
                                "setTextSize", messageTextSize);
                    } else {
                        Log.d(LOG_TAG, "In setNotification, use default color");
                        progressNotification.contentView = new RemoteViews(
                                context.getPackageName(), R.layout.product_dwd_ntf2);
                    }

                    // Starts at 0 of a maximum of 100, with the text 0%.
                    progressNotification.contentView.setProgressBar(R.id.pb_product_down, 100, 0,
                            false);
                    progressNotification.contentView.setTextViewText(R.id.tv_product_down_per,
                            "0%");
                    // The ongoing flag keeps the user from swiping the notification away while the
                    // download runs.
                    progressNotification.flags = Notification.FLAG_ONGOING_EVENT;
                    // Tapping sends a cancel broadcast; adding the package name as a category
                    // means a receiver must list that category to match, and FLAG_UPDATE_CURRENT
                    // reuses one PendingIntent for request code 0.
                    Intent i2 = new Intent("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING");
                    i2.addCategory(context.getPackageName());
                    PendingIntent op2 = PendingIntent.getBroadcast(context, 0, i2,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    progressNotification.contentIntent = op2;
                    notificationManager.notify(progressNotificationId, progressNotification);
                } else {
                    // From API 14 only the builder is prepared here; nothing is posted until
                    // showProgressNotification calls build().
                    notificationBuilder = new NotificationCompat.Builder(context);
                    notificationBuilder.setContentTitle(
                            context.getString(R.string.product_updating_title))
                            .setContentText(context.getString(R.string.product_updating_msg))
                            .setSmallIcon(R.drawable.icon_notification);

                    // 1.cancel product update
                    Intent i2 = new Intent("com.pelsavio.tmmssuite.CANCEL_PRODUCT_UPDATING");
                    // Same cancel broadcast and category as in the branch for older APIs.
                    i2.addCategory(context.getPackageName());
                    PendingIntent op2 = PendingIntent.getBroadcast(context, 0, i2,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(op2);
                }
                break;
            case 1: // cancel product update
                // Tapping this result, and each failure result below, starts this service again,
                // which runs a new update.
                PendingIntent op = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_use_cancel))
                        .setSmallIcon(R.drawable.icon_notification).setContentIntent(op)
                        .setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete);
                break;
            case 2: // at product update completed, launch installation
                // Tapping opens InstallProductActivity with the apk_path extra; every caller that
                // passes 2 has set apkPath through hasApk just before.
                Intent i = new Intent(context, InstallProductActivity.class);
                i.putExtra("apk_path", apkPath);
                Log.d(LOG_TAG, "File path: " + apkPath);

                PendingIntent op1 = PendingIntent.getActivity(context, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Notification complete1 = new NotificationCompat.Builder(context)
                        .setTicker(
                                context.getString(R.string.product_update_product_install_title))
                        .setContentTitle(
                                context.getString(R.string.product_update_product_install_title))
                        .setContentText(
                                context.getString(R.string.product_update_product_install_msg))
                        .setSmallIcon(R.drawable.icon_notification).setContentIntent(op1)
                        .setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete1);
                break;
            case 3: // no update needed
                PendingIntent op4 = PendingIntent.getActivity(context, 0, new Intent(),
                        PendingIntent.FLAG_UPDATE_CURRENT);
                Notification complete4 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_no_update_needed))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op4).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete4);
                break;
            case 4: // file damaged
                PendingIntent op5 = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete5 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_file_damaged))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op5).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete5);

                break;
            case 5: // there is no memory to Update Product
                PendingIntent op6 = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete6 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_limited_space))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op6).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete6);
                break;
            case 6: // download fail
                PendingIntent op7 = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete7 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_failed))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op7).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete7);
                break;
            case 7: // Network not present
                PendingIntent op8 = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete8 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_network_problem))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op8).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete8);
                break;
            default: // any other failure
                PendingIntent op9 = PendingIntent.getService(context, 0, new Intent(context,
                        UpdateProductService.class), 0);
                Notification complete9 = new NotificationCompat.Builder(context)
                        .setTicker(context.getString(R.string.product_update_result_title))
                        .setContentTitle(context.getString(R.string.product_update_result_title))
                        .setContentText(
                                context.getString(R.string.product_update_failed))
                        .setSmallIcon(R.drawable.ico_notification_list_update)
                        .setContentIntent(op9).setWhen(0).build();
                notificationManager.notify(resultNotificationId, complete9);
                break;
        }
    }

    /**
     * Precondition: setNotification with 0 has run, since it sets notificationManager and the
     * notification or builder used here; before that these are null.
     */
    public static void showProgressNotification() {
        if (Build.VERSION.SDK_INT < 14) {
            notificationManager.notify(progressNotificationId, progressNotification);
        } else {
            notificationManager.notify(progressNotificationId, notificationBuilder.build());
        }
    }

    /**
     * Type 0 cancels the progress notification; any other value cancels the shared result
     * notification.
     */
    public static void clearNotification(Context context, int type) {
        Log.d(LOG_TAG, "clearNotification,type = " + type);
        NotificationManager mgr = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        if (type == 0) {
            mgr.cancel(progressNotificationId);
        } else {
            mgr.cancel(resultNotificationId);
        }
    }

    /**
     * Asks the native library to stop the running update, removes the progress notification
     * whatever that returns, and only logs a nonzero return.
     */
    public static void cancelUpdate(Context context) {
        int ret_c = TmmsAntiMalwareJni.cancelProductUpdate();
        clearNotification(context, 0);
        if (ret_c != 0) {
            Log.e(LOG_TAG, "cancelProductUpdate ERROR!");
        }
    }

    /**
     * Uses the mobile_security folder on external storage when it is mounted, else the internal
     * product folder. It creates the folder, stores the path in storageDir and returns it. Only
     * the internal folder is given chmod 775.
     */
    public static String getStorageDir(Context context) {
        // If do not have external storage use internal storage
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/mobile_security/";
            // The mkdirs result is ignored, so an existing folder is fine.
            new File(storageDir).mkdirs();
        } else {
            storageDir = context.getFilesDir().getAbsolutePath() + "/product/";
            new File(storageDir).mkdirs();
            chmodPath(storageDir);
        }
        return storageDir;
    }

    /**
     * Runs chmod 775 as a separate process and waits for it; exit status 0 is logged as success.
     * Exceptions are printed, not thrown, and the process is destroyed in finally on every path.
     */
    public static void chmodPath(String path) {
        Process chmodProcess = null;
        try {
            String cmdStr = "chmod 775 " + path;
            chmodProcess = Runtime.getRuntime().exec(cmdStr);
            if (chmodProcess.waitFor() == 0) {
                Log.d(LOG_TAG, "chmod " + path + "success");
            } else {
                Log.d(LOG_TAG, "chmod " + path + "failed");
            }
        } catch (Exception ioe) {
            ioe.printStackTrace();
        } finally {
            if (chmodProcess != null) {
                chmodProcess.destroy();
            }
        }
    }

    public static String findApk(Context context) {
        // Also refreshes storageDir as a side effect of getStorageDir.
        return findApkInDir(getStorageDir(context));
    }

    /**
     * Returns the absolute path of the first entry whose lower-cased name ends with .apk, in
     * listFiles order, or null if the folder is missing, unlistable or has none. Example:
     * Update.APK matches.
     */
    public static String findApkInDir(String path) {
        File file = new File(path);
        String foundPath = null;
        if (file.exists() && file.listFiles() != null) {
            for (File temp : file.listFiles()) {
                String tmpName = temp.getName().toLowerCase();
                if (tmpName.endsWith(".apk")) {
                    foundPath = temp.getAbsolutePath();
                    break;
                }
            }
        }
        return foundPath;
    }

    private Boolean hasApk() {
        // Updates the static apkPath and storageDir, which later install notifications and the
        // download rely on.
        apkPath = findApk(getApplicationContext());
        return apkPath != null;
    }

    /**
     * Empties, without removing, both APK folders: the external mobile_security folder when
     * storage is mounted, and the internal product folder always. This way neither location keeps
     * an old APK, whichever one getStorageDir picks.
     */
    public static void clearOldApks(Context context) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String apkPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/mobile_security/";
            Log.d(LOG_TAG, "APK in Sdcard path = " + apkPath);
            deletePath(apkPath, false);
        }

        String apkPath2 = context.getFilesDir().getAbsolutePath() + "/product/";
        Log.d(LOG_TAG, "APK in memory of system path = " + apkPath2);
        deletePath(apkPath2, false);
    }

    /**
     * Decides whether a download is needed. With no network it posts the no-network result and
     * stops. An existing APK is reused only when its version has three dotted parts, its size
     * check passes and the server query returns -2. Every other case empties the APK folders and
     * downloads.
     */
    private void startUpdate() {

        NetworkChecker checker = new NetworkChecker(getApplicationContext());
        if (!checker.isNetworkAvailable()) {
            Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
            setNotification(getApplicationContext(), 7);
            stopSelf();
            return;
        }

        if (hasApk()) {
            Log.d(LOG_TAG, "Apk exist, check its version.");
            latestVersion = TmmsAntiMalwareJni.getCurrentDownloadProductVersion();
            if (latestVersion != null && latestVersion.split("\\.").length == 3) {
                // check the size of Apk
                if (!TmmsAntiMalwareJni.checkDownloadProductSize()) {
                    Log.d(LOG_TAG, "Apk size does not match, download a new APK.");
                    clearOldApks(getApplicationContext());
                    // The existing APK's size does not match, so the download runs against the
                    // installed version.
                    latestVersion = VersionInfo.getVersionWithBuild();
                } else {
                    Log.d(LOG_TAG, "check if it need to download a new APK, current APK version="
                            + latestVersion);

                    // Queries the server with the downloaded APK's version rather than the
                    // installed one.
                    int ret = doUpdateCheck(getApplicationContext(), latestVersion);

                    // -2: the downloaded APK is already the latest one
                    if (ret == -2) {
                        Log.d(LOG_TAG, "The latest Apk exist, lanuch install without download. ret= " + ret);
                        // Installs from the existing APK; hasApk has just set apkPath.
                        setNotification(getApplicationContext(), 2);
                        stopSelf();
                        return;
                    } else {
                        Log.d(LOG_TAG, "The pre-download Apk is old, delete it and down a new APK.");
                        // latestVersion stays the old APK's version on this path and is passed to
                        // the download.
                        clearOldApks(getApplicationContext());
                    }
                }
            } else {
                Log.d(LOG_TAG, "can not find Apk version or the version format illegal, download a new APK.");
                clearOldApks(getApplicationContext());
                latestVersion = VersionInfo.getVersionWithBuild();
            }
        } else {
            Log.d(LOG_TAG, "Apk does not exist, download a new APK.");
            clearOldApks(getApplicationContext());
            latestVersion = VersionInfo.getVersionWithBuild();
        }

        // Reached on every path that did not return early; by now hasApk has set storageDir.
        new UpdateProductTask().execute();
    }

    /**
     * Runs the query and download off the main thread, then shows the mapped result in
     * onPostExecute. Reads the enclosing service's latestVersion and the static storageDir.
     */
    private class UpdateProductTask extends AsyncTask<Void, Integer, Long> {

        /**
         * Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards on
         * the main thread; -1 until doProductUpdate returns.
         */
        private int updateResult = -1;

        /**
         * Resolves the proxy, asks the native library whether a newer product exists for the
         * installed version, and only on -1 checks free space and downloads. The result goes
         * through mapResultCode, except the raw 7 returned when product_type does not parse, which
         * onPostExecute shows as a failed download.
         */
        private int doProductUpdate() {
            Log.d(LOG_TAG, "start doProductUpdate");
            String proxyHost = null;
            int proxyPort = 0;
            String proxyUserName = "NA";
            String proxyPassword = "NA";
            boolean isProxyIp = false; // AU indicate this with flag
            // rather than string format

            proxyHost = ProxyInformation.resolveAuProxyHost(getApplicationContext());
            proxyPort = ProxyInformation.resolveAuProxyPort(getApplicationContext());

            // A null or empty host is sent to the native call as NA, as are the user name and
            // password.
            if (proxyHost == null || proxyHost.length() == 0) {
                proxyHost = "NA";
            }

            // The flag sent as 1 is set only when the host is NA and the resolved port is not -1.
            if (proxyHost != null && proxyHost.equals("NA") && proxyPort != -1) {
                isProxyIp = true;
            }

            String authority = ProxyInformation.getProxyHost();
            if (authority == null) {
                // A null proxy host from ProxyInformation.getProxyHost is sent as NA too.
                authority = "NA";
            }

            int product_type = 0;
            try {
                // product_type comes from a string resource and must parse as an integer.
                product_type = Integer.parseInt(getApplicationContext().getString(
                        R.string.product_type));
            } catch (NumberFormatException nfe) {
                Log.e(LOG_TAG, "the product type format error!");
                nfe.printStackTrace();

                return (7);
            }

            // This query always sends the installed version, not latestVersion.
            int ret_u = TmmsAntiMalwareJni.getProductUpdateInfo(proxyHost, proxyPort, proxyUserName,
                    proxyPassword,
                    (isProxyIp == true ? 1 : 0), authority, VersionInfo.getVersionWithBuild(),
                    storageDir, TmmsAntiMalwareJni.getAuPath(), product_type);

            // -1: a new product version is available
            if (ret_u == -1) {
                // Reached when the query returns -1. With external storage mounted it needs twice
                // the total size free there and four times the size internally; without it, five
                // times internally. Example: a size of 10 MB needs 20 MB external plus 40 MB
                // internal, or 50 MB internal alone.
                long size = TmmsAntiMalwareJni.getTotalSize();
                Log.d(LOG_TAG, "size = " + size);
                boolean sdcardcanquisite = true;
                int rate = 5;
                if (Environment.getExternalStorageState()
                        .equals(Environment.MEDIA_MOUNTED)) {
                    rate = 4;
                    File sdcardDir = Environment.getExternalStorageDirectory();
                    StatFs sf = new StatFs(sdcardDir.getPath());
                    long blockSize = sf.getBlockSize();
                    Log.d(LOG_TAG, "sdcard blockSize = " + blockSize);
                    long availCount = sf.getAvailableBlocks();
                    Log.d(LOG_TAG, "sdcard availableBlocks = " + availCount);
                    // Both factors are long here, so the product of blocks and block size does not
                    // overflow int on large volumes.
                    long availSize = availCount * blockSize;
                    Log.d(LOG_TAG, "sdcard freeStorage = " + availSize
                            + ", should has 2 times of APK size, need size = " + (size * 2));
                    if (availSize < size * 2) {
                        sdcardcanquisite = false; // sdcard needs two times of the apk size
                    }

                }

                File path = Environment.getDataDirectory();
                StatFs sf = new StatFs(path.getPath());
                long blockSize = sf.getBlockSize();
                Log.d(LOG_TAG, "internal blockSize = " + blockSize);
                long availCount = sf.getAvailableBlocks();
                Log.d(LOG_TAG, "internal availableBlocks = " + availCount);
                long availSize = availCount * blockSize;
                Log.d(LOG_TAG, "internal freeStorage = " + availSize
                        + ", should has + " + rate + " times of APK size, need size = " + (size * rate));
                // internal storage is checked for devices with or without sdcard
                if (availSize >= size * rate && sdcardcanquisite == true) {
                    // Downloads to storageDir using latestVersion and the user agent from
                    // TmmsAULibPrepare.
                    ret_u = TmmsAntiMalwareJni.updateProduct(proxyHost, proxyPort, proxyUserName,
                            proxyPassword, (isProxyIp == true ? 1 : 0), authority, latestVersion,
                            TmmsAULibPrepare.buildUserAgent(), storageDir, TmmsAntiMalwareJni.getAuPath(), product_type);
                } else {
                    Log.w(LOG_TAG, "Not enough storage is available to update pattern.");
                    // 16 maps to 5, which shows the limited-space notification.
                    ret_u = 16;
                }

                Log.d(LOG_TAG, "update_product return = " + ret_u);

                // The native error message is only logged.
                String mes = TmmsAntiMalwareJni.getErrorMessage();
                Log.d(LOG_TAG, "doInBackground, updateProduct over! ret = " + ret_u
                        + ", auMessage = " + mes);
            } else if (ret_u == -2
                    || ret_u == -3) {
                // -2 and -3 become 4, which maps to 1 and shows no update needed.
                ret_u = 4;
            } else if (ret_u == -4) {
                // -4 becomes 7, which maps to 2; onPostExecute shows that as a failed download.
                ret_u = 7;
            }
            // Any other query result is mapped unchanged.
            return (mapResultCode(ret_u));
        }

        @Override
        protected Long doInBackground(Void... params) {
            Log.d(LOG_TAG, "start doInBackground");
            // Builds the progress notification from the background thread; from API 14 it is not
            // posted until showProgressNotification is called.
            setNotification(getApplicationContext(), 0);
            updateResult = doProductUpdate();
            // The outcome is kept in updateResult; the Long result is always null.
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(LOG_TAG, "UpdateProductTask onPostExecute");
            // On every outcome the progress notification is removed and the temp data cleared
            // before the result notification is posted.
            clearNotification(getApplicationContext(), 0);

            clearTempDir();
            // Codes after mapping: 3 cancelled, 0 downloaded, 1 no update, 6 damaged, 5 no space;
            // 2, 4, the raw 7 and -1 all show download failed. Every branch stops the service.
            if (updateResult == 3) {
                Log.d(LOG_TAG, "User cancelled.");
                setNotification(getApplicationContext(), 1);
                stopSelf();
            } else if (updateResult == 0) {
                Log.d(LOG_TAG, "Lanuch new apk to install");
                // Scans again so that apkPath names the new file; a success code with no APK on
                // disk is shown as failed.
                if (hasApk()) {
                    setNotification(getApplicationContext(), 2);
                } else {
                    setNotification(getApplicationContext(), 6);
                }
                stopSelf();
            } else if (updateResult == 1) {
                setNotification(getApplicationContext(), 3);
                stopSelf();
                Log.d(LOG_TAG, "No update needed");
            } else if (updateResult == 6) {
                setNotification(getApplicationContext(), 4);
                stopSelf();
                Log.d(LOG_TAG, "File damaged, not lanuch it");
            } else if (updateResult == 5) {
                setNotification(getApplicationContext(), 5);
                stopSelf();
                Log.d(LOG_TAG, "No memory limit, not lanuch it");
            } else {
                setNotification(getApplicationContext(), 6);
                stopSelf();
                Log.d(LOG_TAG, "Download failed, not lanuch it");
            }
        }
    }

    /**
     * Turns a native return code into the code onPostExecute switches on: 0 to 0, 4 to 1, 7 to 2,
     * 10 to 3, 16 to 5, 47 to 6, and anything else to 4. Example: the 16 set when space is short
     * becomes 5.
     */
    public static int mapResultCode(int ret) {
        int messageCode;
        switch (ret) {
            case 0:
                messageCode = 0;
                break;
            case 4:
                messageCode = 1;
                break;
            case 7:
                messageCode = 2;
                break;
            case 10:
                messageCode = 3;
                break;
            case 16:
                messageCode = 5;
                break;
            case 47:
                messageCode = 6;
                break;
            default:
                messageCode = 4;
                break;
        }
        return messageCode;
    }

    /**
     * A query only, callable without starting the service. With a network it asks the server about
     * the installed version and, on -1, posts the new-version notification, whose tap starts this
     * service; without a network it only logs.
     */
    public static void checkProductUpdate(Context context) {
        Log.d(LOG_TAG, "Do product update check");
        NetworkChecker checker = new NetworkChecker(context);

        if (checker.isNetworkAvailable()) {
            // Called for its side effect of creating the folder and setting storageDir;
            // doUpdateCheck calls it again.
            getStorageDir(context);

            String version = VersionInfo.getVersionWithBuild();
            int ret = doUpdateCheck(context, version);
            Log.d(LOG_TAG, "In checkProductUpdate, doUpdateCheck return = " + ret);

            if (ret == -1) {
                showNewProductNotification(context);
            }
        } else {
            Log.w(LOG_TAG, "Network not exist, do not check product update, and reset next alarm to a new random time!");
        }
    }

    /**
     * Resolves proxy settings the same way as doProductUpdate, runs only the native information
     * query and returns its code unchanged. checkProductUpdate treats -1 as a newer version, and
     * startUpdate treats -2 as a current download. If product_type does not parse, it returns -1
     * without a query.
     */
    public static int doUpdateCheck(Context context, String version) {
        String host = null;
        int port = 0;
        String proxyUserName = "NA";
        String proxyPassword = "NA";
        boolean isProxyIp = false;
        String authority = null;

        host = ProxyInformation.resolveAuProxyHost(context);
        port = ProxyInformation.resolveAuProxyPort(context);

        if (host == null || host.length() == 0) {
            host = "NA";
        }

        // Same rule as in doProductUpdate: the flag is 1 only for host NA and a port other than
        // -1.
        if (host.equals("NA") && port != -1)
            isProxyIp = true;

        authority = ProxyInformation.getProxyHost();
        if (authority == null) {
            authority = "NA";
        }

        // Also refreshes the static storageDir.
        String path = getStorageDir(context);

        int product_type = 0;
        try {
            product_type = Integer.parseInt(context.getString(R.string.product_type));
        } catch (NumberFormatException nfe) {
            Log.e(LOG_TAG, "the product type format error!");
            nfe.printStackTrace();
            return -1;
        }
        Log.d(LOG_TAG, "product_type = " + product_type);

        int ret = TmmsAntiMalwareJni.getProductUpdateInfo(host, port, proxyUserName,
                proxyPassword, (isProxyIp == true ? 1 : 0), authority, version, path,
                TmmsAntiMalwareJni.getAuPath(), product_type);
        Log.d(LOG_TAG, "getProductUpdateInfo return = " + ret);

        String auMessage = TmmsAntiMalwareJni.getErrorMessage();

        Log.d(LOG_TAG, "doInBackground, getProductUpdateInfo over! ret = " + ret
                + ", auMessage = " + auMessage);
        return ret;
    }

    /**
     * Posts the new-version notification with the title string's resource id as its id, so onStart
     * can cancel it by that id. Then, if either color is still unknown, it renders the
     * notification's contentView into a new LinearLayout and reads the text styles from it. Any
     * exception during that is logged and the colors stay null.
     */
    public static void showNewProductNotification(Context context) {
        Notification notification = new Notification(R.drawable.icon_notification, null,
                System.currentTimeMillis());
        PendingIntent op4 = PendingIntent.getService(context, 0, new Intent(context,
                UpdateProductService.class), 0);
        String title = context.getString(R.string.product_update_title);
        String msg = context.getString(R.string.product_update_msg);
        Notification complete4 = new NotificationCompat.Builder(context).setTicker(null)
                .setContentTitle(title).setContentText(msg)
                .setSmallIcon(R.drawable.icon_notification).setContentIntent(op4)
                .setWhen(System.currentTimeMillis()).build();
        NotificationManager nm = (NotificationManager) context
                .getSystemService(NOTIFICATION_SERVICE);
        nm.notify(R.string.product_update_title, complete4);

        Log.d(LOG_TAG, "Begin to show Update new product notification");
        if (titleColor == null || messageColor == null) {
            try {
                LinearLayout layout = new LinearLayout(context);
                // apply inflates the RemoteViews into real views so the TextView colors and sizes
                // can be read.
                ViewGroup view = (ViewGroup) complete4.contentView.apply(context,
                        layout);
                extractColors(context, view);
            } catch (Exception e) {
                Log.e(LOG_TAG, "extractColors error");
                e.printStackTrace();
            }
        }
    }

    /**
     * Walks the view tree depth first and matches TextViews by their text. The one showing the
     * update title sets titleColor and its size, and the one showing the update message sets
     * messageColor and its size. Sizes are turned from pixels into sp by dividing by
     * scaledDensity, e.g. 33 px at 2.2 gives 15.
     */
    private static void extractColors(Context context, ViewGroup group) {
        int j = group.getChildCount();
        for (int i = 0; i < j; i++) {
            if ((group.getChildAt(i) instanceof TextView)) {
                TextView textView = (TextView) group.getChildAt(i);
                String text = textView.getText().toString();
                if (context.getString(R.string.product_update_title).equals(
                        text)) {
                    titleColor = textView.getTextColors().getDefaultColor();
                    titleTextSize = textView.getTextSize();
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    titleTextSize /= metrics.scaledDensity;
                } else if (context.getString(R.string.product_update_msg)
                        .equals(text)) {
                    messageColor = textView.getTextColors().getDefaultColor();
                    messageTextSize = textView.getTextSize();
                    DisplayMetrics metrics = new DisplayMetrics();
                    WindowManager wm = (WindowManager) context
                            .getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(metrics);
                    messageTextSize /= metrics.scaledDensity;
                }
            } else if ((group.getChildAt(i) instanceof ViewGroup)) {
                // Nested groups are searched too, since the title and message views can sit inside
                // inner layouts.
                extractColors(context, (ViewGroup) group.getChildAt(i));
            }
        }
    }
}
