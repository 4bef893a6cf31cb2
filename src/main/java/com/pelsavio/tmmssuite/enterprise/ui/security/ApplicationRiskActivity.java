/*
 * Lists the kinds of application risk that the last security scan found: malware, privacy risks,
 * vulnerable apps and modified (repacked) apps, each with its count. Only the kinds enabled in the
 * scan type bit mask of ScanSettings are counted, the same bits PrivacyScanActivity and
 * SecurityScanResultActivity add up for the application risk row. A tap opens the result list of
 * that kind. The counts are read again on every resume, and the screen closes when none is left.
 */
package com.pelsavio.tmmssuite.enterprise.ui.security;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antimalware.mars.MarsResultDataHelper;
import com.pelsavio.tmmssuite.antimalware.scan.DetectedVirusDateHelper;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.setting.ScanSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationRiskActivity extends SherlockListActivity {
    private final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private final List<Intent> targets = new ArrayList<Intent>();
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.application_risk);
        adapter = new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[] { "title", "count" }, new int[] { android.R.id.text1, android.R.id.text2 });
        setListAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadRows();
        if (rows.isEmpty()) {
            finish();
        }
    }

    private void loadRows() {
        rows.clear();
        targets.clear();
        ScanSettings settings = new ScanSettings(getApplicationContext());
        int scanType = settings.getScanType();
        int fileCount = settings.getLastScanFileCount();
        MarsResultDataHelper resultHelper = MarsResultDataHelper.getInstance(getApplicationContext());

        if ((scanType & 1) != 0) {
            Intent intent = new Intent(this, ScanResultActivity.class);
            intent.putExtra(ScanResultActivity.SCAN_TYPE_TAG, ScanningActivity.SCAN_TYPE_MALWARE);
            addRow(R.string.malware_scan_result, R.string.n_threats_found,
                    DetectedVirusDateHelper.getInstance(getApplicationContext()).getQueryCursor(true), intent, fileCount);
        }
        if ((scanType & 2) != 0) {
            Intent intent = new Intent(this, ScanResultActivity.class);
            intent.putExtra(ScanResultActivity.SCAN_TYPE_TAG, ScanningActivity.SCAN_TYPE_PRIVACY);
            addRow(R.string.privacy_scan_result, R.string.n_privacy_risks_found,
                    resultHelper.queryPrivacyRisks(), intent, fileCount);
        }
        if ((scanType & 4) != 0) {
            addRow(R.string.vulnerability_scan_result, R.string.vulnerability_threat_found,
                    resultHelper.queryVulnerabilityRisks(),
                    new Intent(this, VulnerabilityScanResultListActivity.class), fileCount);
        }
        if ((scanType & 8) != 0) {
            addRow(R.string.modified_scan_result, R.string.modified_threat_found,
                    resultHelper.queryRepackedApps(), new Intent(this, RepackScanResultListActivity.class), fileCount);
        }
        adapter.notifyDataSetChanged();
    }

    /** Adds a row for one kind of risk when its cursor has rows, and closes the cursor. */
    private void addRow(int title, int countFormat, Cursor cursor, Intent target, int fileCount) {
        int count = cursor.getCount();
        cursor.close();
        if (count <= 0) {
            return;
        }
        Map<String, String> row = new HashMap<String, String>();
        row.put("title", getString(title));
        row.put("count", String.format(getString(countFormat), count));
        rows.add(row);
        target.putExtra(ScanningActivity.EXTRA_SCAN_FILE_NUMBER, fileCount);
        targets.add(target);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        startActivity(targets.get(position));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
