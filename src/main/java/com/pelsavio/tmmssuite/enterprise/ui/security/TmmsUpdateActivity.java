/*
 * Runs one pattern update for the anti-malware engines behind a progress dialog, then shows the
 * outcome and finishes. onCreate turns the update away when another instance holds the static
 * updateRunning flag, when a scan or another update is marked "Running" in the "SCAN_AU_SHARED"
 * preferences, or when there is no network. Otherwise it sets KEY_AU_STATUS to "Running" and
 * starts UpdateTask. On a background thread, UpdateTask updates the main pattern and then the mars
 * pattern through runUpdateWithProxyFallback, which calls runUpdate once for each address it
 * tries. onPostExecute then writes logs, notifications, ScanSession fields and the sync broadcast,
 * clears the flag and opens UpdateResultDialog.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.pelsavio.tmmssuite.antimalware.db.UpdateRecordDao;
import com.pelsavio.tmmssuite.antimalware.info.ProxyInformation;
import com.pelsavio.tmmssuite.antimalware.info.ScanSession;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni;
import com.pelsavio.tmmssuite.antimalware.jni.TmmsAntiMalwareJni4RTScan;
import com.pelsavio.tmmssuite.antimalware.scan.AvHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.ui.TmmsAULibPrepare;
import com.pelsavio.tmmssuite.antimalware.ui.UpdateNotifier;
import com.pelsavio.tmmssuite.antispam.util.AppConfig;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.register.RegisterSharedPreferencesHandler;
import com.pelsavio.tmmssuite.service.MsgToAntiMalwareService;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.setting.SharedFileControl;
import com.pelsavio.tmmssuite.syslog.SysLogHelper;
import com.pelsavio.tmmssuite.syslog.SysLogRW;
import com.pelsavio.tmmssuite.syslog.SystemLogStore;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.MarsSdkEngineManager;
import com.pelsavio.tmmssuite.util.NetworkChecker;
import com.pelsavio.tmmssuite.util.PrepareVSAPI;
import com.pelsavio.tmmssuite.util.PrepareVSAPI4RTScan;
import com.pelsavio.tmmssuite.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The background task passes its outcome back through the public fields messageIndex and
 * marsUpdateResult, not through its return value, and onPostExecute reads them on the UI thread.
 */
