/*
 * Downloads a file over HTTP on an AsyncTask worker thread, either into memory or into an app_push
 * folder on external or internal storage, then hands the result to a subclass hook. runTask shows
 * optional progress, complete and failed notifications, calls onDownloaded or onDownloadFailed,
 * reports the task id to AppPushService and returns 0 or 1, which onPostExecute passes to
 * onResult. Subclass constructors build the download URL, and their hooks decide what to do with
 * the data: create a shortcut, keep a file, track an upgrade's install stage, install into a
 * container, or pass an image to a callback. Each subclass's start method runs the task through
 * execute.
 */
package com.pelsavio.tmmssuite.appcontrol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.knox.KnoxManager;
import com.pelsavio.tmmssuite.knox.KnoxPolicy;
import com.pelsavio.tmmssuite.service.HttpJobExcuter;
import com.pelsavio.tmmssuite.util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

public abstract class AppInstaller extends AsyncTask<String, Long, Integer> implements Serializable {
    protected static String TAG = "AppInstaller";
    /**
     * Static, so every construction overwrites it for all installers; saveToFile creates this
     * folder when it is missing.
     */
    protected static String storageDir;
    protected AtomicBoolean cancelFlag;
    protected long sizeHint;
    /**
     * Path under storageDir built from the file name with any query part after '?' removed.
     */
    protected File localFile;
    protected String downloadUrl;
    /**
     * True keeps the body in fileData; DownloadTask and its subclasses set it false so the body is
     * written to localFile instead.
     */
    protected boolean inMemory = true;
    protected byte[] fileData;
    protected String fileName;
    /**
     * Set from the Content-Length header; sizeMatches requires the received byte count to equal
     * it, and updateProgress does nothing while it is zero or negative.
     */
    protected long totalSize;
    /**
     * Last progress shown, in tens of percent, so the notification is refreshed only when a new
     * 10% step is reached.
     */
    protected int lastProgress;
    protected Notification notification;
    protected NotificationManager notificationManager;
    protected Context context;
    /**
     * Among these subclasses only UpgradeInstaller sets it true; while false, no notifications are
     * posted and no progress is published.
     */
    protected boolean notifyProgress = false;
    protected long startTime;

    /**
     * Drives equals and hashCode; ImageInstaller passes the file name here.
     */
    public final String packageName;
    /**
     * Used as the notification id and the PendingIntent request code, and sent to AppPushService
     * when the run ends; see generateTaskId.
     */
    public final int taskId;
    public final String title;

    /**
     * Runs on the worker thread; subclasses change behaviour through runTask and the hooks rather
     * than here.
     */
    @Override
    protected Integer doInBackground(String... urls) {
        return runTask(urls);
    }

    @Override
    protected void onPostExecute(Integer result) {
        onResult(result);
    }

    @Override
    protected void onProgressUpdate(Long... values) {
        updateProgress(values);
    }

    /**
     * Storage is chosen once here: the external directory when external storage is mounted, else
     * the app's files directory. For a fileName of "icon.png?v=2" the local file becomes
     * storageDir + "icon.png". Subclass constructors set downloadUrl afterwards, and DownloadTask
     * may replace fileName and localFile.
     */
    public AppInstaller(Context context, String packageName, String title, AtomicBoolean cancelFlag,
            long sizeHint, String fileName) {
        this.packageName = packageName;
        this.title = title;
        taskId = generateTaskId();
        this.context = context;
        this.cancelFlag = cancelFlag;
        this.sizeHint = sizeHint;

        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            storageDir = getExternalDir();
        } else {
            storageDir = getInternalDir(context);
        }

        this.fileName = fileName;
        String[] tmp = this.fileName.split("\\?");
        localFile = new File(storageDir + tmp[0]);
        notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public boolean equals(Object obj) {
        AppInstaller object2 = (AppInstaller) obj;
        return object2.packageName.equals(packageName);
    }

    @Override
    public int hashCode() {
        return packageName.hashCode();
    }

