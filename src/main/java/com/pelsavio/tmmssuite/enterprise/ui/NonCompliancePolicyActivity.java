/*
 * Shows which compliance rules the device currently fails, plus the blocked apps behind an
 * app-control failure. In onCreate, initViews runs the compliance check once, loads the compliance
 * policy and opens a cursor of blocked apps from the app-control database. onResume purges
 * uninstalled apps, rebinds the adapter to a freshly queried cursor and calls updateVisibility.
 * updateVisibility shows one message for each failed rule and hides the rest. complianceState is
 * not recomputed on resume, so the messages reflect the check made when the screen was created.
 */
package com.pelsavio.tmmssuite.enterprise.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.appcontrol.AppPolicy;
import com.pelsavio.tmmssuite.appcontrol.BlockResultAdapter;
import com.pelsavio.tmmssuite.appcontrol.db.AppControlDatabase;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.compliancecheck.ComplianceCheck;
import com.pelsavio.tmmssuite.enterprise.compliancecheck.CompliancePolicy;
import com.pelsavio.tmmssuite.enterprise.util.Utils;

public class NonCompliancePolicyActivity extends SherlockListActivity {
	private BlockResultAdapter blockAdapter = null;
	TextView encryptUncompliance = null;
	TextView rootUncompliance = null;
	TextView osVersionUncompliance = null;
	TextView appControlUncompliance = null;
	TextView knoxUncompliance = null;
	ComplianceCheck complianceCheck = null;
	/**
	 * Filled once in initViews; updateVisibility reads it on every resume without running the
	 * check again.
	 */
	private ComplianceCheck.ComplianceResult complianceState;
	CompliancePolicy complianceInfo = null;
	/**
	 * The cursor currently bound to the adapter; replaced by a fresh query in onResume.
	 */
	private Cursor cursor = null;
	private TextView bannerView;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noncompliance_policy);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.compliance_check_title);
        
        initViews();
        
        View layout = findViewById(R.id.rootLayout);
        Utils.fixTileMode(layout);
    }
    
    @Override
    protected void onResume() {
        // Removes entries for apps that are no longer installed, then rebinds the adapter to a
        // newly queried cursor.
        AppControlDatabase.getInstance(getApplicationContext()).purgeUninstalledBlockedApps(this);
        cursor = AppControlDatabase.getInstance(getApplicationContext()).queryBlockedApps();
        blockAdapter.changeCursor(cursor);
        blockAdapter.notifyDataSetChanged();
        blockAdapter.notifyDataSetChanged();
        // Depends on initViews having run, since it reads complianceState and the views looked up
        // there.
        updateVisibility();
        super.onResume();
    }
    
    @Override
    protected void onDestroy() {
        if (cursor != null) {
            cursor.close();
        }
        super.onDestroy();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initViews() {
    	bannerView = (TextView) findViewById(R.id.restrictedAppResultBanner);
    	// Opened before the adapter is built, because the adapter is constructed around this
    	// cursor.
    	cursor = AppControlDatabase.getInstance(getApplicationContext()).queryBlockedApps();
    	blockAdapter = new BlockResultAdapter(this, cursor, R.layout.app_block_list_item);
    	setListAdapter(blockAdapter);
    	complianceCheck = new ComplianceCheck(this);
    	// Evaluated only here; every visibility decision below comes from this result.
    	complianceState = complianceCheck.checkCompliance();
    	complianceInfo = CompliancePolicy.load(this);
    	encryptUncompliance = (TextView) findViewById(R.id.encrypt_uncompliance);
    	rootUncompliance = (TextView) findViewById(R.id.root_uncompliance);
    	osVersionUncompliance = (TextView) findViewById(R.id.osversion_uncompliance);
    	appControlUncompliance = (TextView) findViewById(R.id.appcontrol_uncompliance);
    	knoxUncompliance = (TextView) findViewById(R.id.knox_uncompliance);
    	
    	// Fills the OS-version message with the lower and upper Android versions from the loaded
    	// policy, so the message names the allowed range. The text is set once here; whether it
    	// shows is decided later.
    	osVersionUncompliance.setText(String.format(getString(R.string.osversion_uncompliance), 
    			complianceInfo.androidVersionLower, complianceInfo.androidVersionUpper));
    }
    
    private void updateVisibility() {
    	// Each rule maps to one message, which is VISIBLE when that rule failed and GONE, taking
    	// no space, otherwise.
    	encryptUncompliance.setVisibility(complianceState.encryptUnCompliance ? View.VISIBLE : View.GONE);
    	rootUncompliance.setVisibility(complianceState.rootUnCompliance? View.VISIBLE : View.GONE);
    	osVersionUncompliance.setVisibility(complianceState.osUnCompliance ? View.VISIBLE : View.GONE);
    	knoxUncompliance.setVisibility(complianceState.knoxUnCompliance? View.VISIBLE : View.GONE);
    	// An app-control failure shows three views together: the blocked-app list, its banner and
    	// the summary line. All three are hidden together when it passes.
    	if(complianceState.appControlUnCompliance) {
    		getListView().setVisibility(View.VISIBLE);
    		bannerView.setVisibility(View.VISIBLE);
    		appControlUncompliance.setVisibility(View.VISIBLE);
    		AppPolicy appPolicy = AppPolicy.load(this);
    		// The count is the number of blocked-app rows, or 0 when the app policy is disabled.
    		// For example, three blocked apps with the policy enabled give 3 in the summary, and
    		// the same apps with it disabled give 0.
    		int count = appPolicy.enabled ? getListAdapter().getCount() : 0;
    		String disp = String.format(getString(R.string.app_control_summary), count);
    		appControlUncompliance.setText(disp); 
    	} else {
    		getListView().setVisibility(View.GONE);
    		bannerView.setVisibility(View.GONE);
    		appControlUncompliance.setVisibility(View.GONE);
    	}
    }
}
