/*
 * Shows the summary of the last security scan: the file count, an overall verdict icon and text,
 * and three rows counting application, device and network risks, each leading to a detail screen.
 * onCreate binds the views and applies the theme. Each onResume stores fresh device states,
 * requeries the result cursors, and then refreshCounts redraws every count, icon and row listener.
 * The application total adds only the categories whose bits are set in ScanSettings.getScanType. A
 * scan-again button, shown only when the last scan did not complete, runs a series of checks
 * before handing over to ScanningActivity and closing this screen.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;
import com.pelsavio.tmmssuite.util.Utils;

public class SecurityScanResultActivity extends SherlockFragmentActivity {

    /**
     * The extra under this key becomes scanType. reloadCursors requeries only when bit 2 of that
     * value is set.
     */
    public static final String SCAN_TYPE_TAG = "SCAN_TYPE_TAG";
    private final static String LOG_TAG = LogTagUtil.getLogTag(SecurityScanResultActivity.class);
    
    private ScrollView rootScroll;
    
    private Button scanAgainButton;
    private View scanAgainLine;
    private View scanFileNumLine;

    private int fileNumber;
    private RelativeLayout warningLayout;
    private ImageView cloudImage;
    private ImageView warningIcon;
    private TextView warningText;
    private TextView threatNumTitle;
    private LinearLayout scanResultLayout;
    private RelativeLayout scanFileNumLayout;
    private RelativeLayout appRiskLayout;
    private RelativeLayout behaviorLayout;
    private RelativeLayout networkLayout;

    private ImageView malwareLine;
    private ImageView privacyLine;
    private ImageView vulnerabilityLine;
    private TextView scanNumText;
    private ImageView appRiskIcon;
    private ImageView behaviorIcon;
    private ImageView networkIcon;
    private TextView appRiskThreatNum;
    private TextView behaviorThreatNum;
    private TextView networkThreatNum;
    private ImageView appRiskExpand;
    private ImageView behaviorExpand;
    private ImageView networkExpand;

    MarsResultDataHelper resultHelper;
    Cursor appRiskCursor;
    Cursor behaviorCursor;
    Cursor networkCursor;
    Cursor virusCursor;
    private int scanType;
    private Context context;
    
    /**
     * These four codes are used only by updateStatusIcon. refreshCounts maps the database risk
     * values 3, 1 and 2 onto them.
     */
    private boolean securityOnly = false;
    private int interruptedStatus = 1;
    private int dangerStatus = 2;
    private int riskStatus = 3;
    private int safeStatus = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_scan_result);
        context = this;

        // Both extras default to 0 when absent. That leaves reloadCursors doing nothing and shows
        // "0" as the file count.
        scanType = getIntent().getIntExtra(SCAN_TYPE_TAG, 0);
        fileNumber = getIntent().getIntExtra("SCAN_FILE_NUMBER", 0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);                

        // bindViews must run first, because applyCloudTheme uses rootScroll and cloudImage.
        bindViews();
        applyCloudTheme();

        // securityOnly chooses between the two icon variants in updateStatusIcon.
        if(Utils.isSecurityOnly(this)) securityOnly = true;
        com.pelsavio.tmmssuite.enterprise.util.Utils.fixTileMode(findViewById(R.id.rootLayout));
        // settings has to exist before refreshCounts reads settings.getScanType. It does, because
        // onResume always runs after onCreate.
        settings = new ScanSettings(this);
    }

    /**
     * Security-only builds get a white background with the cloud image shown; all other builds get
     * a grey background with the image hidden.
     */
    private void applyCloudTheme() {
        if(!Utils.isSecurityOnly(this)) {
            rootScroll.setBackgroundColor(Color.parseColor("#eeeeee"));
            cloudImage.setVisibility(View.GONE);
        } else {
            rootScroll.setBackgroundColor(Color.parseColor("#ffffff"));
            cloudImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Any value other than the four status codes leaves the current icon unchanged.
     */
    private void updateStatusIcon(int type) {
        Resources res = getResources();
        if(type == interruptedStatus) {
            if(!securityOnly) {
                warningIcon.setImageDrawable(res.getDrawable(R.drawable.icon_interrupted_mdm));
            } else {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_interrupted_security_only));
            }
        } else if(type == dangerStatus) {
            if(!securityOnly) {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_dangers_mdm));
            } else {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_dangers_security_only));
            }
        } else if(type == riskStatus) {
            if(!securityOnly) {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_risks_mdm));
            } else {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_risks_security_only));
            }
        } else if(type == safeStatus) {
            if(!securityOnly) {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_looking_good_mdm));
            } else {
                warningIcon.setImageDrawable(res
                        .getDrawable(R.drawable.icon_looking_good_security_only));
            }
        }
    }

    /**
     * Requeries all four result cursors, takes their row counts, and redraws the summary from
     * those counts plus the debug and network risk counts from SecurityUtil.
     */
    private void refreshCounts() {
        closeCursors();
        appRiskCursor = resultHelper.queryPrivacyRisks();
        behaviorCursor = resultHelper.queryVulnerabilityRisks();
        networkCursor = resultHelper.queryRepackedApps();
        virusCursor = DetectedVirusDateHelper.getInstance(getApplicationContext()).getQueryCursor(true);

        int appRiskCount = appRiskCursor.getCount();
        int behaviorCount = behaviorCursor.getCount();
        int networkCount = networkCursor.getCount();
        int malwareCount = virusCursor.getCount();

        scanNumText.setText("" + fileNumber);
        // The scan-again controls start hidden on every refresh. Only the interrupted branch below
        // shows them again.
        scanAgainButton.setVisibility(View.GONE);
        scanAgainLine.setVisibility(View.GONE);

        int securityScanType = settings.getScanType();
        Log.d(LOG_TAG, "securityScanType is " + securityScanType);
        // Only the result categories enabled in the scan type bit mask are counted
        int appCount = 0;
        // For example, a scan type of 5 (bits 1 and 4) with 2 detected viruses and 3 vulnerability
        // risks gives appCount 5. Privacy risks and repacked apps are left out of the total.
        if ((securityScanType & 1) != 0) {
            appCount += malwareCount;
        }
        if ((securityScanType & 2) != 0) {
            appCount += appRiskCount;
        }
        if ((securityScanType & 4) != 0) {
            appCount += behaviorCount;
        }
        if ((securityScanType & 8) != 0) {
            appCount += networkCount;
        }
        // Final copies are needed so the anonymous click listeners below can capture the counts.
        final int txtCount = appCount;
        
        final int debugRiskNum = SecurityUtil.countDebugRisks(context);
        final int networkRiskNum = SecurityUtil.countNetworkRisks(context);

        // When all three totals are zero, the whole result section is hidden instead of showing
        // three safe rows.
        if(appCount <= 0 && debugRiskNum <=0 && networkRiskNum <=0) {
            scanResultLayout.setVisibility(View.GONE);
        } else {
            scanResultLayout.setVisibility(View.VISIBLE);

            // Each row follows the same rule: zero shows the safe icon and hides the number, while
            // a positive count shows the number and an arrow icon.
            if(appCount <= 0){
                appRiskIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
                appRiskThreatNum.setVisibility(View.GONE);
            } else {
                appRiskThreatNum.setText(appCount + "");
                appRiskThreatNum.setVisibility(View.VISIBLE);
                appRiskIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
            }

            if(debugRiskNum <=0){
                behaviorIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
                behaviorThreatNum.setVisibility(View.GONE);
            }else{
                behaviorThreatNum.setText(debugRiskNum + "");
                behaviorThreatNum.setVisibility(View.VISIBLE);
                behaviorIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
            }

            if(networkRiskNum <=0){
                networkIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
                networkThreatNum.setVisibility(View.GONE);
            }else{
                networkThreatNum.setText(networkRiskNum + "");
                networkThreatNum.setVisibility(View.VISIBLE);
                networkIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
            }
        }

        // An unsuccessful last scan takes precedence over the database verdict. It shows the
        // interrupted state, offers scan again, and hides the file count row.
        if (!new ScanSettings(getApplicationContext()).isLastScanSuccess()) {
            Log.d(LOG_TAG, "last scan security status is cancel");
            updateStatusIcon(interruptedStatus);
            warningText.setText(getString(R.string.scan_interrupted));
            warningText.setTextColor(getResources().getColor(R.color.scan_interrupt));
            scanAgainButton.setVisibility(View.VISIBLE);
            scanAgainLine.setVisibility(View.VISIBLE);
            scanFileNumLayout.setVisibility(View.GONE);
            scanFileNumLine.setVisibility(View.GONE);
        } else {
            // A risk status of 3 maps to danger, 1 to safe and 2 to risk. Any other value leaves
            // the icon and text as they already were.
            int status = ScanResultDatabaseHelper.getInstance(getApplicationContext()).getRiskStatus();
            if(status == 3) {
                updateStatusIcon(dangerStatus);
                warningText.setText(getString(R.string.dangerous));
                warningText.setTextColor(getResources().getColor(R.color.dangers));
            } else if(status == 1) {
                updateStatusIcon(safeStatus);
                warningText.setText(getString(R.string.looking_good));
                warningText.setTextColor(getResources().getColor(R.color.protect));
            } else if(status == 2) {
                updateStatusIcon(riskStatus);
                warningText.setText(getString(R.string.at_risk));
                warningText.setTextColor(getResources().getColor(R.color.risk));
            }
        }

        // The listeners are replaced on every refresh, so they always test the latest counts.
        // Tapping a row whose count is zero does nothing.
        appRiskLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 < txtCount) {
                    Intent intent = new Intent(context, ApplicationRiskActivity.class);
                    startActivity(intent);
                }
            }
        });

        behaviorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 < debugRiskNum) {
                    Intent intent = new Intent(context, SecurityRiskActivity.class);
                    // These extra values are the exact strings SecurityRiskActivity compares to
                    // choose its title and rows.
                    intent.putExtra("Security Type", "Usb Debug");
                    startActivity(intent);
                }
            }
        });

        networkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (0 < networkRiskNum) {
                    Intent intent = new Intent(context, SecurityRiskActivity.class);
                    intent.putExtra("Security Type", "Network Protection");
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "SecurityScanResultActivity onResume:");
        // Device states are stored before counting, so a change made in system settings is
        // reflected when this screen resumes. The cursors are reloaded before refreshCounts reads
        // them.
        SecurityUtil.saveDevelopmentState(context);
        SecurityUtil.saveAdbState(context);
        SecurityUtil.checkRootAsync(context);
        // Passing true prunes stale records before the requery, and this happens only when
        // scanType has bit 2 set.
        reloadCursors(true);
        refreshCounts();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        // Closes whichever cursors the fields hold at this point, skipping any that are null.
        if (appRiskCursor != null) {
            appRiskCursor.close();
        }

        if (behaviorCursor != null) {
            behaviorCursor.close();
        }

        if (networkCursor != null) {
            networkCursor.close();
        }

        if (virusCursor != null) {
            virusCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and returns true; other items go to the superclass.
        if(item.getItemId() == android.R.id.home) {
            finish();
        }else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void bindViews() {
        rootScroll = (ScrollView) findViewById(R.id.root);
        scanAgainButton = (Button) findViewById(R.id.scanAgain);
        scanAgainLine = (View) findViewById(R.id.scanAgainLine);
        scanFileNumLine = (View) findViewById(R.id.scanFileNumLayoutLine);

        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in a fixed order (expired license, AU running, scan running, no
                // network) and the first one that matches wins. Only when none match does a manual
                // scan start.
                if(LicenseStatus.isLicenseExpired(getApplicationContext())){
                    Log.d(LOG_TAG, "License expired, privacy scan is disabled");
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.license_expired_warning);
                    args.putInt("message", R.string.privacy_scan_disabled);
                    showDialog(args);
                } else if(isAuScanning()){
                    Log.d(LOG_TAG, "Yes,ManualScanConflictWithAU.");
                    showConflictDialog(2/*ManualScanConflictWithAU*/);
                } else if(isScanRunning()) {
                    showConflictDialog(7);
                } else if (!Utils.isNetworkConnected(getApplicationContext())) {
                    // Without a network connection, NetworkAlert4Cloud is started for a result
                    // with request code 0, and no scan begins.
                    Intent intent = new Intent();
                    intent.setClass(getApplicationContext(),
                            NetworkAlert4Cloud.class);
                    startActivityForResult(intent, 0);
                } else {
                    // Pending manual-scan notifications are cancelled before a new scan is
                    // started.
                    ManualScanNotification.cancelNotifications(getApplicationContext());
                    Log.d(LOG_TAG, "No, no conflict,startActivity:manualScanActivity.");
                    startManualScan();
                }
            }

        });

        warningLayout = (RelativeLayout) findViewById(R.id.securityWarningLayout);
        warningIcon = (ImageView) findViewById(R.id.securityWarningIcon);
        cloudImage = (ImageView) findViewById(R.id.cloudImage);
        warningText = (TextView) findViewById(R.id.securityWarningText);
        threatNumTitle = (TextView) findViewById(R.id.ThreatNumTitle);
        scanResultLayout = (LinearLayout) findViewById(R.id.scanResultLayout);
        scanFileNumLayout = (RelativeLayout) findViewById(R.id.scanFileNumLayout);
        appRiskLayout = (RelativeLayout) findViewById(R.id.applicationRiskResultLayout);
        behaviorLayout = (RelativeLayout) findViewById(R.id.behaviorAnomalyResultLayout);
        networkLayout = (RelativeLayout) findViewById(R.id.networkProtectionResultLayout);

        malwareLine = (ImageView) findViewById(R.id.line_malware);
        privacyLine = (ImageView) findViewById(R.id.line_privacy);
        vulnerabilityLine = (ImageView) findViewById(R.id.line_vulnerability);

        scanNumText = (TextView) findViewById(R.id.securityScanNum);
        appRiskIcon = (ImageView) findViewById(R.id.applicationRiskResultIcon);
        behaviorIcon = (ImageView) findViewById(R.id.behaviorAnomalyResultIcon);
        networkIcon = (ImageView) findViewById(R.id.networkProtectionResultIcon);

        appRiskThreatNum = (TextView) findViewById(R.id.applicationRiskThreatNum);
        behaviorThreatNum = (TextView) findViewById(R.id.behaviorAnomalyThreatNum);
        networkThreatNum = (TextView) findViewById(R.id.networkProtectionThreatNum);

        appRiskExpand = (ImageView) findViewById(R.id.applicationRiskResultExpand);
        behaviorExpand = (ImageView) findViewById(R.id.behaviorAnomalyResultExpand);
        networkExpand = (ImageView) findViewById(R.id.networkProtectionResultExpand);

        resultHelper = MarsResultDataHelper.getInstance(getApplicationContext());
        // The cursors are queried here once, so the fields hold cursors before the first onResume
        // requeries them.
        appRiskCursor = resultHelper.queryPrivacyRisks();
        behaviorCursor = resultHelper.queryVulnerabilityRisks();
        networkCursor = resultHelper.queryRepackedApps();
        virusCursor = DetectedVirusDateHelper.getInstance(getApplicationContext()).getQueryCursor(true);

        getSupportActionBar().setTitle(R.string.security_scan_result);
        resultHelper = MarsResultDataHelper.getInstance(getApplicationContext());

    }

    /**
     * With bit 2 of scanType set, this optionally prunes stale records and then requeries all four
     * cursors; otherwise the fields are left unchanged.
     */
    private void reloadCursors(boolean cleanUp) {
        if ((scanType & 2) != 0) {
            if (cleanUp) {
                MarsResultDataHelper.getInstance(getApplicationContext()).cleanUpStaleRecords(getApplicationContext());
            }

            closeCursors();
            appRiskCursor = MarsResultDataHelper.getInstance(getApplicationContext()).queryPrivacyRisks();
            behaviorCursor = MarsResultDataHelper.getInstance(getApplicationContext()).queryVulnerabilityRisks();
            networkCursor = MarsResultDataHelper.getInstance(getApplicationContext()).queryRepackedApps();
            virusCursor = DetectedVirusDateHelper.getInstance(getApplicationContext()).getQueryCursor(true);
        }
    }

    private void closeCursors() {
        if (appRiskCursor != null) {
            appRiskCursor.close();
        }
        if (behaviorCursor != null) {
            behaviorCursor.close();
        }
        if (networkCursor != null) {
            networkCursor.close();
        }
        if (virusCursor != null) {
            virusCursor.close();
        }
    }

    /**
     * These keys are read from the "SCAN_AU_SHARED" preferences and compared with "Running". A
     * missing key reads as "N/A".
     */
    private static final String AU_SHARED_PREFERENCES = "SCAN_AU_SHARED";
    private static final String KEY_AU_SCAN_CONFLICT_STATUS = "KEY_AU_STATUS";
    private static final String KEY_MANUAL_SCAN_STATUS = "KEY_MANUAL_SCAN_STATUS";
    private static final String KEY_REALTIME_SCAN_STATUS = "KEY_REALTIME_SCAN_STATUS";
    private static final String SCAN_STATUS_RUNNING = "Running";
    /**
     * Returns true only when the stored AU status is exactly "Running"; any other value is logged
     * and treated as idle.
     */
    private boolean isAuScanning() {
        boolean isAuScanning = false;
        SharedPreferences prefs = getSharedPreferences(AU_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String ret = prefs.getString(KEY_AU_SCAN_CONFLICT_STATUS, "N/A");
        if (ret.equals(SCAN_STATUS_RUNNING)) {
            isAuScanning = true;
            Log.w(LOG_TAG, "AU is running when we want to start manual scan, quit manual scan");
        } else {
            Log.d(LOG_TAG, "AU status is " + ret);
        }
        return isAuScanning;
    }

    private boolean isScanRunning() {
        boolean isScanRunning = false;
        SharedPreferences prefs = getSharedPreferences(AU_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // Reads the manual and real-time scan status strings from the same preferences, with "N/A"
        // for missing keys.
        String manualScanStatus = prefs.getString(KEY_MANUAL_SCAN_STATUS, "N/A");
        String realTimeScanStatus = prefs.getString(KEY_REALTIME_SCAN_STATUS, "N/A");
        if ((manualScanStatus.equals(SCAN_STATUS_RUNNING)
                || realTimeScanStatus.equals(SCAN_STATUS_RUNNING))
                && ScanThread.getCurrentInstance() != null) {
            // a running scan is reported as a conflict
            isScanRunning = true;
        }
        return isScanRunning;
    }

    private void startManualScan() {
        // A manual scan uses the non-full scan type.
        startScanning(false);
    }

    private ScanSettings settings = null;

    /**
     * Starts the scanning activity and closes this one.
     */
    private void startScanning(boolean isFullScan) {
        // The flag is set before ScanningActivity launches, so that activity starts a scan when it
        // opens.
        ScanningActivity.needStartScan = true;

        // A full scan gives 2 and any other scan gives 3. The SD card switch then ORs in 4, so a
        // manual scan with it on gives 7 and a full scan gives 6.
        int scanType = 2;
        if (!isFullScan)
            scanType = 3;

        if (new ScanSettings(getApplicationContext()).isSdcardSwitch()) {
            scanType |= 4;
        }

        // The type is handed over through a static setter before the activity starts, not through
        // the intent.
        ScanningActivity.setScanType(scanType, 1);
        Intent intent = new Intent(getApplicationContext(),
                ScanningActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing ScanningActivity in the task and removes
        // the activities above it. This screen then finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    private void showDialog(Bundle args) {
        try {
            // Any exception while showing the dialog is printed and dropped, for example the
            // IllegalStateException that FragmentManager throws after state has been saved.
            TmmsDialogFragment.newInstance(args).show(getSupportFragmentManager(), "dialog");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void showConflictDialog(int conflictType) {
        Intent dialogIntent = new Intent();
        // The conflict dialog activity is kept out of the recent tasks list.
        dialogIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        dialogIntent
                .setClassName(
                        getApplicationContext().getPackageName(),
                        "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");

        // The conflict type is passed under this extra name: 2 for the AU conflict, as the call
        // site notes, and 7 from the running-scan branch.
        dialogIntent.putExtra("Au_Scan_Conflict_Type", conflictType);
        startActivity(dialogIntent);
    }
}