    @Override
    public String toString() {
        return title + " : " + taskId;
    }

    public abstract void start();

    /**
     * Notifications appear only with notifyProgress, but the task-complete intent goes to
     * AppPushService after every run. The result is 0 when the chosen hook returns true and 1
     * otherwise, so a subclass whose onDownloadFailed returns true also reports 0.
     */
    protected Integer runTask(String... urls) {
        boolean result = false;

        if (notifyProgress) {
            showDownloadingNotification();
        }
        if (downloadFromHttp()) {
            if (notifyProgress) {
                showCompleteNotification();
            }
            result = onDownloaded();
        } else {
            if (notifyProgress) {
                showFailedNotification();
            }
            result = onDownloadFailed();
        }

        notifyTaskComplete();

        return result ? 0 : 1;
    }

    /**
     * Runs on the main thread with the running byte count. With totalSize 2000 and 1500 bytes
     * read, 100*1500/2000 = 75, divided by 10 gives step 7, so the bar is set to 70 and the text
     * to "70%".
     */
    protected void updateProgress(Long... values) {
        if (totalSize <= 0) {
            return;
        }
        int progress = (int) (100 * values[0] / totalSize);
        progress = progress / 10;
        // a progress step delivered after the download ended finds the complete or failed notice,
        // which the download's thread may put in place at any time: the notice is read once
        Notification shown = notification;
        if (progress != lastProgress && shown.contentView != null) {
            shown.contentView.setProgressBar(R.id.download_progress, 100, progress * 10,
                    false);
            shown.contentView.setTextViewText(R.id.download_percent,
                    progress * 10 + "%");
            notificationManager.notify(taskId, shown);
            lastProgress = progress;
        }
    }

