/*
 * Shows the outcome of either a malware scan or a privacy scan as a status header above a list.
 * The scan kind and the scanned-file count come from the launching intent, and initViews uses the
 * kind to pick the data helper and list adapter. Each onResume refreshes the adapter's cursor
 * before updateStatusViews reads its row count to choose the icon, title and summary. Adapter
 * cursors are held until onDestroy closes them. A link view opens a web page, and it is shown only
 * when threats exist and the detected-virus helper's hasPua returns true.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LocaleMapper;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class ScanResultActivity extends SherlockListActivity{

    /**
     * Set only when initViews takes the malware branch; updateStatusViews null-checks it before
     * calling hasPua.
     */
    DetectedVirusDateHelper virusDateHelper;
    ThreatScanResultListAdapter threatAdapter;
   
    /**
     * Set only in the non-malware branch of initViews, so only one helper/adapter pair exists per
     * screen.
     */
    MarsResultDataHelper marsResultHelper;
    PrivacyScanAdapter privacyAdapter;
   
    private final static String LOG_TAG = LogTagUtil.getLogTag(ScanResultActivity.class);
    
    /**
     * Intent extra key for the scan kind; it is the same string as
     * ScanningActivity.EXTRA_SCAN_TYPE. A missing extra reads as 0.
     */
    public static final String SCAN_TYPE_TAG = "SCAN_TYPE_TAG";
       
    private int scanType;
    private int scanFileNumber;
    private ImageView scanIcon;
    private TextView scanTitle;
    private TextView scannedFileNumberView;
    private TextView scanSummary;
    private TextView puaLinkView = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_result);

        // A value equal to SCAN_TYPE_MALWARE (1) selects the threat list; any other value,
        // including the default 0, selects the privacy list in initViews.
        scanType = getIntent().getIntExtra(SCAN_TYPE_TAG, 0);
        scanFileNumber = getIntent().getIntExtra(ScanningActivity.EXTRA_SCAN_FILE_NUMBER, 0);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        
        // Must run after scanType is read, because initViews branches on it to choose the title
        // and the adapter.
        initViews();
        
        Utils.fixTileMode(findViewById(R.id.rootLayout));
    }

    private void updateStatusViews() {

        // The count is appended straight after the label text, so 37 scanned files shows the label
        // followed by 37.
        scannedFileNumberView.setText(getString(R.string.scannumber)+scanFileNumber);
        if(scanType== ScanningActivity.SCAN_TYPE_MALWARE) {
            
            // The count reflects the cursor installed by refreshCursors, which onResume calls just
            // before this method.
            int numberOfThreats = threatAdapter.getCount();
            if(numberOfThreats<=0) {
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_protected));
                scanTitle.setText(getString(R.string.scan_result_ok));
                scanSummary.setVisibility(View.GONE);
                puaLinkView.setVisibility(View.GONE);
            } else {
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_attention));
                // With 3 rows, the n_threats_found format string is filled with 3.
                scanTitle.setText(String.format(getString(R.string.n_threats_found),numberOfThreats));
                scanSummary.setText(R.string.threat_found_desc);
                scanSummary.setVisibility(View.VISIBLE);
                if(virusDateHelper != null && virusDateHelper.hasPua()) {
                	puaLinkView.setVisibility(View.VISIBLE);
                } else {
                	puaLinkView.setVisibility(View.GONE);
                }
                
            }
            
        } else {
        
            // Mirrors the malware branch, but uses the privacy adapter's row count and the privacy
            // strings.
            int numberOfRisks = privacyAdapter.getCount();
            if(numberOfRisks<=0) 
            {
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_protected));
                scanTitle.setText(getString(R.string.scan_result_privacy_ok));
                scanSummary.setVisibility(View.GONE);
                puaLinkView.setVisibility(View.GONE);
            } else {
                scanIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_attention));
                scanTitle.setText(String.format(getString(R.string.n_privacy_risks_found), numberOfRisks));
                scanSummary.setText(R.string.privacy_risk_found_desc);
                scanSummary.setVisibility(View.VISIBLE);
                if(virusDateHelper != null && virusDateHelper.hasPua()) {
                	puaLinkView.setVisibility(View.VISIBLE);
                } else {
                	puaLinkView.setVisibility(View.GONE);
                }                
            }
        }
    }
    
    @Override
    protected void onResume() {
        Log.d(LOG_TAG,"ScanResultActivity onResume:");
        
        // Refreshing must come before updateStatusViews, because the header is derived from the
        // adapter counts and would otherwise describe the previous cursor.
        refreshCursors(true);
                        
        updateStatusViews();
        super.onResume();
    }

    
    
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        // Each adapter still holds its last cursor, and nothing else closes the current one, so it
        // is released here.
        if (threatAdapter != null) {
            Cursor cursor = threatAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        
        if (privacyAdapter != null) {
            Cursor cursor = privacyAdapter.getCursor();
            if (cursor != null) {
                cursor.close();
            }
        }
        
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ){
            // The action bar's up arrow simply closes this screen; every other item goes to the
            // superclass.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        
        return handled;
                
    }

    
    private void initViews(){
        scanIcon = (ImageView)findViewById(R.id.scanResultIcon);
        scanTitle = (TextView)findViewById(R.id.scanResultTitle);
        scannedFileNumberView = (TextView)findViewById(R.id.scanedFileNumber);
        scanSummary = (TextView)findViewById(R.id.scanResultSummary);
        puaLinkView = (TextView)findViewById(R.id.pua_link_id);
        // A click sends a VIEW intent in the BROWSABLE category with the pua_link_url string
        // resource as its data, so a browser handles the page.
        puaLinkView.setOnClickListener(new View.OnClickListener(){
        	@Override
            public void onClick( View v ) {
                // Locale.toString gives a form such as en_US, which is what is passed to
                // mapLocale.
                LocaleMapper.mapLocale(ScanResultActivity.this.getResources().getConfiguration().locale.toString());
                Uri uriUrl = Uri.parse(getString(R.string.pua_link_url));
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW);
                launchBrowser.addCategory(Intent.CATEGORY_BROWSABLE);
                launchBrowser.setData(uriUrl);
                startActivity(launchBrowser);
            }
        });
        // For scanType 1, the threat adapter is built from getQueryCursor(true); for any other
        // value, the privacy adapter is built from queryPrivacyRisks.
        if(scanType==ScanningActivity.SCAN_TYPE_MALWARE) {
            
            getSupportActionBar().setTitle(R.string.malware_scan_result);
            
            virusDateHelper = DetectedVirusDateHelper.getInstance(getApplicationContext());
            threatAdapter = new ThreatScanResultListAdapter(getApplicationContext(), 
                    virusDateHelper.getQueryCursor(true), 2);
            setListAdapter(threatAdapter);
        } else {
            
            getSupportActionBar().setTitle(R.string.privacy_scan_result);
            
            marsResultHelper = MarsResultDataHelper.getInstance(getApplicationContext());
            
            privacyAdapter = new PrivacyScanAdapter(
                    getApplicationContext(),
                    marsResultHelper.queryPrivacyRisks()
                    , 2);
            setListAdapter(privacyAdapter);
        }        
    }
    
    /**
     * Swaps a fresh cursor into whichever adapter matches the scanType bits.
     * CursorAdapter.changeCursor closes the old cursor, so resuming repeatedly does not leave
     * queries open. With scanType 0 neither bit is set and nothing is refreshed.
     */
    private void refreshCursors(boolean clearDB) {
        if((scanType & ScanningActivity.SCAN_TYPE_MALWARE) != 0){
            if(clearDB) {
                //remove deleted files from detected table
                DetectedVirusDateHelper.getInstance(getApplicationContext()).checkDeleted(getApplicationContext());
            }
            threatAdapter.changeCursor(DetectedVirusDateHelper.getInstance(getApplicationContext()).getQueryCursor(true));
            threatAdapter.notifyDataSetChanged();
        }
        if((scanType & ScanningActivity.SCAN_TYPE_PRIVACY) != 0){
            if(clearDB) {
                // Privacy counterpart of checkDeleted; it runs before the re-query so that removed
                // records do not reappear in the list.
                MarsResultDataHelper.getInstance(getApplicationContext()).cleanUpStaleRecords(getApplicationContext());    
            }
            Cursor privacyCursor = MarsResultDataHelper.getInstance(getApplicationContext()).queryPrivacyRisks();
            privacyAdapter.changeCursor(privacyCursor);
            privacyAdapter.notifyDataSetChanged();
        }
    }
}
