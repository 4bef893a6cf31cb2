/*
 * Drives the security scan screen: it shows how the last scan ended, counts the threats found,
 * lets the user start a new manual scan, and in security-only mode adds a sync bar and extra menu
 * items. onCreate binds the views and registers a broadcast receiver. onResume then rebuilds the
 * status header (refreshLastScanStatus), the three result rows (refreshThreatCounts) and the sync
 * time, so every return to the screen reads fresh state from ScanSettings, the result databases
 * and SecurityUtil. The scan button runs license, update-conflict and network checks before
 * handing off to ScanningActivity. Shared fields such as expandState and lastScanIcons tie the
 * header arrow to the expandable result list.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.db.ScanResultDatabaseHelper;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.antimalware.scan.ScanThread;
import com.pelsavio.tmmssuite.antimalware.ui.ManualScanNotification;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.policymanager.PolicySharedPreference;
import com.pelsavio.tmmssuite.enterprise.register.ui.EnrolmentActivity;
import com.pelsavio.tmmssuite.enterprise.ui.HistoryActivity;
import com.pelsavio.tmmssuite.enterprise.ui.ProxySettingFragment;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsAboutActivity;
import com.pelsavio.tmmssuite.enterprise.ui.TmmsDialogFragment;
import com.pelsavio.tmmssuite.enterprise.ui.wtp.WebThreatPolicyActivity;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.license.LicenseStatus;
import com.pelsavio.tmmssuite.security.SecurityUtil;
import com.pelsavio.tmmssuite.setting.ScanSettings;
import com.pelsavio.tmmssuite.util.LogTagUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class PrivacyScanActivity extends SherlockFragmentActivity {
    private static final String LOG_TAG = LogTagUtil.getLogTag(PrivacyScanActivity.class);

    private Button scanButton;

    private ImageView scanStatusIcon;
    private TextView scanStatusDesc;
    private TextView lastScanTime;

    private ImageView lastScanResult;
    private ImageView lastScanResultBg;

    private ScrollView scrollView;

    private int scanType;
    private int scanMode;
    /**
     * Holds the activity itself and is set first thing in onCreate; the click listeners, the
     * receiver and the refresh methods all read it, so none of them may run before onCreate.
     */
    private Context context;
    /**
     * Created in initViews with the application context; startManualScan reads only its SD card
     * switch from it.
     */
    private ScanSettings settings;

    //for scan result
    private View privacyLine;
    private View vulnerabilityLine;
    private View malwareLine;

    private RelativeLayout applicationRiskResultLayout;
    private RelativeLayout behaviorAnomalyResultLayout;
    private RelativeLayout networkProtectionResultLayout;

    private ImageView applicationRiskResultIcon;
    private ImageView behaviorAnomalyResultIcon;
    private ImageView networkProtectionResultIcon;
    
    private RelativeLayout syncBar;
    private LinearLayout lastScanLayout;
    
    private TextView lastSyncTimeText;
    private ImageView syncIcon;
    private Button syncButton;

    private RelativeLayout rootLayout;

    private LinearLayout currentScanLayout;
    
    private ImageView cloudImage;

    private TextView applicationRiskThreatNum;

    private TextView behaviorAnomalyThreatNum;

    private TextView networkProtectionThreatNum;

    private ImageView applicationRiskExpandIcon;

    private ImageView behaviorAnomalyExpandIcon;

    private ImageView networkProtectionExpandIcon;
    
    /**
     * Created as the last step of onCreate and read by refreshThreatCounts for the scan type
     * bitmask; onResume always follows onCreate, so it is set by then, but calling
     * refreshThreatCounts from inside onCreate before this line would dereference null.
     */
    private ScanSettings scanSetting = null;

    /**
     * This field and the four cursors below are reassigned on every refreshThreatCounts; only
     * their row counts are read.
     */
    MarsResultDataHelper marsResultHelper;

    Cursor riskAppCursor;
    
    Cursor behaviorCursor;
    
    Cursor networkCursor;
    
    Cursor detectedVirusCursor;
    
    /**
     * Used only to post the scroll in scrollToBottom, so the scroll runs on a later pass of the
     * main thread's message loop.
     */
    private Handler scrollHandler = new Handler();
    
    /**
     * Arrow drawables for the header toggle, indexed by expandState: slot 0 is the down arrow
     * shown when collapsed, slot 1 the up arrow shown when expanded. refreshLastScanStatus fills
     * both slots in grey, yellow or red to match the last result.
     */
    private int[] lastScanIcons = new int[2];
    
    /**
     * These two values double as indexes into lastScanIcons, so they must stay 1 and 0.
     */
    private int stateExpanded = 1;
    private int stateCollapsed = 0;
    
    /**
     * Starts collapsed. The header click flips it, and refreshThreatCounts resets it to collapsed
     * when nothing is found.
     */
    private int expandState = stateCollapsed;
    
    /**
     * Set in onCreate from the security-only mode check; updateScanStatusIcon uses it to pick the
     * security-only or mdm icon set, and onBackPressed uses it to decide whether to reopen
     * EnrolmentActivity.
     */
    private boolean securityOnly = false;
 
    /**
     * Status codes passed to updateScanStatusIcon; each one selects one pair of icons there.
     */
    private int statusNeverScan = 0;
    private int statusInterrupted = 1;
    private int statusDangers = 2;
    private int statusRisks = 3;
    private int statusLookingGood = 4;
    
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView must come before initViews because every findViewById call there depends
        // on it. initViews in turn must run before configureActionBar and updateRootBackground,
        // which use syncBar, scrollView, rootLayout and cloudImage.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_scan);

        context = this;        
        
        getSupportActionBar().setCustomView(R.layout.main_actionbar_title);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.security_scan);
        
        initViews();
        
        // Listens for the lock broadcast, which refreshes the sync time, and for the sync result
        // broadcast, which swaps the sync icon. onDestroy unregisters this receiver.
        IntentFilter statusIntentFilter = new IntentFilter();
        statusIntentFilter.addAction("com.pelsavio.tmmssuite.enterprise.UILock");
        statusIntentFilter.addAction("com.pelsavio.tmmssuite.enterprise.sync.result");
        registerReceiver(statusReceiver, statusIntentFilter);
        Utils.fixTileMode(findViewById(R.id.rootLayout));
        
        configureActionBar();
        updateRootBackground();
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
        	securityOnly = true;
        	Utils.checkUpdate(this);
        }
        
        scanSetting = new ScanSettings(this);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the full menu; onPrepareOptionsMenu then decides which items are visible.
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.privacy_scan_setting_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each findItem result is used without a null check, so every one of these ids must exist
        // in privacy_scan_setting_menu.
        MenuItem itemHistor = menu.findItem(R.id.itemHistory);
        MenuItem itemProxy = menu.findItem(R.id.itemProxy);
		MenuItem itemAbout = menu.findItem(R.id.itemAbout);
        MenuItem itemWRSPolicy = menu.findItem(R.id.item_wtp_policy);
        MenuItem itemUpdatePattern = menu.findItem(R.id.item_update_pattern);
        MenuItem itemtrustAPPlist = menu.findItem(R.id.item_trusted_apps);
        
        // The trusted apps item is hidden in both modes, so its case in onOptionsItemSelected can
        // only be reached if this line changes.
        itemtrustAPPlist.setVisible(false);
        
        // History, proxy, about and web threat policy appear only in security-only mode.
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
            itemHistor.setVisible(true);
            itemProxy.setVisible(true);
            itemAbout.setVisible(true);
            itemWRSPolicy.setVisible(true);
        } else {
            itemHistor.setVisible(false);
            itemProxy.setVisible(false);
            itemAbout.setVisible(false);
            itemWRSPolicy.setVisible(false);
        }
        
        // Pad the update pattern title with trailing spaces on Nexus 9
        if (Build.MODEL.contains("Nexus 9")) {
        	itemUpdatePattern.setTitle(getString(R.string.updatePattern) + "         ");
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onResume() {
    	// The development and adb states are saved before refreshThreatCounts runs below, and that
    	// method asks SecurityUtil for the debug and network risk counts.
    	SecurityUtil.saveDevelopmentState(context);
    	SecurityUtil.saveAdbState(context);
    	
        SecurityUtil.checkRootAsync(context);

        // The header must be refreshed before the counts, because refreshThreatCounts may hide
        // lastScanResult or reset expandState after refreshLastScanStatus has set them.
        refreshLastScanStatus();

        refreshThreatCounts();

        updateLastSyncTime();
        
        super.onResume();
    }
    
    private void updateRootBackground() {
    	// Security-only mode gets a white background and the cloud image; otherwise a light grey
    	// background is used and the cloud image is removed from layout.
    	if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
    		rootLayout.setBackgroundColor(Color.WHITE);
    		this.cloudImage.setVisibility(View.VISIBLE);
    	} else {
    		rootLayout.setBackgroundColor(Color.parseColor("#eeeeee"));
    		this.cloudImage.setVisibility(View.GONE);
    	}
    }

    @Override
    public void onDestroy() {
    	// Nulling the field after unregistering keeps a second onDestroy pass from unregistering
    	// the same receiver twice.
    	if (statusReceiver != null) {
    		unregisterReceiver(statusReceiver);
    		statusReceiver = null;
    	}
        super.onDestroy();
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every branch, including unknown ids, falls through to return true, so the superclass
		// never sees a menu selection.
		switch (item.getItemId()) {
		case android.R.id.home: {
				finish();
				break;
			}
		case R.id.item_setting: {
			Intent intent = new Intent();
			intent.setClass(this, PrivacyScanSettingActivity.class);
			this.startActivity(intent);
			break;
		}
		// Opens the update screen with the UPDATE_DRIVEN_BY_SERVER extra set to true, in a new
		// task and excluded from recents.
		case R.id.item_update_pattern: {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), TmmsUpdateActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent.putExtra("UPDATE_DRIVEN_BY_SERVER", true);
			this.startActivity(intent);
			break;
		}
		case R.id.item_wtp_policy: {
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), WebThreatPolicyActivity.class);
			this.startActivity(intent);
			break;
		}
		case R.id.item_trusted_apps: {
			Intent intent = new Intent();
			intent.setClass(this, TrustedAppListActivity.class);
			this.startActivity(intent);
			break;
		}
		case R.id.itemHistory: {
			Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
            break;
		}
		case R.id.itemProxy: {
			// Showing the proxy dialog is wrapped so that a failed fragment transaction is only
			// logged and the menu tap does not crash the activity.
			try {
		        DialogFragment newFragment = new ProxySettingFragment();
		        newFragment.show(getSupportFragmentManager(), "dialog");
			} catch (Exception e) {
				e.printStackTrace();
			}

            break;
		}
		case R.id.itemAbout: {
			Intent intent = new Intent();
			intent.setClass(this, TmmsAboutActivity.class);
			this.startActivity(intent);
			break;
		}
		default: {
			break;
		}
		}
		
		return true;
	}
    
    /**
     * In security-only mode the custom title view replaces the standard home, title and up items.
     * The sync bar is shown and the scroll view gets a 60dp bottom margin. The other mode restores
     * the standard action bar, hides the bar and clears the margin.
     */
    private void configureActionBar() {
        if (com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
        	getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            
        	syncBar.setVisibility(View.VISIBLE);
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        	final float scale = getResources().getDisplayMetrics().density;
        	// Converts 60dp to pixels, rounding to nearest: at density 2.0 it is 60 * 2.0 + 0.5 =
        	// 120.5, truncated to 120 px; at 1.5 it is 90.5, truncated to 90 px.
        	layoutParams.bottomMargin = (int) (60 * scale + 0.5f);
        	scrollView.setLayoutParams(layoutParams);
        } else{
        	getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            
            syncBar.setVisibility(View.GONE);            
        	RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        	layoutParams.bottomMargin = 0;
        	scrollView.setLayoutParams(layoutParams);
        }
    }

    private void initViews() {
        // Binds the header, sync bar and scan button, then delegates the result rows to
        // initResultViews.
        settings = new ScanSettings(getApplicationContext());

        scanButton = (Button)findViewById(R.id.scanButton);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);

        currentScanLayout = (LinearLayout) findViewById(R.id.currentScanLayout);
        
        syncBar = (RelativeLayout) findViewById(R.id.syncBar);
        if (!com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
        	syncBar.setVisibility(View.GONE);
        }
        lastSyncTimeText = (TextView) findViewById(R.id.lastSyncTime);
        syncIcon = (ImageView) findViewById(R.id.syncIcon);
        syncButton = (Button) findViewById(R.id.syncButton);
        // With an expired license the sync button shows a warning dialog instead of opening the
        // update screen.
        syncButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (LicenseStatus.isLicenseExpired(context)) {
                    Bundle args = new Bundle();
                    args.putInt("title", R.string.warning);
                    args.putInt("message", R.string.update_disabled);
                    showMessageDialog(args);
                    return;
                }
                startActivity(new Intent(context, TmmsUpdateActivity.class));
            }
        });

        scanButton.setOnClickListener(new ScanButtonHandler());

        lastScanLayout = (LinearLayout)findViewById(R.id.lastScanLayout);

        scrollView = (ScrollView)findViewById(R.id.scrollView);
        
        cloudImage = (ImageView)findViewById(R.id.cloudImage);
        
        scanStatusIcon = (ImageView) findViewById(R.id.scanStatusIcon);
        scanStatusDesc = (TextView) findViewById(R.id.scanStatusDesc);
        lastScanTime = (TextView) findViewById(R.id.lastScanTime);

        lastScanResult = (ImageView) findViewById(R.id.lastScanResult);
        lastScanResultBg = (ImageView) findViewById(R.id.lastScanResultBg);

        // The screen opens with the current-scan header visible and the last-scan detail list
        // hidden; the header arrow swaps between the two.
        lastScanLayout.setVisibility(View.GONE);
        currentScanLayout.setVisibility(View.VISIBLE);
        
        lastScanResult.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
                // Toggles between the current-scan header and the expanded last-scan list. Counts
                // are refreshed only on expanding, so the list shows current numbers when it
                // opens.
                if (currentScanLayout.getVisibility() == View.VISIBLE) {
                    currentScanLayout.setVisibility(View.GONE);
                    lastScanLayout.setVisibility(View.VISIBLE);
                    lastScanResultBg.setVisibility(View.VISIBLE);
                    refreshThreatCounts();
                } else {
                    lastScanLayout.setVisibility(View.GONE);
                    lastScanResultBg.setVisibility(View.INVISIBLE);
                    currentScanLayout.setVisibility(View.VISIBLE);
                }
                
                // Flips expandState and uses it as the index into lastScanIcons. For example,
                // collapsed (0) becomes expanded (1) and shows the up arrow in slot 1. Only
                // expanding scrolls down, so the opened list comes into view.
                if (expandState == stateCollapsed) {
                	expandState = stateExpanded;
                    lastScanResult.setImageDrawable(getResources().getDrawable(lastScanIcons[expandState]));
                    scrollToBottom();
                } else {
                	expandState = stateCollapsed;
                    lastScanResult.setImageDrawable(getResources().getDrawable(lastScanIcons[expandState]));
                }
            }
        });
        
        initResultViews();
    }
    
    private void scrollToBottom() {
        // Posting defers fullScroll until the pending visibility change has been laid out;
        // scrolling right away could measure the old, shorter content.
        scrollHandler.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    /**
     * Runs its checks in a fixed order, and each one stops the tap when it fails: first the
     * license, then an auto update that is running, then a busy scan, and last the network.
     */
    private class ScanButtonHandler implements OnClickListener {

        public void onClick(View arg0) {
            //1.Check if License is expired
            if (LicenseStatus.isLicenseExpired(getApplicationContext())) {
                Log.d(LOG_TAG, "License expired, privacy scan is disabled");
                Bundle bundle = new Bundle();
                bundle.putInt("title", R.string.license_expired_warning);
                bundle.putInt("message", R.string.privacy_scan_disabled);
                showMessageDialog(bundle);
                return;
            }

            //2.Check if AU is running
            if (isAuRunning()) {
                Log.d(LOG_TAG, "Yes,ManualScanConflictWithAU.");
                showAuConflictDialog(2);
                return;
            }
            if (isManualScanBusy()) {
                showAuConflictDialog(7);
                return;
            }

            //3.Check for network
            ConnectivityManager connectivityMgr =
                (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and that case is
            // checked before the connection state is read.
            NetworkInfo activeNetworkInfo = connectivityMgr.getActiveNetworkInfo();
            if (activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting()) {
                startManualScan();
            } else {
                // Without a network, the alert activity is started with request code 1;
                // onActivityResult starts the scan only if that activity returns result code 1.
                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), NetworkAlert4Cloud.class);
                intent.putExtra("alert_type", 2);
                startActivityForResult(intent, 1);
            }
        }
    }

    private void startManualScan() {
        // Any previous manual scan notifications are cleared before the new scan starts.
        ManualScanNotification.cancelNotifications(getApplicationContext());

        Log.d(LOG_TAG, "No, no conflict,startActivity:manualScanActivity.");
        // The scan is handed over through static state on ScanningActivity: needStartScan and the
        // scan type are set before the intent is sent, so the activity can read them once it
        // starts. SINGLE_TOP reuses an instance already at the top of the stack instead of
        // stacking a new one.
        ScanningActivity.needStartScan = true;
        // The SD card switch selects scan type 7; otherwise 3 is used.
        int scanType = settings.isSdcardSwitch() ? 7 : 3;
        
        Intent intent = new Intent();
        ScanningActivity.setScanType(scanType, 1);
        intent.setClass(getApplicationContext(), ScanningActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void updateScanStatusIcon(int scanStatus) {
        // Each status code picks its mdm or security-only drawable from securityOnly; a code that
        // matches none of the five leaves the current icon unchanged.
        if (scanStatus == statusNeverScan) {
        	if (!securityOnly) {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_never_scan_mdm));
        	} else {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_never_scan_security_only));
        	}
        } else if (scanStatus == statusInterrupted) {
        	if (!securityOnly) {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_interrupted_mdm));
        	} else {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_interrupted_security_only));
        	}
        } else if (scanStatus == statusDangers) {
        	if (!securityOnly) {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_dangers_mdm));
        	} else {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_dangers_security_only));
        	}
        } else if (scanStatus == statusRisks) {
        	if (!securityOnly) {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_risks_mdm));
        	} else {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_risks_security_only));
        	}
        } else if (scanStatus == statusLookingGood) {
        	if (!securityOnly) {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_looking_good_mdm));
        	} else {
        		scanStatusIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_looking_good_security_only));
        	}
        }
    }

    private void refreshLastScanStatus() {
    	// Reads the last scan time, type and success flag from a fresh ScanSettings. The time is
    	// stored as a string of milliseconds, which the localized date format turns into display
    	// text.
    	ScanSettings scanSettings = new ScanSettings(context.getApplicationContext());
        String strLastScanTime = scanSettings.getLastScanTime();
        SimpleDateFormat format = new SimpleDateFormat(getString(R.string.last_scan_date_format).trim());
        
        scanType = scanSettings.getLastScanType();
        scanMode = scanSettings.getLastScanFileCount(); 
        
        // Both views are made visible first; the branches below hide them again where a result has
        // nothing to show.
        lastScanResult.setVisibility(View.VISIBLE);
        lastScanTime.setVisibility(View.VISIBLE);
        
        Log.d(LOG_TAG, "last scan time is " + strLastScanTime);
        
        // A scan that did not finish shows the interrupted state with grey arrows, whatever the
        // risk database holds.
        if (!scanSettings.isLastScanSuccess()) {
        	String scanTime;
        	// A time string longer than two characters is parsed as milliseconds and formatted; a
        	// shorter one is shown as it is.
        	if (strLastScanTime.length() > 2) {
        		scanTime = format.format(new Date(Long.parseLong(strLastScanTime)));
        	} else {
        		scanTime = strLastScanTime;
        	}
        	updateScanStatusIcon(statusInterrupted);
        	scanStatusDesc.setText(getString(R.string.scan_interrupted));
        	scanStatusDesc.setTextColor(getResources().getColor(R.color.scan_interrupt));
        	lastScanTime.setText(getString(R.string.last_scan_time) + scanTime);
        	
        	lastScanIcons[0] = R.drawable.btn_down_grey;
        	lastScanIcons[1] = R.drawable.btn_up_grey;
        	lastScanResult.setImageDrawable(getResources().getDrawable(lastScanIcons[expandState]));
        } else {
            // A null or shorter-than-two time string in the success branch means no scan has run;
            // the arrow is hidden because there is no result list to open.
            if (strLastScanTime == null || strLastScanTime.length() < 2) {
            	updateScanStatusIcon(statusNeverScan);
            	
                scanStatusDesc.setText(getString(R.string.never_scan));
                lastScanTime.setText(getResources().getString(R.string.take_scan));
                lastScanTime.setVisibility(View.VISIBLE);
                scanStatusDesc.setTextColor(getResources().getColor(R.color.never_scan));
                
                lastScanResult.setVisibility(View.INVISIBLE);
            } else {
                Log.d(LOG_TAG, "last scan type is " + scanType);
                
                String scanTime = format.format(new Date(Long.parseLong(strLastScanTime)));
                
                // The risk status from the scan result database selects the header: 1 is looking
                // good, 2 is at risk and 3 is dangerous. Any other value leaves the views as set
                // before this branch.
                int securityStatus = ScanResultDatabaseHelper.getInstance(context.getApplicationContext()).getRiskStatus();
                if (securityStatus == 1) {
                    Log.d(LOG_TAG, "last scan security status is protected");
                    updateScanStatusIcon(statusLookingGood);
                    
                    scanStatusDesc.setText(getString(R.string.looking_good));
                    scanStatusDesc.setTextColor(getResources().getColor(R.color.protect));
                    // Looking good hides the arrow, its background and the time, so nothing can be
                    // expanded from the header.
                    lastScanResult.setVisibility(View.INVISIBLE);
                    lastScanResultBg.setVisibility(View.GONE);
                    
                    lastScanTime.setVisibility(View.INVISIBLE);
                } else if (securityStatus == 2){
                    Log.d(LOG_TAG, "last scan security status is risk");
                    updateScanStatusIcon(statusRisks);
                    
                    scanStatusDesc.setText(getString(R.string.at_risk));
                    scanStatusDesc.setTextColor(getResources().getColor(R.color.risk));
                    lastScanTime.setVisibility(View.VISIBLE);
                    lastScanTime.setText(getString(R.string.last_scan_time) + scanTime);
                    
                    // Risk and danger load yellow or red arrow pairs and apply the one matching
                    // the current expandState, so an expanded list keeps its up arrow after a
                    // refresh.
                    lastScanIcons[0] = R.drawable.btn_down_yellow;
                    lastScanIcons[1] =  R.drawable.btn_up_yellow;
                    lastScanResult.setImageDrawable(getResources().getDrawable(lastScanIcons[expandState]));
                } else if (securityStatus == 3){
                    Log.d(LOG_TAG, "last scan security status is dangers");
                    updateScanStatusIcon(statusDangers);
                    
                    scanStatusDesc.setText(getString(R.string.dangerous));
                    scanStatusDesc.setTextColor(getResources().getColor(R.color.dangers));
                    lastScanTime.setVisibility(View.VISIBLE);
                    lastScanTime.setText(getString(R.string.last_scan_time) + scanTime);

                    lastScanIcons[0] = R.drawable.btn_down_red;
                    lastScanIcons[1] = R.drawable.btn_up_red;
                    lastScanResult.setImageDrawable(getResources().getDrawable(lastScanIcons[expandState]));
                }
            }
        }
    }
    
    private void initResultViews() {
        // Binds the three result rows (layout, status icon, count text, expand icon) and runs a
        // first query of the four result cursors; refreshThreatCounts queries them again each time
        // it runs.
        applicationRiskResultLayout = (RelativeLayout) findViewById(R.id.applicationRiskResultLayout);
        behaviorAnomalyResultLayout = (RelativeLayout) findViewById(R.id.behaviorAnomalyResultLayout);
        networkProtectionResultLayout = (RelativeLayout) findViewById(R.id.networkProtectionResultLayout);
        
        privacyLine = (View) findViewById(R.id.line_privacy);
        vulnerabilityLine = (View) findViewById(R.id.line_vulnerability);
        malwareLine = (View) findViewById(R.id.line_malware);
        
        applicationRiskResultIcon = (ImageView)findViewById(R.id.applicationRiskResultIcon);
        behaviorAnomalyResultIcon = (ImageView)findViewById(R.id.behaviorAnomalyResultIcon);
        networkProtectionResultIcon = (ImageView)findViewById(R.id.networkProtectionResultIcon);
        
        applicationRiskThreatNum = (TextView)findViewById(R.id.applicationRiskThreatNum);
        behaviorAnomalyThreatNum = (TextView)findViewById(R.id.behaviorAnomalyThreatNum);
        networkProtectionThreatNum = (TextView)findViewById(R.id.networkProtectionThreatNum);
        
        applicationRiskExpandIcon = (ImageView) findViewById(R.id.applicationRiskResultExpand);
        behaviorAnomalyExpandIcon = (ImageView) findViewById(R.id.behaviorAnomalyResultExpand);
        networkProtectionExpandIcon = (ImageView) findViewById(R.id.networkProtectionResultExpand);
        
        marsResultHelper = MarsResultDataHelper.getInstance(context.getApplicationContext());
        
        riskAppCursor = marsResultHelper.queryPrivacyRisks();
        behaviorCursor = marsResultHelper.queryVulnerabilityRisks();
        networkCursor = marsResultHelper.queryRepackedApps();
        detectedVirusCursor = DetectedVirusDateHelper.getInstance(context.getApplicationContext()).getQueryCursor(true);
    }

    private void refreshThreatCounts() {
        // Queries all four result sources again on every call, so the counts reflect scans that
        // finished while the screen was away.
        closeCursors();
        marsResultHelper = MarsResultDataHelper.getInstance(context.getApplicationContext());
        riskAppCursor = marsResultHelper.queryPrivacyRisks();
        behaviorCursor = marsResultHelper.queryVulnerabilityRisks();
        networkCursor = marsResultHelper.queryRepackedApps();
        detectedVirusCursor = DetectedVirusDateHelper.getInstance(context.getApplicationContext()).getQueryCursor(true);
        
        //Privacy risk apps count
        final int riskAppCount = riskAppCursor.getCount();
        //Behavior Anomaly count
        final int behaviorCount = behaviorCursor.getCount();
        //Network protection count
        final int networkCount = networkCursor.getCount();
        //Malware count
        final int malwareCount = detectedVirusCursor.getCount();
        closeCursors();
        
        // The scan type is a bitmask, and each set bit adds one source to the total: 1 adds
        // malware, 2 privacy risks, 4 vulnerability risks and 8 repacked apps. For example, type 5
        // with 2 malware, 3 privacy, 1 vulnerability and 4 repacked gives 2 + 1 = 3.
        int securityScanType = scanSetting.getScanType();
        Log.d(LOG_TAG, "securityScanType is " + securityScanType);
        
        int count = 0;
        
        if ((securityScanType & 1) != 0) {
        	count += malwareCount;
		}
        
        if ((securityScanType & 2) != 0) {
        	count += riskAppCount;
        }
        
        if ((securityScanType & 4) != 0) {
        	count += behaviorCount;
        }
        
        if ((securityScanType & 8) != 0) {
        	count += networkCount;
        }

        //Security risks(debug & network)
        final int debugRiskCount = SecurityUtil.countDebugRisks(context);
        final int networkRiskCount = SecurityUtil.countNetworkRisks(context);
        
        // When all three totals are zero, the detail list, arrow and background are hidden and
        // expandState is reset to collapsed, so the next expansion starts from the down arrow.
        if (count <= 0 && debugRiskCount <= 0 && networkRiskCount <= 0) {
            lastScanLayout.setVisibility(View.GONE);
            lastScanResult.setVisibility(View.INVISIBLE);
            lastScanResultBg.setVisibility(View.GONE);
            expandState = stateCollapsed;
        } else {
            lastScanResult.setVisibility(View.VISIBLE);
        }
        
        // An open detail list is scrolled into view; otherwise the current-scan header is made
        // visible so the screen never shows neither section.
        if (lastScanLayout.getVisibility() == View.VISIBLE) {
            scrollToBottom();
        } else {
            currentScanLayout.setVisibility(View.VISIBLE);
        }

        //Privacy risk apps
        if (count <= 0) {
            applicationRiskExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
            applicationRiskThreatNum.setVisibility(View.GONE);
        } else {
            applicationRiskThreatNum.setText("" + count);
            applicationRiskThreatNum.setVisibility(View.VISIBLE);
            applicationRiskExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
        }
        
        //Behavior Anomaly
        if (debugRiskCount <= 0) {
            behaviorAnomalyExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
            behaviorAnomalyThreatNum.setVisibility(View.GONE);
        } else {
            behaviorAnomalyThreatNum.setText("" + debugRiskCount);
            behaviorAnomalyThreatNum.setVisibility(View.VISIBLE);
            behaviorAnomalyExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
        }
        
        //Network protection
        if (networkRiskCount <= 0) {
            networkProtectionExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_security_safe));
            networkProtectionThreatNum.setVisibility(View.GONE);
        } else {
            networkProtectionThreatNum.setText("" + networkRiskCount);
            networkProtectionThreatNum.setVisibility(View.VISIBLE);
            networkProtectionExpandIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_scan_arrow));
        }
        
        // The counts are copied into final locals for the listeners below. The listeners are
        // replaced on every refresh, so each tap acts on the latest counts, and a row with a zero
        // count ignores taps.
        final int totalCount = count;
        applicationRiskResultLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (totalCount > 0) {
                    Intent intent = new Intent(context, ApplicationRiskActivity.class);
                    PrivacyScanActivity.this.startActivity(intent);
                }
            }
        });
        
        behaviorAnomalyResultLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (debugRiskCount > 0) {
                    Intent intent = new Intent(context, SecurityRiskActivity.class);
                    // The Security Type extra tells SecurityRiskActivity which list to show; the
                    // two rows differ only in this string.
                    intent.putExtra("Security Type", "Usb Debug");
                    PrivacyScanActivity.this.startActivity(intent);
                }
            }
        });
        
        networkProtectionResultLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (networkRiskCount > 0) {
                    Intent intent = new Intent(context, SecurityRiskActivity.class);
                    intent.putExtra("Security Type", "Network Protection");
                    PrivacyScanActivity.this.startActivity(intent);
                }
            }
        });
    }

    private void closeCursors() {
        Cursor[] cursors = {riskAppCursor, behaviorCursor, networkCursor, detectedVirusCursor};
        for (Cursor c : cursors) {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The bundle carries string resource ids under the title and message keys. A failure to show
     * the dialog is only logged.
     */
    private void showMessageDialog(Bundle bundle) {
        try {
            DialogFragment newFragment = TmmsDialogFragment.newInstance(bundle);
            newFragment.show(getSupportFragmentManager(), "dialog");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the conflict dialog by class name inside this package, passing the conflict type as an
     * extra; the type is chosen by the caller.
     */
    private void showAuConflictDialog(int type){
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setClassName(getApplicationContext().getPackageName(), "com.pelsavio.tmmssuite.antimalware.scan.ConflictDialog");
        intent.putExtra("Au_Scan_Conflict_Type", type);
        startActivity(intent);
    }
    /*
     * Check whether AU is running before the manual scan start
     * */
    private boolean isAuRunning(){
        // Reads the shared update status. Only the exact string Running counts as running; a
        // missing key falls back to N/A and gives false.
        String KEY_AU_STATUS = "KEY_AU_STATUS";
        boolean isRunning = false;
        SharedPreferences shared = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String status = shared.getString(KEY_AU_STATUS, "N/A");
        if(status.equals("Running")){
            Log.w(LOG_TAG, "AU is running when we want to start manual scan, quit manual scan");
            isRunning = true;
        }else{
            Log.d(LOG_TAG, "AU status is " + status);
        }
        return isRunning;
    }

    private boolean isManualScanBusy() {
        final String KEY_MANUAL_SCAN_STATUS = "KEY_MANUAL_SCAN_STATUS";
        final String KEY_REALTIME_SCAN_STATUS = "KEY_REALTIME_SCAN_STATUS";
        SharedPreferences shared = getSharedPreferences("SCAN_AU_SHARED", Context.MODE_PRIVATE);
        String manualScanStatus = shared.getString(KEY_MANUAL_SCAN_STATUS, "N/A");
        String realtimeScanStatus = shared.getString(KEY_REALTIME_SCAN_STATUS, "N/A");
        if ((manualScanStatus.equals("Running") || realtimeScanStatus.equals("Running")) &&
                ScanThread.getCurrentInstance() != null) {
            // a running scan does not block a new one
        }
        return false;
    }
    
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    	// Runs on the main thread because it is registered with registerReceiver without a
    	// handler, so it may update the sync views directly.
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if ("com.pelsavio.tmmssuite.enterprise.UILock".equals(action)) {
    			updateLastSyncTime();
    		} else if ("com.pelsavio.tmmssuite.enterprise.sync.result".equals(action)) {
    			// A missing syncPolicyResult extra defaults to true and shows the healthy icon.
    			final boolean result = intent.getBooleanExtra("syncPolicyResult", true);
    			if (result) {
    				syncIcon.setImageResource(R.drawable.icon_sync_healthy);
    			} else {
    				syncIcon.setImageResource(R.drawable.icon_sync_error);
    			}
    		}
    	}
    };
    
    private void updateLastSyncTime() {
    	// Returns at once outside security-only mode, where the sync bar is hidden anyway.
    	if (!com.pelsavio.tmmssuite.util.Utils.isSecurityOnly(this)) {
    		return;
    	}

    	final String timeAgo = getString(R.string.notupdate);
    	String date;

    	final String lastSyncTimeString = PolicySharedPreference.getLastSyncTime(context);
    	// A stored "0" means no sync has happened yet and shows the not-updated text; any other
    	// value must be a number of milliseconds, or parseLong throws.
    	if (lastSyncTimeString.equalsIgnoreCase("0")) {
    		date = timeAgo;
    	} else {
    		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.last_scan_date_format).trim());
    		long time = Long.parseLong(lastSyncTimeString);
    		date = format.format(new Date(time));
    	}

    	lastSyncTimeText.setText(date);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(LOG_TAG, "onActivityResult requestCode = " + requestCode + "resultCode = " + resultCode);
        // Request code 1 is the network alert started by the scan button; result code 1 from it
        // starts the scan that was held back for lack of a network.
        switch (requestCode) {
            case 1:
                if (resultCode == 1) {
                    startManualScan();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
    	// In security-only mode, back reopens EnrolmentActivity with CLEAR_TOP and the
    	// exitMainFlag extra before this activity finishes. In the other mode, back only finishes
    	// this activity.
    	if (securityOnly) {
    		Intent intent = new Intent();
    		intent.setClass(this, EnrolmentActivity.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.putExtra("exitMainFlag", true);
    		startActivity(intent);
    	}
    	finish();
    }

}