public class TmmsUpdateActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(TmmsUpdateActivity.class);

    /**
     * Holds whichever preferences handle was fetched last; several helpers fetch it again and
     * reassign it, so no method depends on an earlier value.
     */
    private SharedPreferences prefs = null;

    static {
        // Each native library is loaded once, when the class is initialised. A failed load is only
        // logged, so the class still loads, and the failure surfaces later at the first native
        // call.
        try {
            System.loadLibrary("vsapi");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "load vsapi library failed");
        }
        try {
            System.loadLibrary("tmms-vsapi-jni");
            Log.d(LOG_TAG, "load tmms-vsapi-jni library success");
        } catch (UnsatisfiedLinkError e) {
            Log.e(LOG_TAG, "load tmms-vsapi-jni library failed");
        }
    }

    /**
     * String form of the engine's pattern version, taken in onCreate. It is refreshed only after a
     * successful update and is written to ScanSession and ScanSettings.
     */
    private String lastPatternVersion = null;

    /**
     * Numeric version read from the JNI singleton in onCreate; it stays -1 until then.
     */
    private int patternVersion = -1;

    /**
     * Result of the main pattern update in the code space of toUpdateResultCode: 0 success, 1 no
     * update needed, 3 cancelled, 5 low storage, 7 network error, anything else a failure. It also
     * serves as the index for getUpdateResultText, and it stays -1 until the task finishes.
     */
    public int messageIndex = -1;
    
    /**
     * Result of the mars pattern update in the same code space; onPostExecute acts only on 0 and
     * 1.
     */
    public int marsUpdateResult = -1;
    
    /**
     * startUpdateResultDialog picks the generic failure text when this equals 6.
     */
    public int errorCode = -1;
    
    /**
     * Set when the network check runs and again when the task finishes; saveUpdateTime stores its
     * millisecond value.
     */
    private Date lastUpdateDate = null;

    ConnectivityManager connectivityManager = null;

    NetworkInfo networkInfo = null;

    TmmsAntiMalwareJni antiMalwareJni = null;

    /**
     * Guard shared by the whole process. The first instance sets it in onCreate, and any later
     * instance that finds it true finishes at once. onKeyDown also reads it to decide whether to
     * cancel.
     */
    public static boolean updateRunning = false;

    /**
     * True only in the instance that set updateRunning. Because of this, destroying a rejected
     * duplicate does not clear the flag that the running instance still owns.
     */
    private boolean ownsUpdateRunning = false;

    PrepareVSAPI vsApiPrepare = null;
    
    /**
     * Read from the intent extra. When it is true, the system-log and UpdateRecord entries are
     * skipped, while the notifications and the result dialog still appear.
     */
    private boolean updateDrivenByServer = false;
    
    MsgToAntiMalwareService msgService;

    @Override
    public void onDestroy() {
        super.onDestroy();
        msgService.unbindService();
        if (ownsUpdateRunning) {
            updateRunning = false;
        }
    }

    /**
     * The three outcomes written to the system log; recordUpdateResult sends them as event values
     * 0, 1 and 2.
     */
    public enum UpdateResult2 {
        FINISHED, FAILURE, CANCEL,
    }

    /**
     * Maps a result code to a localised string. Codes 0, 1, 2, 3, 5 and 7 have their own strings,
     * and every other value, including -1 and 4, falls to the failure text. For example, code 5
     * from the storage check in runUpdate gives the limited-storage text.
     */
    private String getUpdateResultText(final Context context, int labelIndex) {
        String label = null;
        switch (labelIndex) {
        case 0:
            label = context.getText(R.string.update_success).toString();
            break;
        case 1:
            label = context.getText(R.string.update_no_need).toString();
            break;
        case 2:
            label = context.getText(R.string.update_failed).toString();
            break;
        case 3:
            label = context.getText(R.string.update_cancel).toString();
            break;
        case 5:
            label = context.getText(R.string.update_limited_storage).toString();
            break;
        case 7:
            label = context.getText(R.string.update_network_error).toString();
            break;
        default:
            label = context.getText(R.string.update_failed).toString();
            break;
        }
        return label;
    }

    /**
     * Reads a public field of the JNI singleton, so antiMalwareJni must be set before this runs.
     */
    private int getCurrentPatternVersion() {
        return antiMalwareJni.patternVersion;
    }

    /**
     * A missing extra defaults to false, so the run counts as started by the user and gets logged.
     */
    private void loadUpdateDrivenByServer() {
        updateDrivenByServer = getIntent().getBooleanExtra("UPDATE_DRIVEN_BY_SERVER", false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The native layer gets the app paths before the singleton is fetched. The version is
        // captured right after, so the update can send it as the old version and the logs show the
        // state before the update.
        TmmsAntiMalwareJni.setAppPath(this.getApplicationContext());
        this.antiMalwareJni = TmmsAntiMalwareJni.getInstance();
        this.vsApiPrepare = new PrepareVSAPI(this.antiMalwareJni);
        
        loadUpdateDrivenByServer();
        patternVersion = getCurrentPatternVersion();

        // Converts the int to its string form; UpdateTask uses the same helper to turn it back
        // into an int.
        lastPatternVersion = AvHelper.convertPatternVersion(patternVersion);
        ProxyInformation.setLastPatternVersion(lastPatternVersion);

        Log.d(LOG_TAG, "Before update successful lastMarsSdkPatternVer = " + MarsSdkEngineManager.getPatternVersion());
        Log.d(LOG_TAG, "Before update successful last vsapi pattern version = " + lastPatternVersion);
        
        msgService = new MsgToAntiMalwareService(getApplicationContext());
        // The bind happens before any early finish(), so the unconditional unbind in onDestroy
        // always has a non-null msgService.
        msgService.bindService();
        
        // no title
        this.requestWindowFeature((long) Window.FEATURE_NO_TITLE);

        Log.d(LOG_TAG, "Beforeupdatenow updatenow = " + updateRunning);
        // A duplicate instance leaves here without dialogs. ownsUpdateRunning stays false, so its
        // onDestroy leaves the running instance's flag set.
        if (updateRunning) {
            finish();
        } else {
            // From here until onDestroy, this instance owns the static flag, even on the conflict
            // paths below that finish at once.
            updateRunning = true;
            ownsUpdateRunning = true;
            prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);

            // A stale "Running" status whose scan thread is dead does not block the update; see
            // isScanRunning.
            if (isScanRunning()) {
                Log.w(LOG_TAG, "before ScanThread.getCurrentInstance");
                Log.w(LOG_TAG, "Scan is running when we want to start update, quit this schedule");
                showScanConflictDialog();
                finish();
                
            } else if (isUpdateRunning()) {
                Log.w(LOG_TAG, "before showConflictDialogWithManuUpdate");
                showManualUpdateConflictDialog();
                finish();
                
            } else {
                Log.w(LOG_TAG, "before ConnectivityChecker");
                NetworkChecker checker = new NetworkChecker(getApplicationContext());
                boolean hasNetwork = checker.isNetworkAvailable();

                lastUpdateDate = new Date();
                
                // The offline path fills ScanSession with a failure: the package name holds the
                // old version, the session id holds the network-error text (index 7), and status
                // is 2. setActive(false) makes the result dialog receive "network status" false.
                // KEY_AU_STATUS is never set to "Running" on this path, so nothing needs clearing.
                if (!hasNetwork) {
                    Log.w(LOG_TAG, "Mobile network status is DISCONNECTED");
                    ScanSession.setActive(false);
                    ScanSession.setPackageName(lastPatternVersion);
                    ScanSession.setSessionId(getUpdateResultText(getApplicationContext(), 7));
                    ScanSession.setStartTime(lastUpdateDate);
                    ScanSession.setStatus(2);
                    
                    if (!updateDrivenByServer) {
                        //update-now record
                        recordUpdateResult(getApplicationContext(), UpdateResult2.FAILURE);
                        
                        //UpdateRecord    
                        UpdateRecordDao.insertUpdateRecord(getApplicationContext(), 2, getUpdateResultText(getApplicationContext(), 7));
                    }
                    
                    // Same notification value as the network-error branch in onPostExecute.
                    UpdateNotifier.showUpdateNotification(getApplicationContext(), 3);
                    startUpdateResultDialog();
                    finish();
                    
                } else {
                    Log.w(LOG_TAG, "before setNetworkStatus");
                    // Marks the network as reachable for the result dialog. KEY_AU_STATUS is set
                    // to "Running" before the task starts, and clearUpdateFlag in onPostExecute
                    // sets it back to "Quit".
                    ScanSession.setActive(true);
                    setUpdateRunning();

                    Log.w(LOG_TAG, "before UpdateTask().execute");
                    // The native calls run in doInBackground; onPostExecute runs on the UI thread
                    // when they return.
                    UpdateTask updateTask = new UpdateTask();
                    updateTask.execute();
                }
            }

            // Runs on every path past the duplicate check, including those that already called
            // finish(). Any exception from showing the dialog is printed and ignored.
            try {
                MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(R.string.update);
                dialog.show(getSupportFragmentManager(), "dialog");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void cancelUpdate() {
        // Calls the static native cancel; a non-zero return is only logged. Both the dialog's
        // button and the back key call this.
        if (TmmsAntiMalwareJni.cancelUpdate() != 0) {
            Log.e(LOG_TAG, "cancelUpdate ERROR!");
        }
    }
    
    private void showScanConflictDialog() {
        // Starts the shared conflict activity by class name; type 1 marks a clash with a scan.
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext().getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", 1);
        startActivity(intent);
    }
    
    private void showManualUpdateConflictDialog() {
        Intent intent = new Intent();
        intent.setClassName(getApplicationContext().getPackageName(),
                "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        // Same activity as the scan conflict; type 4 marks a clash with another update.
        intent.putExtra("Au_Scan_Conflict_Type", 4);
        startActivity(intent);
    }
    
    /**
     * Progress dialog whose single button cancels the update. Its lifetime is tied to the
     * activity's, because detaching it finishes the host.
     */
    public static class MyAlertDialogFragment extends SherlockDialogFragment {

        public static MyAlertDialogFragment newInstance(int title) {
            MyAlertDialogFragment frag = new MyAlertDialogFragment();
            Bundle args = new Bundle();
            // The title resource is kept in the arguments so it survives when the fragment is
            // re-created.
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onDetach() {
            super.onDetach();
            // Finishes the host whenever the fragment is detached, so closing the dialog in any
            // way ends the activity.
            getActivity().finish();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View updatingView = factory.inflate(R.layout.dialog_updating, null);

            return new AlertDialog.Builder(getActivity()).setView(updatingView)
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            ((TmmsUpdateActivity) getActivity()).cancelUpdate();
                            getActivity().finish();
                        }
                    }).create();
        }
    }

    private void recordUpdateResult(Context context, UpdateResult2 result) {
        // Writes one MANUAL_UPDATE_RESULT event to the system log, with value 0 for FINISHED, 1
        // for FAILURE and 2 for CANCEL. The null check skips the insert when getEventLog returns
        // null.
        SystemLogStore systemLogStore = new SysLogRW(context);
        String sysLogEvent = null;
        switch (result) {
        case FINISHED:
            sysLogEvent = SysLogHelper.getEventLog(SysLogHelper.SysLogEvent.MANUAL_UPDATE_RESULT, 0, context);
            break;
        case FAILURE:
            sysLogEvent = SysLogHelper.getEventLog(SysLogHelper.SysLogEvent.MANUAL_UPDATE_RESULT, 1, context);
            break;
        case CANCEL:
            sysLogEvent = SysLogHelper.getEventLog(SysLogHelper.SysLogEvent.MANUAL_UPDATE_RESULT, 2, context);
            break;
        }
        if (sysLogEvent != null) {
            systemLogStore.insertLog(sysLogEvent);
        }
    }

    private void startUpdateResultDialog() {
        Intent i = new Intent();
        // Otherwise "logresult" carries ScanSession.packageName, which both callers have set to
        // the pattern version.
        if (errorCode == 6) {
            i.putExtra("logresult", getUpdateResultText(getApplicationContext(), 2));
        } else {
            i.putExtra("logresult", ScanSession.packageName);
        }

        // Passes whether the network check in onCreate succeeded, as stored in ScanSession.
        if (ScanSession.isActive()) {
            i.putExtra("network status", true);
        } else {
            i.putExtra("network status", false);
        }

        i.setClass(getApplicationContext(), UpdateResultDialog.class);
        this.startActivity(i);
    }

    /**
     * Makes one update attempt against one address. A getUpdateInfo result of -1 means an update
     * is needed, so storage is checked and the native update runs. -2 and -3 become 4, -4 becomes
     * 7, and any other value passes through unchanged. Then toUpdateResultCode maps the value, so
     * -2 ends as code 1 (no update needed) and -4 as code 2 (failure text).
     */
    public static int runUpdate(Context c, String address, String host, int port, String usr, String pass, int flg,
            int version, String path, String style) {
        Log.d(LOG_TAG, "doInBackground, auAddress = " + address + " " + style + " oldVersion = " + version);

        int ret = TmmsAntiMalwareJni.getUpdateInfo(host, port, usr, pass, flg, address, version, path, TmmsAntiMalwareJni.getAuPath(), style);
        Log.d(LOG_TAG, "doInBackground, getUpdateInfo, ret = " + ret);

        if (ret == -1) {

            Log.d(LOG_TAG, style + "need to do update");

            long size = TmmsAntiMalwareJni.getPatternSize();
            Log.d(LOG_TAG, "size = " + size);

            File dataDirectory = Environment.getDataDirectory();
            StatFs statFs = new StatFs(dataDirectory.getPath());
            long blockSize = statFs.getBlockSize();
            Log.d(LOG_TAG, "blockSize = " + blockSize);

            long availableBlocks = statFs.getAvailableBlocks();
            Log.d(LOG_TAG, "availableBlocks = " + availableBlocks);

            // Both factors are long, so the product cannot overflow int on large partitions.
            long storageSize = blockSize * availableBlocks;
            Log.d(LOG_TAG, "freeStorage = " + storageSize + ", need size = " + size * 5);

            final int needRomSize = 5;

            // Free space must be at least five times the pattern size. For example, a
            // 20,000,000-byte pattern needs 100,000,000 bytes; with 4096-byte blocks and 20,000
            // free blocks there are 81,920,000, so ret becomes 16, which maps to code 5, the
            // limited-storage text.
            if (storageSize < size * needRomSize) {
                Log.w(LOG_TAG, "Not enough storage is available to update pattern." + "(" + storageSize + ")");
                ret = 16;
            } else {
                ret = TmmsAntiMalwareJni.update(host, port, usr, pass, flg, address, version, TmmsAULibPrepare.buildUserAgent(), path,
                        TmmsAntiMalwareJni.getAuPath(), style);
            }

        } else if (ret == -2 || ret == -3) {
            ret = 4;
        } else if (ret == -4) {
            ret = 7;
        }

        // The native error message is only logged.
        String message = TmmsAntiMalwareJni.getErrorMessage();

        Log.d(LOG_TAG, "doInBackground, update over! ret = " + ret + ", auMessage = " + message);

        return toUpdateResultCode(ret);
    }

    /**
     * Tries addresses in a chain: 100 uses the active update URL, 200 the backup URL, and 300 the
     * proxy host. Any result other than 0 or 1 moves on to the next step, and the result of step
     * 300 is returned as it is. For example, a network failure at 100 and a failure at 200 end
     * with whatever 300 returns. An unknown fallbackCode returns -1 without any native call.
     */
    public static int runUpdateWithProxyFallback(int fallbackCode, Context c, String host, int port, String usr,
            String pass, int flg, int version, String path, String style) {

        int ret = -1;
        switch (fallbackCode) {
        case 100:
            String activeUpdateUrl = ProxyInformation.getActiveUpdateUrl();
            // A null address is passed to the native layer as "NA".
            if (activeUpdateUrl == null)
                activeUpdateUrl = "NA";
            ret = runUpdate(c, activeUpdateUrl, host, port, usr, pass, flg, version, path, style);

            if (ret != 0 && ret != 1) {
                ret = runUpdateWithProxyFallback(200, c, host, port, usr, pass, flg, version, path, style);
            }

            break;
        case 200:
            String backupUrl = ProxyInformation.getBackupActiveUpdateUrl();
            if (backupUrl == null)
                backupUrl = "NA";
            ret = runUpdate(c, backupUrl, host, port, usr, pass, flg, version, path, style);

            if (ret != 0 && ret != 1) {
                ret = runUpdateWithProxyFallback(300, c, host, port, usr, pass, flg, version, path, style);
            }

            break;
        case 300:
            String hostname = ProxyInformation.getProxyHost();
            if (hostname == null)
                hostname = "NA";
            ret = runUpdate(c, hostname, host, port, usr, pass, flg, version, path, style);
            break;

        }
        return ret;
    }

    private boolean isScanRunning() {
        // Counts as running only when a status in preferences says "Running", the current scan
        // thread is alive, and that scan is a threat or privacy scan; other scan types never block
        // an update.
        boolean scanRunning = false;
        SharedPreferences prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String manualStatus = prefs.getString("KEY_MANUAL_SCAN_STATUS", "N/A");
        String realtimeStatus = prefs.getString("KEY_REALTIME_SCAN_STATUS", "N/A");
        
        if (manualStatus.equals("Running") || realtimeStatus.equals("Running")) {
            if (ScanThread.getCurrentInstance() == null || !ScanThread.getCurrentInstance().isAlive()) {
                Log.w(LOG_TAG, "Scan status is true but scan thread is dead.");
            } else {
                if (ScanThread.getCurrentInstance().isThreatScan() || ScanThread.getCurrentInstance().isPrivacyScan()) {
                    //only a privacy scan or threat scan counts as running
                    scanRunning = true;
                }
            }
        }
        
        return scanRunning;
    }

    private void reinitVsapi() {
        // Shuts down the loaded engine, if one is loaded, before preparing it again, so the new
        // pattern is loaded for on-demand scanning and for the real-time engine.
        if (antiMalwareJni.vscType != 0) {
            antiMalwareJni.quit(antiMalwareJni.vscType);
        }

        vsApiPrepare.prepare();

        TmmsAntiMalwareJni4RTScan instance = TmmsAntiMalwareJni4RTScan.getInstance();
        PrepareVSAPI4RTScan prepare4RTScan = new PrepareVSAPI4RTScan(instance, antiMalwareJni);
        prepare4RTScan.prepare();//reload pattern file
    }

    private void clearUpdateFlag() {
        // Resets the status only while it reads "Running". commit writes synchronously, so other
        // readers see "Quit" at once.
        prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String auStatus = prefs.getString("KEY_AU_STATUS", "N/A");
        Log.d(LOG_TAG, "Update status is " + auStatus);
        if (auStatus.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_AU_STATUS", "Quit");
            editor.commit();
        }
    }

    private boolean isUpdateRunning() {
        boolean ret = false;
        prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);

        String auRunning = prefs.getString("KEY_AU_STATUS", "N/A");
        if (auRunning.equals("Running")) {
            ret = true;
        }

        return ret;
    }

    private void setUpdateRunning() {
        prefs = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);

        String auRunning = prefs.getString("KEY_AU_STATUS", "N/A");
        // commit is synchronous, so the "Running" status is stored before UpdateTask starts.
        if (!auRunning.equals("Running")) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEY_AU_STATUS", "Running");
            editor.commit();
        }
    }

    /**
     * Its Long result is always null; the outcome travels through the outer fields instead.
     */
    private class UpdateTask extends AsyncTask<Void, Void, Long> {

        @Override
        protected Long doInBackground(Void... params) {
            Log.d(LOG_TAG, "enter UpdateTask doInBackground");

            Context c = getApplicationContext();

            String auProxy = ProxyInformation.resolveAuProxyHost(c);
            Log.d(LOG_TAG, "updatetask: get au proxy host: " + auProxy);
            
            int proxyPort = ProxyInformation.resolveAuProxyPort(c);
            Log.d(LOG_TAG, "updatetask: get au proxy port: "+ proxyPort);
            
            // An empty or null host becomes "NA", the same placeholder used for missing strings
            // across this file.
            if (auProxy == null || auProxy.isEmpty()) {
                auProxy = "NA";
            }
            
            // 0 tells the native layer not to use a proxy when no host was resolved or the port is
            // -1; otherwise 1.
            int proxyFlg = (auProxy == null || auProxy == "NA" || proxyPort == -1) ? 0 : 1;
            
            String usr = ProxyInformation.resolveAuProxyUsername(c);
            String pass = ProxyInformation.resolveAuProxyPassword(c);
            if (usr == null) {
                usr = "NA";
            }
            if (pass == null) {
                pass = "NA";
            }

            Log.d(LOG_TAG, "doInBackground, lastPatternVer = " + lastPatternVersion);
            // With no stored version string, 0 is sent as the old version.
            int oldVersion = 0;
            if (lastPatternVersion == null || lastPatternVersion.length() == 0) {
                Log.d(LOG_TAG, "Last Pattern Version is NULL or \"\"");
            } else {
                oldVersion = AvHelper.convertPatternVersion(lastPatternVersion);
            }
            
            String auAddress = null;

            Log.d(LOG_TAG, "before ProxyInformation.getAuAddress");
            
            // Used only for the log line; the addresses actually tried are fetched inside
            // runUpdateWithProxyFallback.
            auAddress = ProxyInformation.getProxyHost();
            Log.d(LOG_TAG, "updatetask: get au server address: " + auAddress);
                
            Log.d(LOG_TAG, "after ProxyInformation.getAuAddress");

            Log.d(LOG_TAG, "doInBackground, auProxy = " + auProxy + ", proxyFlg = " + proxyFlg);

            // Value 2 is the in-progress notification; onPostExecute replaces or cancels it.
            UpdateNotifier.showUpdateNotification(getApplicationContext(), 2);

            SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy");
            // Recorded before either update runs, whatever the result turns out to be.
            TmmsAntiMalwareJni.lastUpdateTime = df.format(new Date());

            // Update MarsSdk
            int marsCode = MarsSdkEngineManager.updatePattern();

            // The full chain starting at 100 is used only in default mode 2 with the proxy enabled
            // and a registered host other than the one named here; every other case tries only
            // step 300. The two patterns update one after the other with the same proxy settings,
            // and the mars update sends its own old version, path and style.
            if (AppConfig.getDefaultMode() == 2 && ProxyInformation.isProxyEnabled()
                    && !"ccs.pelsavio.com".equals(RegisterSharedPreferencesHandler.getHostName(TmmsUpdateActivity.this))) {
                // try the whole fallback chain, starting at 100
                messageIndex = runUpdateWithProxyFallback(100, TmmsUpdateActivity.this, auProxy, proxyPort, usr, pass, proxyFlg, oldVersion,
                        TmmsAntiMalwareJni.getPatternPath2(), TmmsAntiMalwareJni.style_au);
                marsUpdateResult = runUpdateWithProxyFallback(100, TmmsUpdateActivity.this, auProxy, proxyPort, usr, pass, proxyFlg, TmmsAntiMalwareJni.lastMarsVersion, TmmsAntiMalwareJni.getMarsPatternPath(), TmmsAntiMalwareJni.style_mars);
            } else {
                messageIndex = runUpdateWithProxyFallback(300, TmmsUpdateActivity.this, auProxy, proxyPort, usr, pass, proxyFlg, oldVersion,
                        TmmsAntiMalwareJni.getPatternPath2(), TmmsAntiMalwareJni.style_au);
                marsUpdateResult = runUpdateWithProxyFallback(300, TmmsUpdateActivity.this, auProxy, proxyPort, usr, pass, proxyFlg, TmmsAntiMalwareJni.lastMarsVersion, TmmsAntiMalwareJni.getMarsPatternPath(), TmmsAntiMalwareJni.style_mars);
            }
            
            // marsCode from MarsSdkEngineManager is only logged; marsUpdateResult drives the later
            // handling.
            Log.d(LOG_TAG, "marssdk pattern update complete, result code is " + marsCode);
            Log.d(LOG_TAG, "the last mxsdk pattern version is " + MarsSdkEngineManager.getPatternVersion());

            return null;
        }

        private void copyAuDumpFile(Context context) {
            // Copies the native update log to a "tmms" folder on external storage. Nothing is
            // copied when no storage is mounted or the log is missing, and any exception is
            // printed and ignored.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                try {
                    String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                            + "tmms";
                    File dirFile = new File(path);
                    if (!dirFile.isDirectory()) {
                        dirFile.mkdirs();
                    }
                    File tmuDumpFile = new File(context.getFilesDir().getParentFile().getAbsolutePath()
                            + "/Library/AU_Data/AU_Log/TmuDump.txt");
                    if (tmuDumpFile.exists()) {
                        InputStream in = new FileInputStream(tmuDumpFile);
                        FileOutputStream out = null;
                        try {
                            out = new FileOutputStream(path + "/TmuDump.txt");
                            byte[] buf = new byte[1444];
                            int count;
                            while ((count = in.read(buf)) != -1) {
                                out.write(buf, 0, count);
                            }
                        } finally {
                            // The nested finally closes the input even when closing the output
                            // throws.
                            try {
                                if (out != null) {
                                    out.close();
                                }
                            } finally {
                                in.close();
                            }
                        }
                    } else {
                        Log.d(LOG_TAG, "TmuDump file doesn't exist.");
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.d(LOG_TAG, "copyAuDumpFile: no sd card.");
            }
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.d(LOG_TAG, "onPostExecute");
            copyAuDumpFile(getApplicationContext());

            lastUpdateDate = new Date();

            Log.d(LOG_TAG, "messageIndex = " + messageIndex);
            if (messageIndex == 0) {
                Log.d(LOG_TAG, "Update successful!");

                // The engines must be reloaded before the version is read, so lastPatternVersion
                // reflects the new pattern.
                reinitVsapi();

                Log.d(LOG_TAG, "tmmsAntiMalwareJni.patternVersion = " + antiMalwareJni.patternVersion);

                lastPatternVersion = AvHelper.convertPatternVersion(antiMalwareJni.patternVersion);

                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.FINISHED);
                }
                
                UpdateNotifier.showUpdateNotification(getApplicationContext(), 0);
                saveUpdateTime();
                
            } else if (messageIndex == 1) {
                Log.d(LOG_TAG, "NO_UPDATE_NEEDED");
                UpdateNotifier.cancelUpdateNotification(getApplicationContext());
                
                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.FINISHED);
                }
                saveUpdateTime();
                
            } else if (messageIndex  == 3) {
                UpdateNotifier.cancelUpdateNotification(getApplicationContext());
                
                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.CANCEL);
                }
                
            } else if (messageIndex == 7) {
                Log.d(LOG_TAG, "NETWORK_ERROR");
                
                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.FAILURE);
                }
                UpdateNotifier.showUpdateNotification(getApplicationContext(), 3);
                
            } else if (messageIndex == 5) {
                Log.d(LOG_TAG, "UPDATE_NOT_MEMORY");
                
                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.FAILURE);
                }
                UpdateNotifier.showUpdateNotification(getApplicationContext(), 4);
            	
            } else {
                
                if (!updateDrivenByServer) {
                    //update-now log
                    recordUpdateResult(getApplicationContext(), UpdateResult2.FAILURE);
                }
                UpdateNotifier.showUpdateNotification(getApplicationContext(), 1);
            }
            
            //Mars Sdk
            if (marsUpdateResult == 0) {
                Log.d(LOG_TAG, "MarsBitmap Update successful!");
                try {
                    Utils.loadMarsPatterns(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (marsUpdateResult == 1) {
                Log.d(LOG_TAG, "MarsBitmap not need update");
            }
            
            if (!updateDrivenByServer) {
                //UpdateRecord
                UpdateRecordDao.insertUpdateRecord(getApplicationContext(), 2, getUpdateResultText(getApplicationContext(), messageIndex));
            }
            
            // sync scenario
            if (AppConfig.getDefaultMode() == 2 && ProxyInformation.isProxyEnabled()) {
                SharedFileControl.setLastUpdateResult(messageIndex);
                SharedFileControl.setScheduleStartDate(getCurrentTimeString());
                Log.d(LOG_TAG, "Do sync policy after pattern updated. Sync by manual.");
                Intent intent = new Intent();
                intent.setAction("com.pelsavio.tmmssuite.SYNC");
                intent.putExtra("SYNC_FROM", 1);
                sendBroadcast(intent, "com.pelsavio.tmmssuite.enterprise.permission.RECEIVER");
            }

            Log.d(LOG_TAG, "clearUpdateFlag");
            // The flag is cleared only after every record is written. finish() then leads to
            // onDestroy, which clears the static flag.
            clearUpdateFlag();
            ScanSession.setPackageName(lastPatternVersion);
            ScanSession.setStartTime(lastUpdateDate);
            ScanSession.setStatus(2);
            ScanSession.setSessionId(getUpdateResultText(getApplicationContext(), messageIndex));
            
            Log.d(LOG_TAG, "updateResultActivity4Consumer");
            startUpdateResultDialog();
            finish();
        }

        private void saveUpdateTime() {
            // Stores milliseconds since the epoch as a string; only results 0 and 1 call this.
            String currentDateTime = String.valueOf(lastUpdateDate.getTime());            
            ScanSettings scanSettings = new ScanSettings(getApplicationContext());
            scanSettings.setLastUpdateTime(currentDateTime);
            scanSettings.setLastPatternVersion(lastPatternVersion);
        }
    }

    public static String getCurrentTimeString() {
        // The US locale keeps the digits ASCII whatever the device locale is.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return df.format(new Date());
    }
    
    /**
     * Maps native and runUpdate results to app result codes. For example, 16 from the storage
     * check becomes 5, 4 (from -2 or -3) becomes 1, and 10 becomes 3. The listed network values
     * become 7, and every unlisted value becomes 4.
     */
    public static int toUpdateResultCode(int ret) {
        int code = -1;
        switch (ret) {
        case 0:
            code = 0;
            break;
        case 4:
            code = 1;
            break;
        case 7:
            code = 2;
            break;
        case 10:
            code = 3;
            break;
        case 11:
        case 26:
        case 28:
        case 29:
        case 36:
        case 37:
        case 38:
        case 39:
        case 40:
        case 41:
        case 44:
            code = 7;
            break;
        case 16:
            code = 5;
            break;
        default:
            code = 4;
        }
        return code;
        
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back asks the native layer to cancel while the flag is set, then finishes. Returning
        // true consumes every key event, back included.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (TmmsUpdateActivity.updateRunning == true) {
                cancelUpdate();
            }
            finish();
        }
        return true;
    }

}
