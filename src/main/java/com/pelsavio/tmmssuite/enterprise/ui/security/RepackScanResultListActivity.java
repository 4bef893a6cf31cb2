/*
 * Shows the outcome of a modified-app scan: a header with the scanned file count and a verdict,
 * and a list of the repacked apps that MarsResultDataHelper reports. The scan type and file count
 * arrive as intent extras. Each resume removes stale result records, reloads the cursor and
 * rebuilds the header from the adapter's row count, and the cursor is closed when the activity is
 * destroyed.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.enterprise.util.Utils;
import com.pelsavio.tmmssuite.util.LogTagUtil;

public class RepackScanResultListActivity extends SherlockListActivity {
	
	/**
	 * Intent extra key for the scan type; a missing extra gives 0.
	 */
	public static final String SCAN_TYPE_TAG = "SCAN_TYPE_TAG";
	
	private static final String LOG_TAG = LogTagUtil.getLogTag(VulnerabilityScanResultListActivity.class);
	
	RepackScanAdapter adapter;
	
	private ImageView iconView;
	private TextView titleView;
	private TextView summaryView;
	private TextView fileNumberView;
	
	MarsResultDataHelper resultHelper;
	
	private int scanType;
	private int fileNumber ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repack_scan_result);
		scanType = getIntent().getIntExtra(SCAN_TYPE_TAG, 0);
		// Comes from the SCAN_FILE_NUMBER extra and defaults to 0; the header shows it after the
		// scannumber label.
		fileNumber = getIntent().getIntExtra("SCAN_FILE_NUMBER", 0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
		initViews();
		Utils.fixTileMode(findViewById(R.id.rootLayout));
	}

	/**
	 * With 0 rows the header shows the protected icon and OK title and hides the summary.
	 * Otherwise it shows the attention icon and the row count in the title, e.g. 2 found apps fill
	 * modified_threat_found with 2.
	 */
	private void updateSummary() {
		String filenumbertext = getString(R.string.scannumber) + fileNumber;
		fileNumberView.setText(filenumbertext);
		int num = adapter.getCount();
		if(num <= 0){
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_protected));
			titleView.setText(getString(R.string.scan_result_ok));
			summaryView.setVisibility(View.GONE);
		}else{
			iconView.setImageDrawable(getResources().getDrawable(R.drawable.icon_status_attention));
			titleView.setText(String.format(getString(R.string.modified_threat_found), num));
			summaryView.setText(R.string.vulnerability_found_desc);
			summaryView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		Log.d(LOG_TAG, "RepackScanResultListActivity onResume:");
		// The reload must come before updateSummary, because the summary reads the adapter's
		// count.
		reloadCursor(true);
		updateSummary();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		Log.d(LOG_TAG, "onDestroy");
		if (adapter != null) {
			Cursor cursor = adapter.getCursor();
			if (cursor != null) {
				cursor.close();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rc = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			rc = super.onOptionsItemSelected(item);
			break;
		}

		return rc;
	}

	private void initViews() {
		iconView = (ImageView) findViewById(R.id.scanResultIcon);
		titleView = (TextView) findViewById(R.id.scanResultTitle);
		fileNumberView = (TextView) findViewById(R.id.scanedFileNumber);
		summaryView = (TextView) findViewById(R.id.scanResultSummary);
		
		getSupportActionBar().setTitle(R.string.modified_scan_result);
		
		resultHelper = MarsResultDataHelper.getInstance(getApplicationContext());
		adapter = new RepackScanAdapter(getApplicationContext(), resultHelper.queryRepackedApps(),
				2);
		setListAdapter(adapter);
	}

	private void reloadCursor(boolean needCleanCursor) {
		// Stale records are removed before the query, so the reloaded list and the count exclude
		// them.
		if (needCleanCursor) {
			MarsResultDataHelper resultHelper = MarsResultDataHelper.getInstance(getApplicationContext());
			resultHelper.cleanUpStaleRecords(getApplicationContext());
		}

		Cursor cursor = MarsResultDataHelper.getInstance(getApplicationContext()).queryRepackedApps();
		// changeCursor replaces the adapter's cursor and closes the earlier one, leaving only the
		// latest cursor for onDestroy to close.
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
	}
}
