/*
 * Downloads an application update package and hands it to the system installer while showing a
 * cancellable dialog. onCreate reads the URL and version from the launching intent and shows the
 * dialog. It then either installs a saved APK whose stored version and size still match, or checks
 * network and free space and starts UpdateProductTask. The task streams the HTTP body into the
 * internal files directory and copies it to the external files directory. On a length match it
 * records version and size in SharedFileControl, then launches the installer. Failures finish the
 * activity and open UpdateProductResult with code 100 (no network), 200 (low storage) or 300
 * (download failed).
 */
package com.pelsavio.tmmssuite.enterprise.updateproduct;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.server.UrlBuilder;
import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;
import com.pelsavio.tmmssuite.enterprise.util.ConnectivityChecker;
import com.pelsavio.tmmssuite.setting.SharedFileControl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.ByteArrayBuffer;

public class UpdatingProcessActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = "tmmssuite.UpdatingProcessActivity";

    /**
     * Both come from the launching intent in prepareDownload; the URL goes to UrlBuilder and the
     * version is stored only after a successful download.
     */
    String downloadUrl = null;
    String updateVersion = null;
    //for store file
    private static String apkFileName = "TmmsSuite.apk";
    /**
     * Running count of bytes written by saveDownloadedStream; it is compared with the external
     * copy's length and saved as the package size for the reuse check.
     */
    int downloadedSize = 0;
    String apkPath = null;
    /**
     * Becomes true only in saveDownloadedStream when the external copy exists with exactly
     * downloadedSize bytes; onPostExecute reads it.
     */
    private Boolean downloadFinished = false;
    /**
     * Set by the dialog's cancel button on the UI thread, and read by the background copy loop
     * before each chunk and by onPostExecute.
     */
    private Boolean userCancelled = false;

    /**
     * Every caller calls finish() just before this; finish only schedules the activity's end, so
     * the launch still goes ahead.
     */
    private void openResultScreen(int nResultType) {
        Intent intent = new Intent(UpdatingProcessActivity.this, UpdateProductResult.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("Update_Product_Result_Type", nResultType);
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // no title
        requestWindowFeature((long) Window.FEATURE_NO_TITLE);
        // Must run before startUpdate, which reads the stored package version and size through
        // SharedFileControl; prepareDownload must also come first because it sets downloadUrl and
        // apkPath.
        SharedFileControl.init(getApplicationContext());
        prepareDownload();
        startUpdate();
    }

    /**
     * The external app-specific files directory; installApk opens the file at this path and
     * isSameApkSize examines it.
     */
    public static String getApkFilePath(Context context) {
        return context.getExternalFilesDir(null).getAbsolutePath() + "/" + apkFileName;
    }

    private void prepareDownload() {
        Intent intent = getIntent();
        downloadUrl = intent.getStringExtra("Patch_Download_Url");
        updateVersion = intent.getStringExtra("Patch_Update_Version");
        Log.d(LOG_TAG, "Download web path is " + downloadUrl);
        apkPath = getApkFilePath(this.getApplicationContext());
        Log.d(LOG_TAG, "Store file path is " + apkPath);

        //Show a dialog
        try {
            FragmentManager fragmentManager = getSupportFragmentManager();
            // The dialog's onDetach finishes this activity, so removing the dialog ends the update
            // screen; any exception from showing it is only printed, and startUpdate still runs.
            MyAlertDialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.update);
            newFragment.show(fragmentManager, "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a file exists at apkPath and the byte count its stream reports equals
     * the size saved after the last successful download; a missing file or an IO error yields
     * false.
     */
    private Boolean isSameApkSize() {
        int nLastApkSize = SharedFileControl.getDownloadedPackageSize();
        File f = new File(apkPath);
        if (!f.exists()) {
            return false;
        }
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(f);
            int nCurrApkSize = fis.available();
            Log.d(LOG_TAG, "last apk size " + nLastApkSize + " current apk size " + nCurrApkSize);
            return nLastApkSize == nCurrApkSize;
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private void startUpdate() {
        String current = SharedFileControl.getDownloadedPackageVersion();
        Log.d(LOG_TAG, "last version " + current + "  current version " + updateVersion);
        // Reuse path: if the stored version equals the requested one and the saved APK's size is
        // unchanged, the installer starts with no network access at all.
        if (current.equals(updateVersion) && isSameApkSize()) {
            Log.d(LOG_TAG, "Apk exist and not changed, launch install without download.");
            finish();
            installApk();
        } else {
            //Check whether the old one exist
            File f = new File(apkPath);
            if (f.exists()) {
                if (f.delete()) {
                    Log.d(LOG_TAG, "Apk delete successfully.");
                } else {
                    Log.d(LOG_TAG, "Apk delete failed.");
                }
            }

            ConnectivityChecker checker = new ConnectivityChecker(getApplicationContext());
            if (!checker.isNetworkAvailable()) {
                Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
                finish();
                openResultScreen(100);
            } else {
                //To check whether the free storage is enough
                long minimumAvailableStorageSize = 5;
                File path = Environment.getDataDirectory();
                StatFs stat = new StatFs(path.getPath());
                long blockSize = stat.getBlockSize();
                Log.d(LOG_TAG, "blockSize = " + blockSize);
                long availableBlocks = stat.getAvailableBlocks();
                Log.d(LOG_TAG, "availableBlocks = " + availableBlocks);
                long availableStorageSize = availableBlocks * blockSize;
                Log.d(LOG_TAG, "freeStorage = " + availableStorageSize / 1024 / 1024);
                // Integer division truncates: 1000 available blocks of 4096 bytes is 4,096,000
                // bytes, which gives 3 MiB, below 5, so result 200 is shown; at least 5,242,880
                // bytes are needed to pass.
                if (availableStorageSize / 1024 / 1024 < minimumAvailableStorageSize) {
                    Log.w(LOG_TAG, "Not enough storage is available to update product."
                            + "(" + availableStorageSize + ")");
                    finish();
                    openResultScreen(200);
                } else {
                    // The download runs on a background thread; its outcome is handled in
                    // onPostExecute on the UI thread.
                    new UpdateProductTask().execute();
                }
            }
        }
    }

    /**
     * A file URI with the package-archive MIME type asks the system to open its installer for the
     * external copy.
     */
    private void installApk() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse("file://" + apkPath), "application/vnd.android.package-archive");
        Log.d(LOG_TAG, "File path: " + apkPath);
        startActivity(i);
    }

    /**
     * doInBackground always returns null; the outcome travels through the userCancelled and
     * downloadFinished fields instead of the Long result.
     */
    private class UpdateProductTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            Log.d(LOG_TAG, "UpdateProductTask doInBackground: " + downloadUrl);
            downloadApk();
            return null;
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(LOG_TAG, "UpdateProductTask onPostExecute");
            // Cancellation is checked first, so a cancelled download neither records anything nor
            // installs; the cancel button has already finished the activity.
            if (userCancelled) {
                Log.d(LOG_TAG, "User cancelled.");
            } else if (downloadFinished) {
                Log.d(LOG_TAG, "Lanuch new apk to install");
                // These saved values are what startUpdate compares on the next run to skip
                // downloading.
                SharedFileControl.setDownloadedPackageVersion(updateVersion);
                SharedFileControl.setDownloadedPackageSize(downloadedSize);
                finish();
                installApk();
            } else {
                finish();
                openResultScreen(300);
                Log.d(LOG_TAG, "Download failed, not lanuch it");
            }
        }
    }

    private void downloadApk() {
        if (!requestDownload(true)) {
        }
    }

    /**
     * Builds the final URL through UrlBuilder and performs the GET; returns false when the URL is
     * null or the request throws, and true otherwise, even if nothing was saved, so
     * downloadFinished is what decides success.
     */
    private boolean requestDownload(boolean wfsValidate) {
        try {
            final Context context = getApplicationContext();
            String download_uri = UrlBuilder.getFileUrl(context, downloadUrl, wfsValidate);
            if (download_uri != null) {
                Log.d(LOG_TAG, "download_uri is " + download_uri);
                HttpGet httpget = new HttpGet(download_uri);

                TMMSHttpClient client = new TMMSHttpClient(context);
                HttpResponse response = client.executeRequest(httpget);
                handleResponse(response);
            } else {
                Log.d(LOG_TAG, "download_uri is null");
                return false;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The status code is only logged; the body is saved only for an accepted content type and
     * otherwise closed unread, which leaves downloadFinished false and leads to result 300.
     */
    private void handleResponse(HttpResponse response)
            throws HttpResponseException, IOException {
        if (response != null) {
            StatusLine statusLine = response.getStatusLine();
            if (statusLine != null) {
                int statusCode = statusLine.getStatusCode();
                Log.d(LOG_TAG, String.format("download product, get status code %d", statusCode));
            }

            HttpEntity entity = response.getEntity();

            if (entity != null) {
                InputStream content = entity.getContent();
                String contentType = entity.getContentType().getValue();
                Log.d(LOG_TAG, "download product, get content type is " + contentType);
                if (contentType.startsWith("application/octet-stream")
                        || "application/vnd.android.package-archive".endsWith(contentType)) {
                    saveDownloadedStream(content);
                } else {
                    Log.d(LOG_TAG, "unknow content type");
                    content.close();
                }
            }
        }
    }

    /**
     * Copies the stream to the internal file in chunks of at most 1024 bytes, checking
     * userCancelled before each read so a cancel stops after the current chunk; reads of 1024,
     * 1024 and 452 bytes give downloadedSize 2500.
     */
    @SuppressLint("WorldReadableFiles")
    private void saveDownloadedStream(InputStream instream)
            throws IOException {
        final int CAPACITY = 1024;
        byte[] buffer = new byte[CAPACITY];
        ByteArrayBuffer baf = new ByteArrayBuffer(CAPACITY);
        int len = 0;
        FileOutputStream fileout = null;
        try {
            fileout = openFileOutput(apkFileName, Context.MODE_PRIVATE);
            while (!userCancelled) {
                len = instream.read(buffer);
                if (len == -1) {
                    break;
                }
                baf.append(buffer, 0, len);
                fileout.write(baf.toByteArray());
                fileout.flush();
                baf.clear();
                downloadedSize += len;
            }
        } finally {
            // The nested finally closes the input stream even when closing the file throws.
            try {
                if (fileout != null) {
                    fileout.close();
                }
            } finally {
                instream.close();
            }
        }

        // A cancelled download skips the copy and leaves downloadFinished false.
        if (userCancelled) {
            Log.d(LOG_TAG, "User cancelled donwloading product, exit.");
        } else {
            copyApkToExternalDir(this.getApplicationContext());
            File copied = new File(apkPath);
            // A copy that failed or was cut short, which copyApkToExternalDir only logs, shows up
            // here as a missing file or a length mismatch.
            if (copied.exists() && copied.length() == downloadedSize) {
                downloadFinished = true;
            }
        }
    }

    /**
     * Copies the internal APK to the external files directory in 1024-byte chunks; it does nothing
     * when the source is missing and logs rather than throws errors, so callers must check the
     * destination themselves.
     */
    public static void copyApkToExternalDir(Context context) {
        FileInputStream in = null;
        FileOutputStream out = null;
        String srcPath = context.getFilesDir().getAbsolutePath() + "/" + apkFileName;
        String destPath = context.getExternalFilesDir(null).getAbsolutePath() + "/" + apkFileName;
        try {
            File srcFile = new File(srcPath);
            if (srcFile.exists()) {
                in = new FileInputStream(srcPath);
                out = new FileOutputStream(destPath);
                int c;
                byte buffer[] = new byte[1024];
                while ((c = in.read(buffer)) != -1) {
                    out.write(buffer, 0, c);
                }
                in.close();
                out.close();
                Log.d(LOG_TAG, "copy file from " + srcPath + " to " + destPath + " success");
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "copy file from " + srcPath + " to " + destPath + " fail");
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Dialog that shows the updating text and a single button labelled with the cancel string.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Whenever the fragment leaves its activity, the host activity is finished as well.
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View alertDialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_updating, null);
            TextView textView = (TextView) alertDialogView.findViewById(R.id.update_text);
            textView.setText(R.string.updating_product_text);
            return new AlertDialog.Builder(getActivity())
                              .setView(alertDialogView)
                              .setPositiveButton(R.string.cancel,
                                      new DialogInterface.OnClickListener() {
                                          @Override
                                          public void onClick(DialogInterface dialog, int whichButton) {
                                              ((UpdatingProcessActivity) getActivity()).userCancelled = true;
                                              getActivity().finish();
                                          }
                                      }
                              ).create()
                    ;
        }
    }
}
