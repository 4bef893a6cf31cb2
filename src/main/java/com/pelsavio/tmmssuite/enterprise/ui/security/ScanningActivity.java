/*
 * Drives the live progress screen for a security scan by registering as the ScanUIInterface
 * listener of a shared ScanThread. onCreate either starts a new scan, when a caller set the static
 * needStartScan flag, or attaches to the thread that is already current. The thread's callbacks
 * copy counters into fields and post a message to ScanHandler, which updates the ring, percent and
 * file views on the thread that created it. Cancelling disables the button and shows a wait dialog
 * until an end status arrives. finishScan then unregisters, opens the result screen unless
 * cancelFlag is set, and closes this screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.scan.ScanUIInterface;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.support.ArcImageView;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ScanningActivity extends SherlockFragmentActivity
        implements ScanUIInterface {
    
    private static final String LOG_TAG = LogTagUtil.getLogTag(ScanningActivity.class);
    /**
     * Message codes posted by the listener callbacks to ScanHandler; each one maps to a single UI
     * action in handleMessage.
     */
    private static final int UI_SCAN_CANCELED = -1;
    private static final int UI_SCAN_PROGRESS_CHANGED = 2;
    private static final int UI_SCAN_FINISHED = 3;
    private static final int UI_SCAN_ERROR_STOPPED = 4;
    private ScanHandler handler;
    
    public static final String EXTRA_SCAN_TYPE = "SCAN_TYPE_TAG";
    public static final String EXTRA_SCAN_FILE_NUMBER = "SCAN_FILE_NUMBER";
    
    /**
     * Single-bit values, so ScanResultActivity can test each kind with a bitwise AND.
     */
    public static final int SCAN_TYPE_MALWARE = 0x01;
    public static final int SCAN_TYPE_PRIVACY = 0x02;
    /**
     * Static so that values set by setScanType before launch survive into startOrAttachScan and
     * finishScan. scanTypeFlag defaults to 1, the malware bit.
     */
    private static int scanTypeValue = 0;
    private static int scanTypeFlag = 1;
    
    /**
     * Written by the scan callbacks, then read by updateProgressUI and finishScan when the handler
     * runs.
     */
    private int progressValue = 0;
    private String currentFileName = null;
    private String scanTypeName = "";
    private int fileCount = 0;
    private int infectedCount = 0;
    private int riskCount = 0;
    private int privacyCount = 0;
    private int appRiskCount = 0;
    
    // widget used in this activity.
    private ArcImageView ringProgress = null;
    private TextView scanTypeView;
    private TextView fileNameView;
    private TextView totalScanFileView;
    private TextView percentView;
    private Button cancelButton;
    private ScanThread scanThread = null;
    private LinearLayout scanNumberLayout;
    private ProgressDialog progressDialog = null;
    /**
     * Static flags shared with callers. needStartScan asks the next onCreate to start a scan. A
     * true cancelFlag makes an attach go straight to the end, and makes finishScan skip the result
     * screen.
     */
    public static boolean cancelFlag = false;
    public static boolean needStartScan = false;
    
    private ImageView sparkleImage;
    private Animation sparkleAnimation;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.security_scan_type);
        setContentView(R.layout.activity_scanning);

        initViews();
        
        // Runs after initViews, because the callbacks it can trigger post through handler, which
        // initViews creates.
        startOrAttachScan();
        
        sparkleImage = (ImageView) findViewById(R.id.animationSparkle);
        sparkleAnimation = AnimationUtils.loadAnimation(this, R.anim.circular_sparkle);
        sparkleImage.setAnimation(sparkleAnimation);
        
        Utils.fixTileMode(findViewById(R.id.rootLayout));
    }

    /**
     * A static nested class that keeps an explicit activity reference. Its no-arg Handler
     * constructor binds it to the looper of the thread running initViews, which is the main thread
     * because initViews is called from onCreate.
     */
    static class ScanHandler extends Handler {

        private ScanningActivity activity;
        
        public ScanHandler(ScanningActivity a){
            super();
            activity = a;
        }

        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Posted for the INIT status: resets the percent text to 0% and restarts the
                // sparkle animation.
                case UI_SCAN_CANCELED:
                    activity.percentView.setText(String.format("%d", 0)+ "%");
                    activity.sparkleAnimation.start();
                    
                    break;
                case UI_SCAN_PROGRESS_CHANGED:
                    activity.updateProgressUI();
                    break; 
                case UI_SCAN_FINISHED:
                    activity.finishScan();
                    break;
                // Shows a long toast, then ends the same way as a normal finish, so the result
                // screen still opens unless cancelFlag is set.
                case UI_SCAN_ERROR_STOPPED:
                    Toast toast = Toast.makeText(activity, R.string.privacy_error_stop, Toast.LENGTH_LONG);
                    toast.show();
                    activity.finishScan();
                    break;
                default:
                    break;
                
            }            
        }
        
    }
 
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(scanThread != null) {
            // Stops the shared thread from calling back into this destroyed activity.
            scanThread.unregUIInterface(this);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ){
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        
        // Returns true for every item, so items that don't match are consumed here and never reach
        // the superclass.
        return true;
    }


    /**
     * Must be called before a scan is started, because startOrAttachScan hands these stored values
     * to the thread only when it starts it.
     */
    public static void setScanType(int value, int Flag) {
        scanTypeValue = value;
        scanTypeFlag = Flag;
    }
    
    /**
     * Progress callback: takes a snapshot of the values, then posts UI_SCAN_PROGRESS_CHANGED so
     * the views are changed only on the handler's thread.
     */
    @Override
    public void refreshProgress(int progress, String file, int scanedFile ,
            int virusCount, int risksCount, int privacyCount, int appRiskCount,
            String threatType, String uiFrom) {
        
        this.progressValue = progress;
        this.currentFileName = file;
        this.fileCount = scanedFile;
        this.infectedCount = virusCount;
        this.riskCount = risksCount;
        this.privacyCount = privacyCount;
        this.appRiskCount = appRiskCount;
        
        handler.sendEmptyMessage(UI_SCAN_PROGRESS_CHANGED);
        this.scanTypeName = uiFrom;
    }


    /**
     * Status callback: the counts are stored for every status, but a message is posted only for
     * INIT, FINISHED and ERROR_STOPPED.
     */
    @Override
    public void refreshUI(ScanThread.ScanStatus status, int scannedFileCount,
            int virusCount, int riskCount, int privacyCount, int appRiskCount) {
        
        this.infectedCount = virusCount;
        this.fileCount = scannedFileCount;
        this.riskCount = riskCount;
        this.privacyCount = privacyCount;
        this.appRiskCount = appRiskCount;
        
        if (status == ScanThread.ScanStatus.INIT) {
            handler.sendEmptyMessage(UI_SCAN_CANCELED);
        }
        
        if (status == ScanThread.ScanStatus.FINISHED) {
            handler.sendEmptyMessage(UI_SCAN_FINISHED);
        }
        
        if (status == ScanThread.ScanStatus.ERROR_STOPPED) {
            handler.sendEmptyMessage(UI_SCAN_ERROR_STOPPED);
        }
        
     }     
    
    
    private void initViews() {

        handler = new ScanHandler(this);

        ringProgress = (ArcImageView)findViewById(R.id.ringProgress);
        scanTypeView = (TextView) findViewById(R.id.scan_type);
        fileNameView = (TextView) findViewById(R.id.scan_file_name);       
        totalScanFileView = (TextView) findViewById(R.id.total_scan_file);
        scanNumberLayout = (LinearLayout) findViewById(R.id.linearlayout_scan_number);
        percentView = (TextView) findViewById(R.id.scanning_bar_percent);
        cancelButton = (Button) findViewById(R.id.btn_scan_cancel);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                /*
                 * Ask the running scan to cancel; the scan thread
                 * then ends by itself.
                 */
                cancelFlag = true;
                // The scan is reached either through the thread attached at creation or, if none
                // was found then, through whichever ScanThread instance is current now.
                if (scanThread != null) {//scanThread initial in startOrAttachScan()                    
                    scanThread.cancelScan();
                } else {
                    if(ScanThread.getCurrentInstance() == null){
                        /*
                         * No scan is running any more,
                         * so leave without showing the waiting dialog
                         */
                        finishScan();
                        return;
                    }
                    ScanThread.getCurrentInstance().cancelScan();
                }
                Log.d(LOG_TAG, "Scan thread is interrupted.");
                // The button stays disabled and the wait dialog stays up until a FINISHED or
                // ERROR_STOPPED status leads to finishScan, which dismisses the dialog.
                cancelButton.setClickable(false);
                showWaitDialog();
            }
        });
    }

    private void updateProgressUI() {

        // Clamp the progress to 100
        if (progressValue > 100)
            progressValue = 100;
        // For example, a reported 130 shows as 100 on the ring and as 100% in the percent view.
        ringProgress.setProgress(progressValue);
        // While the application-risk phase has scanned no files yet, the initializing text is
        // shown instead of a file name. A null or empty file name leaves the previous text in
        // place.
        if (fileCount == 0 && scanTypeName.equals(getString(R.string.scan_application_risk))) {
            fileNameView.setText(R.string.scan_initializing);
        } else if (this.currentFileName != null && this.currentFileName.length() > 0) {
            this.fileNameView.setText(this.currentFileName);
        }

        this.percentView.setText(String.format("%d",progressValue)+"%");
        
        scanTypeView.setText(scanTypeName);    
        // The scanned-count row is visible only in the application-risk phase, which is recognised
        // by comparing the phase name with that string resource.
        if (scanTypeName.equals(getString(R.string.scan_application_risk))) {
            scanNumberLayout.setVisibility(View.VISIBLE);
        } else {
            scanNumberLayout.setVisibility(View.GONE);
        }
        
        this.totalScanFileView.setText(String.format("%d", fileCount));
                
    }

    
    private void startOrAttachScan(){

        // Puts the shared thread in foreground mode before it is either started or attached to.
        ScanThread.setRunBackground(false);
        ScanThread.setCupScanType(12);

        if (needStartScan) {


            // Cleared at once, so a recreated activity attaches to the running thread instead of
            // requesting another scan.
            needStartScan = false;
            scanThread = ScanThread.getInstance(getApplicationContext());
            scanThread.regUIInterface(this);

            // Only a thread that is not alive receives the stored scan type and is started. A live
            // thread that is not cancelled is asked to republish its progress, so the new screen
            // fills in at once.
            if (!scanThread.isAlive()) {

                Log.d(LOG_TAG, "scan init delete all");            
                scanThread.setScanType(scanTypeValue, scanTypeFlag);
                Log.d(LOG_TAG, "start scan");
                scanThread.start();
                
            } else {

                if (scanThread.isCancelled()) {
                    Log.d(LOG_TAG, "Scan cancelled");
                } else {
                    Log.d(LOG_TAG, "refresh progress");
                    scanThread.publishProgress();
                }

            }

        } else {
            // Attach path: no new scan was requested, so this only joins the current instance if
            // one exists. If there is none, the screen stays in its initial state.
            scanThread = ScanThread.getCurrentInstance();
            if(scanThread != null) {
                scanThread.regUIInterface(this);
                // A cancelled or ended scan goes straight to the result
                if (cancelFlag || !scanThread.isAlive()) {
                    scanThread.refreshUI(ScanThread.ScanStatus.FINISHED);
                } else {
                    scanThread.publishProgress();
                }
            } else {
                Log.d(LOG_TAG, "No ScanThread instance run.");
            }

        }
    }
    
    private void showWaitDialog() {

        // Built only once; a call while the dialog field is set does nothing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(ScanningActivity.this);
            progressDialog.setMessage(getResources().getString(
                    R.string.wait));
            progressDialog.setIndeterminate(true);
            // The dialog is not cancelable and its key listener consumes nothing, so the back key
            // cannot close it; only dismissWaitDialog does.
            progressDialog.setCancelable(false);
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface arg0, int arg1,
                        KeyEvent arg2) {
                    return false;
                }
            });
            // Any exception from show is swallowed, and progressDialog stays set, so
            // dismissWaitDialog still clears it later.
            try {
                progressDialog.show();
            } catch (Exception e) {
            }
        }
    }
    
    private void dismissWaitDialog() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                // The field is cleared whether or not dismiss succeeds, so a later showWaitDialog
                // builds a fresh dialog.
                progressDialog = null;
            } catch (Exception e) {
                progressDialog = null;
            }
        }
    }
    
    private void finishScan() {

        // Unregisters first, so no further callbacks post messages to an activity that is
        // finishing.
        if (scanThread != null) {
            scanThread.unregUIInterface(this); 
        }
        
        Log.d(LOG_TAG,
                "UI_ERROR_STOPPED_SHOW_RESULT, scan finish, IsCancelFlag: "
                        + cancelFlag);
        // When cancelFlag is set the result screen is skipped. Otherwise it receives scanTypeFlag
        // and fileCount, for example 1 and 250.
        if (!cancelFlag) {            
            Intent intent = new Intent(this, SecurityScanResultActivity.class);
            intent.putExtra(EXTRA_SCAN_TYPE, scanTypeFlag);
            intent.putExtra(EXTRA_SCAN_FILE_NUMBER, fileCount);
            startActivity(intent);
        }
        // The flag covers the one cancelled scan; the next scan opens its result screen again.
        cancelFlag = false;
        
        dismissWaitDialog();
        
        finish();
    }
    
}