    protected void onResult(Integer result) {
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    /**
     * Removes the file on disk if present and drops any in-memory data.
     */
    protected void deleteLocalFile() {
        if (localFile.exists()) {
            localFile.delete();
        }
        fileData = null;
    }

    protected boolean onDownloaded() {
        return true;
    }

    protected boolean onDownloadFailed() {
        return false;
    }

    /**
     * Sends a startService intent carrying the TASK_COMPLETE command ordinal and this task's id.
     */
    protected void notifyTaskComplete() {
        Intent intent = new Intent(context, AppPushService.class);
        intent.putExtra("command", AppPushService.Command.TASK_COMPLETE.ordinal());
        intent.putExtra("taskId", taskId);
        context.startService(intent);
    }

    /**
     * Returns true only when the response has status 200 and an entity and the body is fully read
     * at the expected size. Protocol and I/O errors are logged and give false; a missing status
     * line counts as status 0 and so as a failure.
     */
    protected boolean downloadFromHttp() {
        boolean result = false;
        try {
            // HttpGet builds a URI from this string and rejects a raw space, hence the %20
            // replacement.
            String uri = downloadUrl.replaceAll(" ", "%20");
            Log.d(TAG, String.format("download filename is %s, uri is %s", fileName, uri));
            HttpGet request = new HttpGet(uri);
            // The client shared on HttpJobExcuter is created on first use.
            if (HttpJobExcuter.httpClient == null) {
                HttpJobExcuter.initHttpClient(context);
            }
            HttpResponse response = HttpJobExcuter.httpClient.execute(request);
            if (response == null) {
                Log.e(TAG, "http response is null: " + uri);
                return result;
            }

            int status;
            StatusLine line = response.getStatusLine();
            if (line != null) {
                status = line.getStatusCode();
                Log.d(TAG, String.format("get status code %d", status));
            } else {
                status = 0;
            }

            if (status != 200) {
                Log.e(TAG, "wrong status code, return.");
                return result;
            }

            Header[] sizeHeaders = response.getHeaders("Content-Length");
            // Only the first Content-Length header is read; without one, totalSize keeps its
            // earlier value.
            if (sizeHeaders.length > 0) {
                totalSize = Integer.parseInt(sizeHeaders[0].getValue());
                Log.d(TAG, "remote file size: " + totalSize);
            }
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream is = entity.getContent();
                Header contentType = entity.getContentType();
                String type = contentType != null ? contentType.getValue() : null;
                Log.d(TAG, "get content type is " + type);
                if (inMemory) {
                    result = readToMemory(is);
                } else {
                    result = saveToFile(is);
                }
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            Log.w(TAG, "ClientProtocolException");
        } catch (IOException e) {
            e.printStackTrace();
            Log.w(TAG, "IOException");
        }

        return result;
    }

    /**
     * Reads in 1 KB chunks, checking isCancelled before each read and publishing the running total
     * when notifyProgress is set. The stream is closed even on error. A cancelled download, or a
     * byte count that differs from totalSize, returns false and leaves fileData unchanged.
     */
    protected boolean readToMemory(InputStream stream) throws IOException {
        boolean result = false;

        long size = 0;
        int size2 = 1024;
        byte[] data = new byte[size2];
        ByteArrayBuffer buffer = new ByteArrayBuffer(size2);

        try {
            while (true) {
                if (isCancelled()) {
                    break;
                }
                int count = stream.read(data);
                if (count == -1) {
                    break;
                }
                buffer.append(data, 0, count);
                size += count;
                if (notifyProgress) {
                    publishProgress(size);
                }
            }
        } finally {
            stream.close();
        }

        if (isCancelled()) {
            Log.d(TAG, "User cancelled donwloading product, exit.");
            return result;
        }

        Log.d(TAG, "Local package size : " + size);
        if (!sizeMatches(size)) {
            Log.d(TAG, "Package size unmatch, exit.");
            return result;
        }
        fileData = buffer.toByteArray();
        result = true;

        return result;
    }

    /**
     * Creates storageDir with a single mkdir and chmods it, then writes each 1 KB chunk to
     * localFile as it arrives. The nested finally closes the output stream even if closing the
     * input stream throws. On cancel or size mismatch it returns false and the partial file stays
     * on disk until a hook such as DownloadTask.onDownloadFailed deletes it.
     */
    protected boolean saveToFile(InputStream stream) throws IOException {
        boolean result = false;

        File f = new File(storageDir);
        if (!f.exists()) {
            f.mkdir();
            chmodFile(f);
        }
        long size = 0;
        int size2 = 1024;
        byte[] data = new byte[size2];

        Log.d(TAG, "filelocate: " + localFile);
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(localFile);
            ByteArrayBuffer buffer = new ByteArrayBuffer(size2);

            while (true) {
                if (isCancelled()) {
                    break;
                }

                int count = stream.read(data);
                if (count == -1) {
                    break;
                }
                buffer.append(data, 0, count);
                size += count;
                if (notifyProgress) {
                    publishProgress((long) size);
                }
                // The buffer holds only the chunk just read and is cleared after each write, so
                // memory use stays at about one chunk.
                os.write(buffer.toByteArray());
                os.flush();
                buffer.clear();
            }
        } finally {
            try {
                stream.close();
            } finally {
                if (os != null) {
                    os.close();
                }
            }
        }

        // Checked after both streams are closed, so a cancelled run still releases them.
        if (isCancelled()) {
            Log.d(TAG, "user cancelled donwloading, exit.");
            return result;
        }

        Log.d(TAG, "Local package size : " + size);
        if (!sizeMatches(size)) {
            Log.d(TAG, "file size unmatch, exit.");
            return result;
        }
        // Only a complete, size-checked file gets the 775 permissions.
        chmodFile(localFile);
        Log.d(TAG, "write file ok");
        result = true;

        return result;
    }

    /**
     * Exact equality: a body one byte shorter or longer than the header value counts as a failed
     * download.
     */
    protected boolean sizeMatches(long size) {
        return size == totalSize;
    }

    // Derives a notification id from the package name and a random number.
    protected int generateTaskId() {
        // Sums each character's code minus 97 and adds 39321; for "ab5" that is 0 + 1 + (53 - 97)
        // = -43, giving 39278. Since only the sum counts, different packages or random numbers can
        // give the same id.
        String lowerCase = (packageName + String.valueOf(new Random().nextInt())).toLowerCase();
        char[] charArray = lowerCase.toCharArray();
        int size = charArray.length;
        int id = 0;
        for (int i = 0; i < size; i++) {
            id += charArray[i] - 97;
        }
        return id + 39321;
    }

    /**
     * Posts an ongoing notice with a custom layout whose progress bar starts indeterminate at 0%;
     * updateProgress later edits this notification's contentView.
     */
    protected void showDownloadingNotification() {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getService(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String ticker = context.getString(R.string.app_push_start_download_ticket);
        notification = new Notification(android.R.drawable.stat_sys_download, ticker,
                System.currentTimeMillis());
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.download_progress);
        contentView.setTextViewText(R.id.download_title, truncateName(fileName));
        contentView.setTextViewText(R.id.download_percent, "0%");
        contentView.setProgressBar(R.id.download_progress, 100, 0, true);
        notification.contentView = contentView;
        notification.contentIntent = contentIntent;
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(taskId, notification);
    }

    /**
     * Replaces the notification field and, through the same taskId, the progress notice;
     * auto-cancel lets a tap dismiss it.
     */
    protected void showCompleteNotification() {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.app_push_download_complete_ticket);
        notification = new NotificationCompat.Builder(context).setTicker(title).setContentTitle(title)
                .setContentText(fileName).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(taskId, notification);
    }

    /**
     * Also reuses taskId, so it takes the place of the progress notice.
     */
    protected void showFailedNotification() {
        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getService(context, taskId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.app_push_download_failed_ticket);
        notification = new NotificationCompat.Builder(context).setTicker(title).setContentTitle(title)
                .setContentText(fileName).setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentIntent(contentIntent).setWhen(System.currentTimeMillis()).build();
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(taskId, notification);
    }

    /**
     * Names longer than 30 characters are cut to their first 29; a name of exactly 30 is kept
     * whole.
     */
    protected String truncateName(String name) {
        return name.length() > 30 ? name.substring(0, 29) : name;
    }

    protected String getExternalDir() {
        return Environment.getExternalStorageDirectory().toString() + "/app_push/";
    }

    protected String getInternalDir(Context context) {
        return context.getFilesDir() + "/app_push/";
    }

    /**
     * Runs the shell command chmod 775 on the path and waits for it; a non-zero exit is only
     * logged and exceptions are printed, so a permission failure never stops the download.
     */
    protected void chmodFile(File f) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("chmod 775 " + f);
            if (process.waitFor() == 0) {
                Log.d(TAG, "chmod " + f + " success");
            } else {
                Log.d(TAG, "chmod " + f + " failed");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /**
     * Downloads an image into memory and creates a shortcut through ShortCutControl with it as the
     * icon.
     */
    public static class ShortcutInstaller extends AppInstaller {
        public final String shortcutName;

        @Override
        protected Integer doInBackground(String... urls) {
            return super.doInBackground(urls);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        /**
         * A fileName starting with http gets "?ID=" and the device GUID appended unless it already
         * contains "?ID="; any other name is appended to the server's images path with the same ID
         * query.
         */
        public ShortcutInstaller(Context context, String packageName, String title,
                String shortcutName, String fileName, AtomicBoolean cancelFlag, long sizeHint) {
            super(context, packageName, title, cancelFlag, sizeHint, fileName);
            this.shortcutName = shortcutName;

            if (fileName.startsWith("http")) {
                if (!fileName.contains("?ID=")) {
                    downloadUrl = fileName + "?ID=" + RegisterInfo.getDeviceGuid(this.context);
                } else {
                    downloadUrl = fileName;
                }
            } else {
                String baseurl = EnterpriseSettings.getServerUrl(context, true)
                        + "/officescan/PLS_TMMS_Mobile/images/";
                downloadUrl = baseurl + fileName + "?ID="
                        + RegisterInfo.getDeviceGuid(this.context);
            }
        }

        /**
         * Argument order differs from the main constructor: title comes before packageName.
         * packageName also serves as the shortcut name, with no cancel flag and a size hint of 0.
         */
        public ShortcutInstaller(Context context, String title, String packageName,
                String fileName) {
            this(context, packageName, title, packageName, fileName, null, 0);
        }

        @Override
        public void start() {
            execute();
        }

        /**
         * Decodes fileData into a bitmap, creates the shortcut, then clears the data; a failed
         * decode gives a null bitmap, which is passed on as it is.
         */
        @Override
        protected boolean onDownloaded() {
            Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
            Log.d(TAG, "bitmap = " + bitmap);
            ShortCutControl.createShortcut(this.context, bitmap, title, shortcutName);
            deleteLocalFile();
            return true;
        }

        @Override
        protected boolean onDownloadFailed() {
            ShortCutControl.createShortcut(this.context, null, title, shortcutName);
            return true;
        }
    }

    /**
     * Writes the download to a file in storageDir rather than keeping it in memory.
     */
    public static class DownloadTask extends AppInstaller {
        @Override
        protected Integer doInBackground(String... urls) {
            return super.doInBackground(urls);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        public DownloadTask(Context context, String packageName, String title, String fileName,
                AtomicBoolean cancelFlag, long sizeHint) {
            super(context, packageName, title, cancelFlag, sizeHint, fileName);
            if (fileName.startsWith("http")) {
                downloadUrl = fileName;
                this.fileName = downloadUrl.replaceAll(".+/", "");

                String[] tmp = this.fileName.split("\\?");
                localFile = new File(storageDir + tmp[0]);
            } else {
                String baseurl = EnterpriseSettings.getServerUrl(context, true)
                        + "/officescan/PLS_TMMS_Mobile/appfiles/";
                downloadUrl = baseurl + fileName + "?ID="
                        + RegisterInfo.getDeviceGuid(this.context);
            }

            // Set after super returns, so runTask reaches saveToFile.
            inMemory = false;
        }

        public DownloadTask(Context context, String packageName, String fileName) {
            this(context, packageName, null, fileName, null, 0);
        }

        @Override
        public void start() {
            // Records the start time on the calling thread before the task is queued.
            startTime = System.currentTimeMillis();
            execute();
        }

        @Override
        protected boolean onDownloadFailed() {
            deleteLocalFile();
            return true;
        }
    }

    public static class UpgradeInstaller extends DownloadTask {
        /**
         * Saved in shared preferences by ordinal, so reordering or inserting constants changes the
         * meaning of values already stored.
         */
        public static enum Stage {
            UNKNOWN_STAGE,
            DOWNLOADING,
            DOWNLOAD_COMPLETE,
            DOWNLOAD_ERROR,
            INSTALL_CANCEL,
            INSTALL_CONFIRMED,
            INSTALL_COMPLETED
        }

        /**
         * Turns progress notifications on and records DOWNLOADING for the package before the task
         * runs.
         */
        public UpgradeInstaller(Context context, String packageName, String fileName) {
            super(context, packageName, null, fileName, null, 0);
            notifyProgress = true;
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(getUpgradeKey(packageName), Stage.DOWNLOADING.ordinal());
            edit.commit();
        }

        @Override
        protected boolean onDownloaded() {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(getUpgradeKey(packageName), Stage.DOWNLOAD_COMPLETE.ordinal());
            edit.commit();
            int installCancelTimeout = 180000;
            // Marks the upgrade as cancelled if it is still waiting for installation after the timeout.
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    SharedPreferences prefs = getPrefs(context);
                    SharedPreferences.Editor edit = prefs.edit();
                    String key = getUpgradeKey(packageName);
                    if (prefs.contains(key)) {
                        int stage = prefs.getInt(key, -1);
                        if (stage == Stage.DOWNLOAD_COMPLETE.ordinal()) {
                            edit.putInt(key, Stage.INSTALL_CANCEL.ordinal());
                        }
                    }
                    edit.commit();
                    timer.cancel();
                }
            }, installCancelTimeout);
            AppUtils.openApkInstaller(context, localFile);
            return true;
        }

        @Override
        protected boolean onDownloadFailed() {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            String key = getUpgradeKey(packageName);
            if (prefs.contains(key)) {
                int stage = prefs.getInt(key, -1);
                if (stage == Stage.DOWNLOADING.ordinal()) {
                    edit.putInt(key, Stage.DOWNLOAD_ERROR.ordinal());
                }
            }
            edit.commit();
            return super.onDownloadFailed();
        }

        /**
         * For package "a.b" the key is "a.b_app_upgrading_sp_key".
         */
        public static String getUpgradeKey(String packageName) {
            return String.format("%s_app_upgrading_sp_key", packageName);
        }

        public static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences("com.pelsavio.tmmssuite.enterprise.ui.AppStoreWebView",
                    Context.MODE_PRIVATE);
        }

        /**
         * Clears every key in this preferences file, so the upgrade stages of all packages are
         * lost, not just one.
         */
        public static void clearPrefs(Context context) {
            SharedPreferences prefs = getPrefs(context);
            SharedPreferences.Editor edit = prefs.edit();
            edit.clear();
            edit.commit();
        }
    }

    /**
     * Downloads to a file and installs it into the container reported by KnoxManager.
     */
    public static class KnoxInstaller extends DownloadTask {
        public KnoxInstaller(Context context, String packageName, String fileName) {
            super(context, packageName, fileName);
        }

        @Override
        protected boolean onDownloaded() {
            if (KnoxManager.isContainerValid(context)) {
                KnoxPolicy policy = KnoxManager.getPolicy();
                Log.w(TAG, "installApplication begin " + packageName);
                if (!policy.installApplication(context,
                        KnoxManager.getContainerId(context),
                        localFile.toString(), packageName)) {
                    Log.w(TAG, "installApplication failed when downloaded: " + packageName);
                }
            }
            return true;
        }
    }

    /**
     * Downloads an image into memory and hands it to a callback on the main thread.
     */
    public static class ImageInstaller extends AppInstaller {
        public interface ImageCallback {
            public boolean onImageLoaded(Drawable drawable, String tag);
        }

        private ImageCallback callback;
        private int imageId;

        @Override
        protected Integer doInBackground(String... urls) {
            return super.doInBackground(urls);
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            super.onProgressUpdate(values);
        }

        /**
         * The file name also serves as packageName, so equals treats two loads of the same file as
         * the same task; title is null and there is no cancel flag. A full URL is used as it is,
         * otherwise the images path with the device ID query is built.
         */
        public ImageInstaller(Context context, int imageId, String fileName,
                ImageCallback callback) {
            super(context, fileName, null, null, 0, fileName);
            this.imageId = imageId;
            this.callback = callback;

            if (fileName.startsWith("http")) {
                downloadUrl = fileName;
            } else {
                String baseurl = EnterpriseSettings.getServerUrl(context, true)
                        + "/officescan/PLS_TMMS_Mobile/images/";
                downloadUrl = baseurl + fileName + "?ID=" + RegisterInfo.getDeviceGuid(this.context);
            }
        }

        @Override
        public void start() {
            execute();
        }

        @Override
        protected boolean onDownloaded() {
            return true;
        }

        @Override
        protected boolean onDownloadFailed() {
            return false;
        }

        @Override
        protected Integer runTask(String... urls) {
            Integer result = 1;
            if (downloadFromHttp()) {
                result = 0;
            }
            return result;
        }

        @Override
        protected void onResult(Integer result) {
            if (result == 0 && fileData != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);
                Log.d(TAG, "bitmap = " + bitmap);
                if (bitmap != null) {
                    callback.onImageLoaded(new BitmapDrawable(bitmap), String.valueOf(imageId));
                }
            }
        }
    }
}
